/*
 * Writes an HDX AppFlow record as one CSV line: the shared addresses and inOctets first, then the
 * HDX session, timing, channel and licence fields. toString's arguments must stay in step with
 * HEADER name for name, since nothing but position pairs a value with its column, and getHeader
 * hands out the same constant for every instance.
 */
package eg.netflow.flow.analyzer;

/**
 * An HDX AppFlow record, with the values that IPFIX_Flow sets, in the order it sets them.
 */
public class HdxAppFlowRecord extends FlowRecord {

	/**
	 * Column names in the order toString writes their values. Adding, removing or moving a name
	 * here needs the same change there, or later values shift under the wrong names.
	 */
	private static final String HEADER = "RouterIP,SrcAddress,DstAddress,InOctets,ConnectionId,NetscalerIcaSessionGuid,"
			+ "ICAApplicationName,NetscalerIcaFlags,NetscalerIcaSessionSetupTime,"
			+ "NetscalerIcaClientType,NetscalerIcaClientVersion,NetscalerIcaDomainName,"
			+ "NetscalerServerName,NetscalerIcaAppProcessID,"
			+ "NetscalerIcaApplicationTerminationTime,NetscalerIcaApplicationStartupDuration,"
			+ "NetscalerIcaApplicationStartupTime,NetscalerIcaAppModulePath,NetscalerIcaRTT,"
			+ "NetscalerClientsideRXBytes,NetscalerServersideRXBytes,"
			+ "NetscalerClientsidePacketsRetransmit,NetscalerServersidePacketsRetransmit,"
			+ "NetscalerClientsideRTT,NetscalerServersideRTT,NetscalerClientsideJitter,"
			+ "NetscalerServersideJitter,NetscalerIcaNetworkUpdateStartTime,"
			+ "NetscalerIcaNetworkUpdateEndTime,NetscalerClientsideSRTT,NetscalerServersideSRTT,"
			+ "NetscalerClientsideDelay,NetscalerServersideDelay,NetscalerHostDelay,"
			+ "NetscalerClientSideZeroWindowCount,NetscalerServerSideZeroWindowCount,"
			+ "NetscalerClientSideRTOCount,NetscalerServerSideRTOCount,NetscalerL7ClientLatency,"
			+ "NetscalerL7ServerLatency,NetscalerIcaSessionEndTime,NetscalerIcaChannelId1,"
			+ "NetscalerIcaChannelId1Bytes,NetscalerIcaChannelId2,NetscalerIcaChannelId2Bytes,"
			+ "NetscalerIcaChannelId3,NetscalerIcaChannelId3Bytes,NetscalerIcaChannelId4,"
			+ "NetscalerIcaChannelId4Bytes,NetscalerIcaChannelId5,NetscalerIcaChannelId5Bytes,"
			+ "NetscalerNsicaSessionStatus,NetscalerNsicaReconnectCount,NetscalerNsicaACRCount,"
			+ "NetscalerICAUserName,NetscalerLicenseType,NetscalerMaxLicenseCount,"
			+ "NetscalerCurrentLicenseConsumed,HDXTemplateType,HdxTemplateId";

	public String getHeader() {
		return HEADER;
	}

	/**
	 * Of the counters that add sums, only inOctets and the five channel byte counts are written,
	 * so a merged record shows their sums; inPkts, outOctets and outPkts are summed but not
	 * written. Text values such as the user name or module path are quoted by join when they hold
	 * a comma or a quote.
	 */
	public String toString() {
		return join(routerIP, srcAddress, dstAddress, inOctets, connectionId, netscalerIcaSessionGuid,
				icaApplicationName, netscalerIcaFlags, netscalerIcaSessionSetupTime, netscalerIcaClientType,
				netscalerIcaClientVersion, netscalerIcaDomainName, netscalerServerName, netscalerIcaAppProcessID,
				netscalerIcaApplicationTerminationTime, netscalerIcaApplicationStartupDuration,
				netscalerIcaApplicationStartupTime, netscalerIcaAppModulePath, netscalerIcaRTT,
				netscalerClientsideRXBytes, netscalerServersideRXBytes, netscalerClientsidePacketsRetransmit,
				netscalerServersidePacketsRetransmit, netscalerClientsideRTT, netscalerServersideRTT,
				netscalerClientsideJitter, netscalerServersideJitter, netscalerIcaNetworkUpdateStartTime,
				netscalerIcaNetworkUpdateEndTime, netscalerClientsideSRTT, netscalerServersideSRTT,
				netscalerClientsideDelay, netscalerServersideDelay, netscalerHostDelay,
				netscalerClientSideZeroWindowCount, netscalerServerSideZeroWindowCount,
				netscalerClientSideRTOCount, netscalerServerSideRTOCount, netscalerL7ClientLatency,
				netscalerL7ServerLatency, netscalerIcaSessionEndTime, netscalerIcaChannelId1,
				netscalerIcaChannelId1Bytes, netscalerIcaChannelId2, netscalerIcaChannelId2Bytes,
				netscalerIcaChannelId3, netscalerIcaChannelId3Bytes, netscalerIcaChannelId4,
				netscalerIcaChannelId4Bytes, netscalerIcaChannelId5, netscalerIcaChannelId5Bytes,
				netscalerNsicaSessionStatus, netscalerNsicaReconnectCount, netscalerNsicaACRCount,
				netscalerICAUserName, netscalerLicenseType, netscalerMaxLicenseCount,
				netscalerCurrentLicenseConsumed, hdxTemplateType, hdxTemplateId);
	}
}
