/*
 * Carries every value that any of the three record kinds may hold (NetFlow, HDX AppFlow and Web
 * AppFlow) as package-private fields set through plain setters, and each subclass picks which of
 * them its getHeader and toString write, in one fixed order. AggregationTask relies on two methods
 * here: copy gives it a record of its own to store, and add folds the earlier record with the same
 * key into the newer one. Only the byte, packet and channel byte counters are summed, so every
 * other field keeps the newest record's value. join formats a subclass's values as one CSV line.
 */
package eg.netflow.flow.analyzer;

/**
 * One decoded flow, as the packet parsers hand it to storage. A subclass gives the CSV header and
 * line of its kind of record.
 */
public abstract class FlowRecord implements Cloneable {

	// every record
	String routerIP;
	/**
	 * The source and destination addresses, both interfaces, both ports and the protocol are
	 * joined with commas into the NF_INTERFACE_SOURCE_DESTINATION_PORT_MATRIX key, input before
	 * output. String concatenation turns a null address into the text null in that key.
	 */
	String srcAddress;
	String dstAddress;
	/**
	 * A Java byte is signed, so a protocol number above 127 is held, keyed and printed as its
	 * negative counterpart; for example, 132 becomes -124.
	 */
	byte protocol;
	int srcPort;
	int dstPort;
	int input;
	int output;
	/**
	 * The four traffic counters are summed by add when records merge. For example, two records of
	 * one key with inOctets 1500 and 500 leave one record holding 2000. A sum past Long.MAX_VALUE
	 * wraps around, as long arithmetic does in Java.
	 */
	long inOctets;
	long inPkts;
	long outOctets;
	long outPkts;

	// HDX AppFlow
	long connectionId;
	/**
	 * Starts both the HDX_GUID_CONNECTIONID_APPID key and the HDX_CHANNELID_MATRIX key, and in
	 * each it is followed by connectionId.
	 */
	String netscalerIcaSessionGuid;
	String icaApplicationName;
	long netscalerIcaFlags;
	int netscalerIcaSessionSetupTime;
	int netscalerIcaClientType;
	String netscalerIcaClientVersion;
	String netscalerIcaDomainName;
	String netscalerServerName;
	/**
	 * The third part of the HDX_GUID_CONNECTIONID_APPID key, after the session GUID and
	 * connectionId and before hdxTemplateType.
	 */
	long netscalerIcaAppProcessID;
	long netscalerIcaApplicationTerminationTime;
	long netscalerIcaApplicationStartupDuration;
	long netscalerIcaApplicationStartupTime;
	String netscalerIcaAppModulePath;
	long netscalerIcaRTT;
	long netscalerClientsideRXBytes;
	long netscalerServersideRXBytes;
	int netscalerClientsidePacketsRetransmit;
	int netscalerServersidePacketsRetransmit;
	long netscalerClientsideRTT;
	long netscalerServersideRTT;
	long netscalerClientsideJitter;
	long netscalerServersideJitter;
	long netscalerIcaNetworkUpdateStartTime;
	long netscalerIcaNetworkUpdateEndTime;
	long netscalerClientsideSRTT;
	long netscalerServersideSRTT;
	long netscalerClientsideDelay;
	long netscalerServersideDelay;
	long netscalerHostDelay;
	int netscalerClientSideZeroWindowCount;
	int netscalerServerSideZeroWindowCount;
	int netscalerClientSideRTOCount;
	int netscalerServerSideRTOCount;
	long netscalerL7ClientLatency;
	long netscalerL7ServerLatency;
	long netscalerIcaSessionEndTime;
	/**
	 * Within an HDX_CHANNELID_MATRIX group the five channel ids are equal, because they are part
	 * of its key. Each Bytes counter beside an id is summed by add.
	 */
	int netscalerIcaChannelId1;
	long netscalerIcaChannelId1Bytes;
	int netscalerIcaChannelId2;
	long netscalerIcaChannelId2Bytes;
	int netscalerIcaChannelId3;
	long netscalerIcaChannelId3Bytes;
	int netscalerIcaChannelId4;
	long netscalerIcaChannelId4Bytes;
	int netscalerIcaChannelId5;
	long netscalerIcaChannelId5Bytes;
	int netscalerNsicaSessionStatus;
	int netscalerNsicaReconnectCount;
	int netscalerNsicaACRCount;
	String netscalerICAUserName;
	/**
	 * The whole HDX_LICENSE_MATRIX key of a license_template record, turned to text by
	 * concatenation with an empty string; for example, 3 gives the key 3.
	 */
	long netscalerLicenseType;
	/**
	 * The license counts are not summed by add, so a merged license record shows the newest
	 * record's maximum and consumed values.
	 */
	long netscalerMaxLicenseCount;
	long netscalerCurrentLicenseConsumed;
	/**
	 * Chooses the HDX grouping. A license_template record goes to the licence matrix and a
	 * channelUpdate record to the channel matrix. Any other value, null included, goes to the GUID
	 * grouping, where it is also the last key part. The equals calls are made on the literals, so
	 * a null value does not throw there.
	 */
	String hdxTemplateType;
	/**
	 * Written to the CSV line only; no key uses it, so a merged record keeps the newest value.
	 */
	String hdxTemplateId;

