/*
 * Writes a Web AppFlow record as one CSV line, with columns matching HEADER by position:
 * addresses, inOctets, protocol and ports first, then the HTTP transaction and timing fields.
 */
package eg.netflow.flow.analyzer;

/**
 * A Web AppFlow record, with the values that IPFIX_Flow sets, in the order it sets them.
 */
public class WebAppFlowRecord extends FlowRecord {

	private static final String HEADER = "RouterIP,SrcAddress,DstAddress,InOctets,Protocol,SrcPort,DstPort,"
			+ "NetscalerTransactionId,NetscalerHttpReqMethod,NetscalerHttpReqUrl,"
			+ "NetscalerHttpRspStatus,NetscalerHttpReqUserAgent,NetscalerHttpReqForwFB,"
			+ "NetscalerHttpResRcvLB,NetscalerRoundTripTime,NetscalerAppName,NetscalerFlowFlags,"
			+ "NetscalerHttpClientRenderEndTime,NetscalerHttpClientRenderStartTime,"
			+ "NetscalerHttpClientInteractionEndTime,NetscalerHttpClientInteractionStartTime,"
			+ "WebTemplateType,WebTemplateId";

	public String getHeader() {
		return HEADER;
	}

	/**
	 * Of the summed counters only inOctets is written. A URL or user agent holding a comma or
	 * quote is quoted by join.
	 */
	public String toString() {
		return join(routerIP, srcAddress, dstAddress, inOctets, protocol, srcPort, dstPort,
				netscalerTransactionId, netscalerHttpReqMethod, netscalerHttpReqUrl, netscalerHttpRspStatus,
				netscalerHttpReqUserAgent, netscalerHttpReqForwFB, netscalerHttpResRcvLB, netscalerRoundTripTime,
				netscalerAppName, netscalerFlowFlags, netscalerHttpClientRenderEndTime,
				netscalerHttpClientRenderStartTime, netscalerHttpClientInteractionEndTime,
				netscalerHttpClientInteractionStartTime, webTemplateType, webTemplateId);
	}
}
