package eg.netflow.flow.analyzer;

/**
 * A NetFlow record, from a v5, v9 or IPFIX flow.
 */
public class NetFlowRecord extends FlowRecord {

	private static final String HEADER = "RouterIP,SrcAddress,DstAddress,Protocol,SrcPort,DstPort,Input,Output,InOctets,"
			+ "InPkts,OutOctets,OutPkts";

	public String getHeader() {
		return HEADER;
	}

	public String toString() {
		return join(routerIP, srcAddress, dstAddress, protocol, srcPort, dstPort, input, output, inOctets,
				inPkts, outOctets, outPkts);
	}
}