	// Web AppFlow
	long netscalerTransactionId;
	String netscalerHttpReqMethod;
	String netscalerHttpReqUrl;
	int netscalerHttpRspStatus;
	String netscalerHttpReqUserAgent;
	long netscalerHttpReqForwFB;
	long netscalerHttpResRcvLB;
	long netscalerRoundTripTime;
	String netscalerAppName;
	long netscalerFlowFlags;
	long netscalerHttpClientRenderEndTime;
	long netscalerHttpClientRenderStartTime;
	long netscalerHttpClientInteractionEndTime;
	long netscalerHttpClientInteractionStartTime;
	/**
	 * The second part of the WEB_TRANSACTIONID_TEMPLATETYPE key, after netscalerTransactionId, so
	 * records of one transaction with different template types stay apart.
	 */
	String webTemplateType;
	String webTemplateId;

	/**
	 * The setters only assign and check nothing. A field that is never set keeps Java's default of
	 * 0 or null, which keys and join write as 0 or as the text null.
	 */
	public void setRouterIP(String routerIP) {	this.routerIP = routerIP;}
	public void setSrcAddress(String srcAddress) {	this.srcAddress = srcAddress;}
	public void setDstAddress(String dstAddress) {	this.dstAddress = dstAddress;}
	public void setProtocol(byte protocol) {	this.protocol = protocol;}
	public void setSrcPort(int srcPort) {	this.srcPort = srcPort;}
	public void setDstPort(int dstPort) {	this.dstPort = dstPort;}
	public void setInput(int input) {	this.input = input;}
	public void setOutput(int output) {	this.output = output;}
	public void setInOctets(long inOctets) {	this.inOctets = inOctets;}
	public void setInPkts(long inPkts) {	this.inPkts = inPkts;}
	public void setOutOctets(long outOctets) {	this.outOctets = outOctets;}
	public void setOutPkts(long outPkts) {	this.outPkts = outPkts;}
	public void setConnectionId(long connectionId) {	this.connectionId = connectionId;}
	public void setNetscalerIcaSessionGuid(String netscalerIcaSessionGuid) {	this.netscalerIcaSessionGuid = netscalerIcaSessionGuid;}
	public void setICAApplicationName(String icaApplicationName) {	this.icaApplicationName = icaApplicationName;}
	public void setNetscalerIcaFlags(long netscalerIcaFlags) {	this.netscalerIcaFlags = netscalerIcaFlags;}
	public void setNetscalerIcaSessionSetupTime(int netscalerIcaSessionSetupTime) {	this.netscalerIcaSessionSetupTime = netscalerIcaSessionSetupTime;}
	public void setNetscalerIcaClientType(int netscalerIcaClientType) {	this.netscalerIcaClientType = netscalerIcaClientType;}
	public void setNetscalerIcaClientVersion(String netscalerIcaClientVersion) {	this.netscalerIcaClientVersion = netscalerIcaClientVersion;}
	public void setNetscalerIcaDomainName(String netscalerIcaDomainName) {	this.netscalerIcaDomainName = netscalerIcaDomainName;}
	public void setNetscalerServerName(String netscalerServerName) {	this.netscalerServerName = netscalerServerName;}
	public void setNetscalerIcaAppProcessID(long netscalerIcaAppProcessID) {	this.netscalerIcaAppProcessID = netscalerIcaAppProcessID;}
	public void setNetscalerIcaApplicationTerminationTime(long netscalerIcaApplicationTerminationTime) {	this.netscalerIcaApplicationTerminationTime = netscalerIcaApplicationTerminationTime;}
	public void setNetscalerIcaApplicationStartupDuration(long netscalerIcaApplicationStartupDuration) {	this.netscalerIcaApplicationStartupDuration = netscalerIcaApplicationStartupDuration;}
	public void setNetscalerIcaApplicationStartupTime(long netscalerIcaApplicationStartupTime) {	this.netscalerIcaApplicationStartupTime = netscalerIcaApplicationStartupTime;}
	public void setNetscalerIcaAppModulePath(String netscalerIcaAppModulePath) {	this.netscalerIcaAppModulePath = netscalerIcaAppModulePath;}
	public void setNetscalerIcaRTT(long netscalerIcaRTT) {	this.netscalerIcaRTT = netscalerIcaRTT;}
	public void setNetscalerClientsideRXBytes(long netscalerClientsideRXBytes) {	this.netscalerClientsideRXBytes = netscalerClientsideRXBytes;}
	public void setNetscalerServersideRXBytes(long netscalerServersideRXBytes) {	this.netscalerServersideRXBytes = netscalerServersideRXBytes;}
	public void setNetscalerClientsidePacketsRetransmit(int netscalerClientsidePacketsRetransmit) {	this.netscalerClientsidePacketsRetransmit = netscalerClientsidePacketsRetransmit;}
	public void setNetscalerServersidePacketsRetransmit(int netscalerServersidePacketsRetransmit) {	this.netscalerServersidePacketsRetransmit = netscalerServersidePacketsRetransmit;}
	public void setNetscalerClientsideRTT(long netscalerClientsideRTT) {	this.netscalerClientsideRTT = netscalerClientsideRTT;}
	public void setNetscalerServersideRTT(long netscalerServersideRTT) {	this.netscalerServersideRTT = netscalerServersideRTT;}
	public void setNetscalerClientsideJitter(long netscalerClientsideJitter) {	this.netscalerClientsideJitter = netscalerClientsideJitter;}
	public void setNetscalerServersideJitter(long netscalerServersideJitter) {	this.netscalerServersideJitter = netscalerServersideJitter;}
	public void setNetscalerIcaNetworkUpdateStartTime(long netscalerIcaNetworkUpdateStartTime) {	this.netscalerIcaNetworkUpdateStartTime = netscalerIcaNetworkUpdateStartTime;}
	public void setNetscalerIcaNetworkUpdateEndTime(long netscalerIcaNetworkUpdateEndTime) {	this.netscalerIcaNetworkUpdateEndTime = netscalerIcaNetworkUpdateEndTime;}
	public void setNetscalerClientsideSRTT(long netscalerClientsideSRTT) {	this.netscalerClientsideSRTT = netscalerClientsideSRTT;}
	public void setNetscalerServersideSRTT(long netscalerServersideSRTT) {	this.netscalerServersideSRTT = netscalerServersideSRTT;}
	public void setNetscalerClientsideDelay(long netscalerClientsideDelay) {	this.netscalerClientsideDelay = netscalerClientsideDelay;}
	public void setNetscalerServersideDelay(long netscalerServersideDelay) {	this.netscalerServersideDelay = netscalerServersideDelay;}
	public void setNetscalerHostDelay(long netscalerHostDelay) {	this.netscalerHostDelay = netscalerHostDelay;}
	public void setNetscalerClientSideZeroWindowCount(int netscalerClientSideZeroWindowCount) {	this.netscalerClientSideZeroWindowCount = netscalerClientSideZeroWindowCount;}
	public void setNetscalerServerSideZeroWindowCount(int netscalerServerSideZeroWindowCount) {	this.netscalerServerSideZeroWindowCount = netscalerServerSideZeroWindowCount;}
	public void setNetscalerClientSideRTOCount(int netscalerClientSideRTOCount) {	this.netscalerClientSideRTOCount = netscalerClientSideRTOCount;}
	public void setNetscalerServerSideRTOCount(int netscalerServerSideRTOCount) {	this.netscalerServerSideRTOCount = netscalerServerSideRTOCount;}
	public void setNetscalerL7ClientLatency(long netscalerL7ClientLatency) {	this.netscalerL7ClientLatency = netscalerL7ClientLatency;}
	public void setNetscalerL7ServerLatency(long netscalerL7ServerLatency) {	this.netscalerL7ServerLatency = netscalerL7ServerLatency;}
	public void setNetscalerIcaSessionEndTime(long netscalerIcaSessionEndTime) {	this.netscalerIcaSessionEndTime = netscalerIcaSessionEndTime;}
	public void setNetscalerIcaChannelId1(int netscalerIcaChannelId1) {	this.netscalerIcaChannelId1 = netscalerIcaChannelId1;}
	public void setNetscalerIcaChannelId1Bytes(long netscalerIcaChannelId1Bytes) {	this.netscalerIcaChannelId1Bytes = netscalerIcaChannelId1Bytes;}
	public void setNetscalerIcaChannelId2(int netscalerIcaChannelId2) {	this.netscalerIcaChannelId2 = netscalerIcaChannelId2;}
	public void setNetscalerIcaChannelId2Bytes(long netscalerIcaChannelId2Bytes) {	this.netscalerIcaChannelId2Bytes = netscalerIcaChannelId2Bytes;}
	public void setNetscalerIcaChannelId3(int netscalerIcaChannelId3) {	this.netscalerIcaChannelId3 = netscalerIcaChannelId3;}
	public void setNetscalerIcaChannelId3Bytes(long netscalerIcaChannelId3Bytes) {	this.netscalerIcaChannelId3Bytes = netscalerIcaChannelId3Bytes;}
	public void setNetscalerIcaChannelId4(int netscalerIcaChannelId4) {	this.netscalerIcaChannelId4 = netscalerIcaChannelId4;}
	public void setNetscalerIcaChannelId4Bytes(long netscalerIcaChannelId4Bytes) {	this.netscalerIcaChannelId4Bytes = netscalerIcaChannelId4Bytes;}
	public void setNetscalerIcaChannelId5(int netscalerIcaChannelId5) {	this.netscalerIcaChannelId5 = netscalerIcaChannelId5;}
	public void setNetscalerIcaChannelId5Bytes(long netscalerIcaChannelId5Bytes) {	this.netscalerIcaChannelId5Bytes = netscalerIcaChannelId5Bytes;}
	public void setNetscalerNsicaSessionStatus(int netscalerNsicaSessionStatus) {	this.netscalerNsicaSessionStatus = netscalerNsicaSessionStatus;}
	public void setNetscalerNsicaReconnectCount(int netscalerNsicaReconnectCount) {	this.netscalerNsicaReconnectCount = netscalerNsicaReconnectCount;}
	public void setNetscalerNsicaACRCount(int netscalerNsicaACRCount) {	this.netscalerNsicaACRCount = netscalerNsicaACRCount;}
	public void setNetscalerICAUserName(String netscalerICAUserName) {	this.netscalerICAUserName = netscalerICAUserName;}
	public void setNetscalerLicenseType(long netscalerLicenseType) {	this.netscalerLicenseType = netscalerLicenseType;}
	public void setNetscalerMaxLicenseCount(long netscalerMaxLicenseCount) {	this.netscalerMaxLicenseCount = netscalerMaxLicenseCount;}
	public void setNetscalerCurrentLicenseConsumed(long netscalerCurrentLicenseConsumed) {	this.netscalerCurrentLicenseConsumed = netscalerCurrentLicenseConsumed;}
	/**
	 * Set this before the record is submitted, because each HDX grouping reads it when the task's
	 * run loop takes the record off the queue.
	 */
	public void setHDXTemplateType(String hdxTemplateType) {	this.hdxTemplateType = hdxTemplateType;}
	public void setHdxTemplateId(String hdxTemplateId) {	this.hdxTemplateId = hdxTemplateId;}
	public void setNetscalerTransactionId(long netscalerTransactionId) {	this.netscalerTransactionId = netscalerTransactionId;}
	public void setNetscalerHttpReqMethod(String netscalerHttpReqMethod) {	this.netscalerHttpReqMethod = netscalerHttpReqMethod;}
	public void setNetscalerHttpReqUrl(String netscalerHttpReqUrl) {	this.netscalerHttpReqUrl = netscalerHttpReqUrl;}
	public void setNetscalerHttpRspStatus(int netscalerHttpRspStatus) {	this.netscalerHttpRspStatus = netscalerHttpRspStatus;}
	public void setNetscalerHttpReqUserAgent(String netscalerHttpReqUserAgent) {	this.netscalerHttpReqUserAgent = netscalerHttpReqUserAgent;}
	public void setNetscalerHttpReqForwFB(long netscalerHttpReqForwFB) {	this.netscalerHttpReqForwFB = netscalerHttpReqForwFB;}
	public void setNetscalerHttpResRcvLB(long netscalerHttpResRcvLB) {	this.netscalerHttpResRcvLB = netscalerHttpResRcvLB;}
	public void setNetscalerRoundTripTime(long netscalerRoundTripTime) {	this.netscalerRoundTripTime = netscalerRoundTripTime;}
	public void setNetscalerAppName(String netscalerAppName) {	this.netscalerAppName = netscalerAppName;}
	public void setNetscalerFlowFlags(long netscalerFlowFlags) {	this.netscalerFlowFlags = netscalerFlowFlags;}
	public void setNetscalerHttpClientRenderEndTime(long netscalerHttpClientRenderEndTime) {	this.netscalerHttpClientRenderEndTime = netscalerHttpClientRenderEndTime;}
	public void setNetscalerHttpClientRenderStartTime(long netscalerHttpClientRenderStartTime) {	this.netscalerHttpClientRenderStartTime = netscalerHttpClientRenderStartTime;}
	public void setNetscalerHttpClientInteractionEndTime(long netscalerHttpClientInteractionEndTime) {	this.netscalerHttpClientInteractionEndTime = netscalerHttpClientInteractionEndTime;}
	public void setNetscalerHttpClientInteractionStartTime(long netscalerHttpClientInteractionStartTime) {	this.netscalerHttpClientInteractionStartTime = netscalerHttpClientInteractionStartTime;}
	public void setWebTemplateType(String webTemplateType) {	this.webTemplateType = webTemplateType;}
	public void setWebTemplateId(String webTemplateId) {	this.webTemplateId = webTemplateId;}

	/**
	 * Must name the columns in the order the subclass's toString writes its values, since position
	 * alone ties a value to its column.
	 */
	public abstract String getHeader();

	/**
	 * Adds the other record's byte, packet and channel byte counters to this one's.
	 */
	void add(FlowRecord other) {
		// Only these nine fields are summed. Everything else, including the licence counts, RTT
		// and latency values, keeps this record's value, which in AggregationTask is the newest
		// record's.
		inOctets += other.inOctets;
		inPkts += other.inPkts;
		outOctets += other.outOctets;
		outPkts += other.outPkts;
		// The channel counters are summed slot by slot, first to first and so on, without
		// comparing the channel ids they belong to.
		netscalerIcaChannelId1Bytes += other.netscalerIcaChannelId1Bytes;
		netscalerIcaChannelId2Bytes += other.netscalerIcaChannelId2Bytes;
		netscalerIcaChannelId3Bytes += other.netscalerIcaChannelId3Bytes;
		netscalerIcaChannelId4Bytes += other.netscalerIcaChannelId4Bytes;
		netscalerIcaChannelId5Bytes += other.netscalerIcaChannelId5Bytes;
	}

	/**
	 * Object.clone makes a shallow copy. The primitive counters belong to the copy, so add on it
	 * leaves unchanged the record that the device's other tasks still hold, while String fields
	 * are shared references.
	 */
	FlowRecord copy() {
		try {
			return (FlowRecord) clone();
		}
		catch (CloneNotSupportedException e) {
			// Object.clone throws this only for a class that does not implement Cloneable, which
			// FlowRecord does; wrapping it keeps copy free of checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * One CSV line. A value that holds a comma or a quote is quoted.
	 */
	protected static String join(Object... values) {
		// Worked example: the values a,b then 5 then null then x"y give the line
		// "a,b",5,null,"x""y".
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// String.valueOf(Object) writes null as the text null, and numbers arrive boxed, so
			// they print in decimal.
			String value = String.valueOf(values[i]);
			if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0)
				value = '"' + value.replace("\"", "\"\"") + '"';
			// The comma goes before every value but the first, so no trailing separator is
			// written; an empty argument list gives an empty line.
			line.append(i == 0 ? "" : ",").append(value);
		}
		return line.toString();
	}
}
