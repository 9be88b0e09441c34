/*
 * Turns one decoded IPFIX data record, given as parallel arrays of numeric and string values
 * indexed by field position, into a flow object and then into storage records. The constructor
 * copies the common address, port, interface and counter values. When the enterprise ID is 5951
 * and the router is set up as an HDX or Web component, it also copies the matching extra fields
 * and picks a template type from which values are present. save_raw4Ipfix is called afterwards: it
 * builds a NetFlowRecord, HdxAppFlowRecord and/or WebAppFlowRecord, depending on the router's
 * component settings and the chosen template types. Each record goes to FlowStorageManager both as
 * a queued task and as a CSV row.
 */
package eg.netflow.flow.packets;

import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.flow.analyzer.HdxAppFlowRecord;
import eg.netflow.flow.analyzer.NetFlowRecord;
import eg.netflow.flow.analyzer.WebAppFlowRecord;
import eg.netflow.flow.collector.Collector;
import eg.netflow.flow.collector.FlowStorageManager;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Params;
import eg.netflow.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Each instance holds the values of a single flow record; they are filled in by the constructor
 * and read by save_raw4Ipfix, equals and getAppname.
 */
public class IPFIX_Flow {

    /**
     * The constructor overwrites every default in this group from fields[1] through fields[11],
     * skipping fields[9] and fields[10]; these dotted strings, not the numeric addresses, are what
     * the storage records receive.
     */
    String srcaddr = "";
    String dstaddr = "";
    long input = -1;
    long output = -1;
    long dPkts = 0;
    long dOctets = 0;
    long srcport = -1;
    long dstport = -1;
    byte prot = -1;
    /*
     * src_addr, dst_addr source and destination addresses.
     */
    long src_addr = 0;
    /**
     * Numeric addresses as read from the arrays; equals compares these, and srcaddr and dstaddr
     * are derived from them through Util.str_addr.
     */
    long dst_addr = 0;
    /**
     * Holds the result of Params.findHostIp, and that resolved value is the key for every Params
     * component check, the sampling rate lookup, the storage calls and the properties file name in
     * getAppname.
     */
    String RouterIP = "";

    /**
     * Template identifier from the caller, copied unchanged into HDX records by setHdxTemplateId
     * and into Web records by setWebTemplateId.
     */
    String tID;

    /**
     * The HDX fields from here on are filled only when EnterpriseID is 5951 and the router is an
     * HDX component; otherwise they keep Java defaults, 0 for the longs and null for the strings.
     */
    long ConnectionId;
    long netscalerIcaFlags_249;
    long netscalerIcaSessionSetupTime_209;
    long netscalerIcaClientType_202;
    long netscalerIcaAppProcessID_245;
    long netscalerIcaApplicationTerminationTime_241;
    long netscalerIcaApplicationStartupDuration_236;
    long netscalerIcaApplicationStartupTime_239;
    long netscalerIcaRTT_215;
    long netscalerClientsideRXBytes_216;
    long netscalerServersideRXBytes_217;
    long netscalerClientsidePacketsRetransmit_219;
    long netscalerServersidePacketsRetransmit_220;
    long netscalerClientsideRTT_221;
    long netscalerServersideRTT_222;
    long netscalerClientsideJitter_243;
    long netscalerServersideJitter_244;
    long netscalerClientsideSRTT_256;
    long netscalerServersideSRTT_257;
    long netscalerClientsideDelay_258;
    long netscalerServersideDelay_259;
    long netscalerHostDelay_260;
    long netscalerClientSideZeroWindowCount_261;
    long netscalerServerSideZeroWindowCount_262;
    long netscalerClientSideRTOCount_263;
    long netscalerServerSideRTOCount_264;
    long netscalerL7ClientLatency_265;
    long netscalerL7ServerLatency_266;
    long netscalerIcaSessionEndTime_242;
    long netscalerIcaChannelId1_225;
    long netscalerIcaChannelId1Bytes_226;
    long netscalerIcaChannelId2_227;
    long netscalerIcaChannelId2Bytes_228;
    long netscalerIcaChannelId3_229;
    long netscalerIcaChannelId3Bytes_230;
    long netscalerIcaChannelId4_231;
    long netscalerIcaChannelId4Bytes_232;
    long netscalerIcaChannelId5_233;
    long netscalerIcaChannelId5Bytes_234;
    long netscalerNsicaSessionStatus_320;
    long netscalerNsicaReconnectCount_324;
    long netscalerNsicaACRCount_325;
    long netscalerLicenseType_251;
    long netscalerMaxLicenseCount_252;
    long netscalerCurrentLicenseConsumed_253;
    long netscalerIcaNetworkUpdateStartTime_254;
    long netscalerIcaNetworkUpdateEndTime_255;
    String netscalerIcaClientVersion_201;
    String netscalerIcaDomainName_207;
    String netscalerServerName_210;
    String netscalerIcaAppModulePath_246;
    String netscalerICAUserName_250;
    String netscalerIcaSessionGuid_200;
    String netscalerIcaApplicationName_238;
    /**
     * Sentinel value: it stays "Not defined" unless the HDX branch of the constructor finds at
     * least one indicator, and save_raw4Ipfix writes no HDX record while it holds this text.
     */
    String HdxTemplateType = "Not defined";

    /**
     * Web fields, filled only for a Web component router whose record carries enterprise ID 5951.
     */
    long netscalerTransactionId_129;
    long netscalerFlowFlags_132;
    long netscalerHttpRspStatus_144;
    long netscalerHttpReqForwFB_156;
    long netscalerHttpResRcvLB_169;
    long netscalerRoundTripTime_128;
    long netscalerAppNameAppId_151;
    long netscalerHttpClientRenderEndTime_164;
    long netscalerHttpClientRenderStartTime_165;
    long netscalerHttpClientInteractionEndTime_168;
    long netscalerHttpClientInteractionStartTime_163;
    /**
     * Plays the same sentinel role as HdxTemplateType, but gates the Web record.
     */
    String WebTemplateType = "Not defined";
    String netscalerHttpReqMethod_141;
    String netscalerHttpReqUrl_130;
    String netscalerHttpReqUserAgent_143;
    String netscalerHttpContentType_183;
    String netscalerAppName_152;
    long netscalerClientConnectionTransactionID_269;
    String netscalerCacheServiceIPAdress_317;
    String netscalerOriginServerIPAdress_318;
    /**
     * The -1 default is replaced by the constructor argument at once; both the constructor and
     * save_raw4Ipfix compare it with 5951.
     */
    int EnterpriseID = -1;

    /**
     * Reads values from fields and str_fields at fixed positions, so callers must pass arrays long
     * enough for every index read. That means at least 12 numeric entries for any flow, up to
     * index 99 for the HDX branch and up to index 118 for the Web branch. An index past the end
     * throws ArrayIndexOutOfBoundsException out of the constructor, and no object is created.
     */
    public IPFIX_Flow(final String routerIP, final byte[] dBuff, final int setOffset, final long[] fields,
                      final String[] str_fields, final String tID, final int enterpriseid, final long sourceId) throws DoneException {
        this.tID = tID;
        // Later checks use this resolved address, while the HDX log line further down prints the
        // routerIP argument exactly as it was passed in.
        this.RouterIP = Params.findHostIp(routerIP);
        EnterpriseID = enterpriseid;

        src_addr = fields[1];
        srcaddr = Util.str_addr(src_addr);
        dst_addr = fields[2];
        dstaddr = Util.str_addr(dst_addr);

        input = fields[3];
        output = fields[4];
        // The cast keeps only the low 8 bits, so a protocol number of 200 is stored as -56 and is
        // passed on to setProtocol in that form.
        prot = (byte) fields[5];
        srcport = fields[6];
        dstport = fields[7];
        dOctets = fields[8];
        // The packet count comes from fields[11], not from the slot right after the byte count in
        // fields[8].
        dPkts = fields[11];
        // The HDX and Web branches below both need enterprise ID 5951; for any other ID only the
        // common fields are set and both template types stay "Not defined".
        if (EnterpriseID == 5951) {
            // This and the Web check further down are separate ifs, so a router set up as both
            // component types fills both field sets from the same arrays.
            if (Params.isHDXAppFlowComponent(RouterIP)) {
                ConnectionId = fields[19];
                // A null string value becomes "-". The template checks below test for exactly this
                // placeholder, so changing it here means changing those tests too.
                netscalerIcaSessionGuid_200 = str_fields[20] == null ? "-" : str_fields[20];
                netscalerIcaApplicationName_238 = str_fields[21] == null ? "-" : str_fields[21];
                netscalerIcaFlags_249 = fields[22];
                netscalerIcaSessionSetupTime_209 = fields[23];
                netscalerIcaClientType_202 = fields[24];
                netscalerIcaClientVersion_201 = str_fields[25] == null ? "-" : str_fields[25];
                netscalerIcaDomainName_207 = str_fields[26] == null ? "-" : str_fields[26];
                netscalerServerName_210 = str_fields[27] == null ? "-" : str_fields[27];
                netscalerIcaAppProcessID_245 = fields[28];
                netscalerIcaApplicationTerminationTime_241 = fields[29];
                netscalerIcaApplicationStartupDuration_236 = fields[30];
                netscalerIcaApplicationStartupTime_239 = fields[31];
                netscalerIcaAppModulePath_246 = str_fields[32] == null ? "-" : str_fields[32];
                netscalerIcaRTT_215 = fields[33];
                netscalerClientsideRXBytes_216 = fields[34];
                netscalerServersideRXBytes_217 = fields[35];
                netscalerClientsidePacketsRetransmit_219 = fields[36];
                netscalerServersidePacketsRetransmit_220 = fields[37];
                netscalerClientsideRTT_221 = fields[38];
                netscalerServersideRTT_222 = fields[39];
                netscalerClientsideJitter_243 = fields[40];
                netscalerServersideJitter_244 = fields[41];
                netscalerClientsideSRTT_256 = fields[42];
                netscalerServersideSRTT_257 = fields[43];
                netscalerClientsideDelay_258 = fields[44];
                netscalerServersideDelay_259 = fields[45];
                netscalerHostDelay_260 = fields[46];
                netscalerClientSideZeroWindowCount_261 = fields[47];
                netscalerServerSideZeroWindowCount_262 = fields[48];
                netscalerClientSideRTOCount_263 = fields[49];
                netscalerServerSideRTOCount_264 = fields[50];
                netscalerL7ClientLatency_265 = fields[51];
                netscalerL7ServerLatency_266 = fields[52];
                netscalerIcaSessionEndTime_242 = fields[53];
                netscalerIcaChannelId1_225 = fields[54];
                netscalerIcaChannelId1Bytes_226 = fields[55];
                netscalerIcaChannelId2_227 = fields[56];
                netscalerIcaChannelId2Bytes_228 = fields[57];
                netscalerIcaChannelId3_229 = fields[58];
                netscalerIcaChannelId3Bytes_230 = fields[59];
                netscalerIcaChannelId4_231 = fields[60];
                netscalerIcaChannelId4Bytes_232 = fields[61];
                netscalerIcaChannelId5_233 = fields[62];
                netscalerIcaChannelId5Bytes_234 = fields[63];
                netscalerNsicaSessionStatus_320 = fields[64];
                netscalerNsicaReconnectCount_324 = fields[65];
                netscalerNsicaACRCount_325 = fields[66];
                netscalerICAUserName_250 = str_fields[67] == null ? "-" : str_fields[67];
                netscalerLicenseType_251 = fields[68];
                // Values of 4000000000 or more are stored as 0, for example 4000000000 becomes 0
                // while 100 stays 100. A clamped value therefore cannot trigger license_template
                // by itself.
                netscalerMaxLicenseCount_252 = fields[69] >= 4000000000l ? 0 : fields[69];
                netscalerCurrentLicenseConsumed_253 = fields[70];
                // The network update times come from fields[98] and fields[99], outside the run
                // from 19 to 70 that the rest of this branch reads.
                netscalerIcaNetworkUpdateStartTime_254 = fields[98];
                netscalerIcaNetworkUpdateEndTime_255 = fields[99];
                // The type is chosen by a series of independent ifs, so each match overwrites the
                // one before and the last match wins. That makes the order a priority, from
                // nwUpdate lowest to license_template highest. Example: a record with a user name,
                // an RTT of 5 and a session end time of 1000 passes the nwUpdate, sessionSetup and
                // sessionEnd checks and ends as sessionEnd. If nothing matches, the type stays
                // "Not defined" and no HDX record is saved.
                if (netscalerIcaRTT_215 > 0 || netscalerClientsideRXBytes_216 > 0 || netscalerServersideRXBytes_217 > 0
                        || netscalerClientsidePacketsRetransmit_219 > 0 || netscalerServersidePacketsRetransmit_220 > 0
                        || netscalerClientsideRTT_221 > 0 || netscalerServersideRTT_222 > 0
                        || netscalerClientsideJitter_243 > 0 || netscalerServersideJitter_244 > 0
                        || netscalerClientsideSRTT_256 > 0 || netscalerServersideSRTT_257 > 0
                        || netscalerClientsideDelay_258 > 0 || netscalerServersideDelay_259 > 0
                        || netscalerHostDelay_260 > 0 || netscalerClientSideZeroWindowCount_261 > 0
                        || netscalerServerSideZeroWindowCount_262 > 0 || netscalerClientSideRTOCount_263 > 0
                        || netscalerServerSideRTOCount_264 > 0 || netscalerL7ClientLatency_265 > 0
                        || netscalerL7ServerLatency_266 > 0) {
                    HdxTemplateType = "nwUpdate";
                }
                // Relies on the "-" placeholder from the null handling above; any other user name
                // string counts as present.
                if (!netscalerICAUserName_250.equals("-")) {
                    HdxTemplateType = "sessionSetup";
                }
                // An application name overrides sessionSetup, but it is overridden in turn by any
                // of the later checks.
                if (!netscalerIcaApplicationName_238.equals("-")) {
                    HdxTemplateType = "AppLaunch";
                }
                if (netscalerIcaApplicationTerminationTime_241 > 0) {
                    HdxTemplateType = "AppTerminate";
                }
                if (netscalerNsicaSessionStatus_320 > 0) {
                    HdxTemplateType = "sessionUpdate";
                }
                if (netscalerIcaSessionEndTime_242 > 0) {
                    HdxTemplateType = "sessionEnd";
                }
                // Any nonzero channel id or channel byte count selects channelUpdate, unless one
                // of the license values also does.
                if (netscalerIcaChannelId1_225 > 0 || netscalerIcaChannelId1Bytes_226 > 0
                        || netscalerIcaChannelId2_227 > 0 || netscalerIcaChannelId2Bytes_228 > 0
                        || netscalerIcaChannelId3_229 > 0 || netscalerIcaChannelId3Bytes_230 > 0
                        || netscalerIcaChannelId4_231 > 0 || netscalerIcaChannelId4Bytes_232 > 0
                        || netscalerIcaChannelId5_233 > 0 || netscalerIcaChannelId5Bytes_234 > 0) {
                    HdxTemplateType = "channelUpdate";
                }
                // Uses the clamped max license count from above, so only a count under 4000000000
                // can select this type.
                if (netscalerLicenseType_251 > 0 || netscalerMaxLicenseCount_252 > 0
                        || netscalerCurrentLicenseConsumed_253 > 0) {
                    HdxTemplateType = "license_template";
                }
                // Logs a record only when it received a template type and the logger is enabled.
                // The comma-separated line follows the order in which the fields were read and
                // ends with the chosen type.
                if ((Params.isAppFlowLoggerEnabled()) && !HdxTemplateType.equals("Not defined")) {
                    System.err.println(
                            " <---> [" + Params.getCurrentTime() + "]   " + routerIP + "," + srcaddr + "," + dstaddr
                                    + "," + input + "," + output + "," + ConnectionId + "," + netscalerIcaSessionGuid_200
                                    + "," + netscalerIcaApplicationName_238 + "," + netscalerIcaFlags_249 + ","
                                    + netscalerIcaSessionSetupTime_209 + "," + netscalerIcaClientType_202 + ","
                                    + netscalerIcaClientVersion_201 + "," + netscalerIcaDomainName_207 + ","
                                    + netscalerServerName_210 + "," + netscalerIcaAppProcessID_245 + ","
                                    + netscalerIcaApplicationTerminationTime_241 + ","
                                    + netscalerIcaApplicationStartupDuration_236 + ","
                                    + netscalerIcaApplicationStartupTime_239 + "," + netscalerIcaAppModulePath_246 + ","
                                    + netscalerIcaRTT_215 + "," + netscalerClientsideRXBytes_216 + ","
                                    + netscalerServersideRXBytes_217 + "," + netscalerClientsidePacketsRetransmit_219
                                    + "," + netscalerServersidePacketsRetransmit_220 + ","
                                    + netscalerClientsideRTT_221 + "," + netscalerServersideRTT_222 + ","
                                    + netscalerClientsideJitter_243 + "," + netscalerServersideJitter_244 + ","
                                    + netscalerClientsideSRTT_256 + "," + netscalerServersideSRTT_257 + ","
                                    + netscalerClientsideDelay_258 + "," + netscalerServersideDelay_259 + ","
                                    + netscalerHostDelay_260 + "," + netscalerClientSideZeroWindowCount_261 + ","
                                    + netscalerServerSideZeroWindowCount_262 + "," + netscalerClientSideRTOCount_263
                                    + "," + netscalerServerSideRTOCount_264 + "," + netscalerL7ClientLatency_265 + ","
                                    + netscalerL7ServerLatency_266 + "," + netscalerIcaSessionEndTime_242 + ","
                                    + netscalerIcaChannelId1_225 + "," + netscalerIcaChannelId1Bytes_226 + ","
                                    + netscalerIcaChannelId2_227 + "," + netscalerIcaChannelId2Bytes_228 + ","
                                    + netscalerIcaChannelId3_229 + "," + netscalerIcaChannelId3Bytes_230 + ","
                                    + netscalerIcaChannelId4_231 + "," + netscalerIcaChannelId4Bytes_232 + ","
                                    + netscalerIcaChannelId5_233 + "," + netscalerIcaChannelId5Bytes_234 + ","
                                    + netscalerNsicaSessionStatus_320 + "," + netscalerNsicaReconnectCount_324 + ","
                                    + netscalerNsicaACRCount_325 + "," + netscalerICAUserName_250 + ","
                                    + netscalerLicenseType_251 + "," + netscalerMaxLicenseCount_252 + ","
                                    + netscalerCurrentLicenseConsumed_253 + "," + netscalerIcaNetworkUpdateStartTime_254
                                    + "," + netscalerIcaNetworkUpdateEndTime_255 + "," + HdxTemplateType);
                }


            }
            if (Params.isWebAppFlowComponent(RouterIP)) {
                // Web values are read from scattered indexes between 71 and 118; the strings get
                // the same "-" placeholder for null as in the HDX branch.
                netscalerTransactionId_129 = fields[71];
                netscalerFlowFlags_132 = fields[72];
                netscalerAppNameAppId_151 = fields[73];
                netscalerRoundTripTime_128 = fields[76];
                netscalerHttpReqUrl_130 = str_fields[81] == null ? "-" : str_fields[81];
                netscalerHttpReqMethod_141 = str_fields[84] == null ? "-" : str_fields[84];
                netscalerHttpReqUserAgent_143 = str_fields[86] == null ? "-" : str_fields[86];
                netscalerHttpRspStatus_144 = fields[94];
                netscalerHttpReqForwFB_156 = fields[101];
                netscalerHttpResRcvLB_169 = fields[105];
                netscalerHttpClientInteractionEndTime_168 = fields[109];
                netscalerHttpClientInteractionStartTime_163 = fields[110];
                netscalerHttpClientRenderStartTime_165 = fields[111];
                netscalerHttpClientRenderEndTime_164 = fields[118];

                // Needs RouterIP and netscalerAppNameAppId_151 to be set already, so this call
                // must stay after the assignment from fields[73].
                netscalerAppName_152 = getAppname();
                // Unlike the HDX choice, this is an if-else chain, so the first match wins. The
                // order is request method, then response status, then render times, then
                // interaction times, then flow flags. Example: method GET with status 200 gives
                // C2N. If nothing matches, the type stays "Not defined" and no Web record is
                // saved.
                if (!netscalerHttpReqMethod_141.equals("-")) {
                    WebTemplateType = "C2N";
                } else if (netscalerHttpRspStatus_144 > 0) {
                    WebTemplateType = "S2N";
                } else if (netscalerHttpClientRenderStartTime_165 > 0 || netscalerHttpClientRenderEndTime_164 > 0) {
                    WebTemplateType = "CLIENT_RENDER";
                } else if (netscalerHttpClientInteractionStartTime_163 > 0
                        || netscalerHttpClientInteractionEndTime_168 > 0) {
                    WebTemplateType = "CLIENT_LOAD";
                } else if (netscalerFlowFlags_132 > 0) {
                    // Here the type string is the result of Util.flowDirection for the flag value,
                    // not a fixed constant.
                    WebTemplateType = Util.flowDirection(netscalerFlowFlags_132);
                }
            }
        }
    }

    /**
     * Every component type the router is set up for gets its own record, and each record is passed
     * to both submitToTaskQ and saveActualCsv with the matching ComponentType. An exception from
     * building or storing a record is caught and printed at the end. Records already submitted
     * before the failure stay submitted, and the later branches are skipped.
     */
    public void save_raw4Ipfix(long exportTime, long exportSeconds, long sequenceNumber, final long sourceId,
                               FlowStorageManager flowStorageManager) {

        try {
            // The NetFlow record depends neither on EnterpriseID nor on the template types, so
            // every flow from a NetFlow component router produces one.
            if (Params.isNetflowComponent(RouterIP)) {
                // The packet and byte counts are multiplied by the router's sampling rate; for
                // example, 10 packets at a rate of 100 give 1000. The rate is looked up once for
                // each counter.
                long inPkts = dPkts * Collector.getSamplingrate(RouterIP);
                long inOctets = dOctets * Collector.getSamplingrate(RouterIP);
                FlowRecord flowRecord = new NetFlowRecord();

                flowRecord.setRouterIP(RouterIP);
                flowRecord.setSrcAddress(srcaddr);
                flowRecord.setDstAddress(dstaddr);
                flowRecord.setInOctets(inOctets);
                flowRecord.setProtocol(prot);
                // Ports and interface indexes are narrowed to int by casts, which keep the low 32
                // bits of the long.
                flowRecord.setSrcPort((int) srcport);
                flowRecord.setDstPort((int) dstport);
                flowRecord.setInput((int) input);
                flowRecord.setOutput((int) output);
                flowRecord.setInPkts(inPkts);

                // The record is queued first and then written to CSV; both calls receive the same
                // FlowRecord object.
                flowStorageManager.submitToTaskQ(RouterIP, ComponentType.NETFLOW, flowRecord);
                flowStorageManager.saveActualCsv(RouterIP, ComponentType.NETFLOW, flowRecord);
            }

            // An HDX record is written only when the constructor chose an HDX template type for
            // this flow.
            if (Params.isHDXAppFlowComponent(RouterIP) && !HdxTemplateType.equals("Not defined")) {
                if (EnterpriseID == 5951) {
                    FlowRecord flowRecord = new HdxAppFlowRecord();

                    flowRecord.setRouterIP(RouterIP);
                    flowRecord.setSrcAddress(srcaddr);
                    flowRecord.setDstAddress(dstaddr);
                    // Unlike the NetFlow record, the byte count is stored unscaled here, and in
                    // the Web record as well.
                    flowRecord.setInOctets(dOctets);

                    //NETSCALER HDX Specific information
                    flowRecord.setConnectionId(ConnectionId);
                    flowRecord.setNetscalerIcaSessionGuid(netscalerIcaSessionGuid_200);
                    flowRecord.setICAApplicationName(netscalerIcaApplicationName_238);
                    flowRecord.setNetscalerIcaFlags(netscalerIcaFlags_249);
                    // Several long values are narrowed to int for their setters, so only the low
                    // 32 bits reach the record.
                    flowRecord.setNetscalerIcaSessionSetupTime((int) netscalerIcaSessionSetupTime_209);
                    flowRecord.setNetscalerIcaClientType((int) netscalerIcaClientType_202);
                    flowRecord.setNetscalerIcaClientVersion(netscalerIcaClientVersion_201);
                    flowRecord.setNetscalerIcaDomainName(netscalerIcaDomainName_207);
                    flowRecord.setNetscalerServerName(netscalerServerName_210);
                    flowRecord.setNetscalerIcaAppProcessID(netscalerIcaAppProcessID_245);
                    flowRecord.setNetscalerIcaApplicationTerminationTime(netscalerIcaApplicationTerminationTime_241);
                    flowRecord.setNetscalerIcaApplicationStartupDuration(netscalerIcaApplicationStartupDuration_236);
                    flowRecord.setNetscalerIcaApplicationStartupTime(netscalerIcaApplicationStartupTime_239);
                    flowRecord.setNetscalerIcaAppModulePath(netscalerIcaAppModulePath_246);
                    flowRecord.setNetscalerIcaRTT(netscalerIcaRTT_215);
                    flowRecord.setNetscalerClientsideRXBytes(netscalerClientsideRXBytes_216);
                    flowRecord.setNetscalerServersideRXBytes(netscalerServersideRXBytes_217);
                    flowRecord.setNetscalerClientsidePacketsRetransmit((int) netscalerClientsidePacketsRetransmit_219);
                    flowRecord.setNetscalerServersidePacketsRetransmit((int) netscalerServersidePacketsRetransmit_220);
                    flowRecord.setNetscalerClientsideRTT(netscalerClientsideRTT_221);
                    flowRecord.setNetscalerServersideRTT(netscalerServersideRTT_222);
                    flowRecord.setNetscalerClientsideJitter(netscalerClientsideJitter_243);
                    flowRecord.setNetscalerServersideJitter(netscalerServersideJitter_244);
                    flowRecord.setNetscalerIcaNetworkUpdateStartTime(netscalerIcaNetworkUpdateStartTime_254);
                    flowRecord.setNetscalerIcaNetworkUpdateEndTime(netscalerIcaNetworkUpdateEndTime_255);
                    flowRecord.setNetscalerClientsideSRTT(netscalerClientsideSRTT_256);
                    flowRecord.setNetscalerServersideSRTT(netscalerServersideSRTT_257);
                    flowRecord.setNetscalerClientsideDelay(netscalerClientsideDelay_258);
                    flowRecord.setNetscalerServersideDelay(netscalerServersideDelay_259);
                    flowRecord.setNetscalerHostDelay(netscalerHostDelay_260);
                    flowRecord.setNetscalerClientSideZeroWindowCount((int) netscalerClientSideZeroWindowCount_261);
                    flowRecord.setNetscalerServerSideZeroWindowCount((int) netscalerServerSideZeroWindowCount_262);
                    flowRecord.setNetscalerClientSideRTOCount((int) netscalerClientSideRTOCount_263);
                    flowRecord.setNetscalerServerSideRTOCount((int) netscalerServerSideRTOCount_264);
                    flowRecord.setNetscalerL7ClientLatency(netscalerL7ClientLatency_265);
                    flowRecord.setNetscalerL7ServerLatency(netscalerL7ServerLatency_266);
                    flowRecord.setNetscalerIcaSessionEndTime(netscalerIcaSessionEndTime_242);
                    flowRecord.setNetscalerIcaChannelId1((int) netscalerIcaChannelId1_225);
                    flowRecord.setNetscalerIcaChannelId1Bytes(netscalerIcaChannelId1Bytes_226);
                    flowRecord.setNetscalerIcaChannelId2((int) netscalerIcaChannelId2_227);
                    flowRecord.setNetscalerIcaChannelId2Bytes(netscalerIcaChannelId2Bytes_228);
                    flowRecord.setNetscalerIcaChannelId3((int) netscalerIcaChannelId3_229);
                    flowRecord.setNetscalerIcaChannelId3Bytes(netscalerIcaChannelId3Bytes_230);
                    flowRecord.setNetscalerIcaChannelId4((int) netscalerIcaChannelId4_231);
                    flowRecord.setNetscalerIcaChannelId4Bytes(netscalerIcaChannelId4Bytes_232);
                    flowRecord.setNetscalerIcaChannelId5((int) netscalerIcaChannelId5_233);
                    flowRecord.setNetscalerIcaChannelId5Bytes(netscalerIcaChannelId5Bytes_234);
                    flowRecord.setNetscalerNsicaSessionStatus((int) netscalerNsicaSessionStatus_320);
                    flowRecord.setNetscalerNsicaReconnectCount((int) netscalerNsicaReconnectCount_324);
                    flowRecord.setNetscalerNsicaACRCount((int) netscalerNsicaACRCount_325);
                    flowRecord.setNetscalerICAUserName(netscalerICAUserName_250);
                    flowRecord.setNetscalerLicenseType(netscalerLicenseType_251);
                    flowRecord.setNetscalerMaxLicenseCount(netscalerMaxLicenseCount_252);
                    flowRecord.setNetscalerCurrentLicenseConsumed(netscalerCurrentLicenseConsumed_253);
                    // Stores the chosen template type together with the template id that was
                    // passed to the constructor.
                    flowRecord.setHDXTemplateType(HdxTemplateType);
                    flowRecord.setHdxTemplateId(tID);

                    flowStorageManager.submitToTaskQ(RouterIP, ComponentType.HDX_APPFLOW, flowRecord);
                    flowStorageManager.saveActualCsv(RouterIP, ComponentType.HDX_APPFLOW, flowRecord);
                } else {
                    System.err.println(RouterIP + "-Appflow collector didn't receive any NetScaler specific(EnterpriseId=5951) appFlow data from this router."
                            + "We are not able to monitor this as Netscaler HDX AppFlow, you can manage it as Netflow Device component");
                    // Returning here ends the method before the Web check, so no Web record is
                    // written for this flow either.
                    return;
                }
            }


            // Written only when the constructor chose a Web template type, following the same
            // gating as the HDX record.
            if (Params.isWebAppFlowComponent(RouterIP) && !WebTemplateType.equals("Not defined")) {
                if (EnterpriseID == 5951) {
                    FlowRecord flowRecord = new WebAppFlowRecord();

                    flowRecord.setRouterIP(RouterIP);
                    flowRecord.setSrcAddress(srcaddr);
                    flowRecord.setDstAddress(dstaddr);
                    flowRecord.setInOctets(dOctets);
                    flowRecord.setProtocol(prot);
                    flowRecord.setSrcPort((int) srcport);
                    flowRecord.setDstPort((int) dstport);

                    //NETSCALER WEB Specific information
                    flowRecord.setNetscalerTransactionId(netscalerTransactionId_129);
                    flowRecord.setNetscalerHttpReqMethod(netscalerHttpReqMethod_141);
                    flowRecord.setNetscalerHttpReqUrl(netscalerHttpReqUrl_130);
                    flowRecord.setNetscalerHttpRspStatus((int) netscalerHttpRspStatus_144);
                    flowRecord.setNetscalerHttpReqUserAgent(netscalerHttpReqUserAgent_143);
                    flowRecord.setNetscalerHttpReqForwFB(netscalerHttpReqForwFB_156);
                    flowRecord.setNetscalerHttpResRcvLB(netscalerHttpResRcvLB_169);
                    flowRecord.setNetscalerRoundTripTime(netscalerRoundTripTime_128);
                    flowRecord.setNetscalerAppName(netscalerAppName_152);
                    flowRecord.setNetscalerFlowFlags(netscalerFlowFlags_132);
                    flowRecord.setNetscalerHttpClientRenderEndTime(netscalerHttpClientRenderEndTime_164);
                    flowRecord.setNetscalerHttpClientRenderStartTime(netscalerHttpClientRenderStartTime_165);
                    flowRecord.setNetscalerHttpClientInteractionEndTime(netscalerHttpClientInteractionEndTime_168);
                    flowRecord.setNetscalerHttpClientInteractionStartTime(netscalerHttpClientInteractionStartTime_163);
                    flowRecord.setWebTemplateType(WebTemplateType);
                    flowRecord.setWebTemplateId(tID);

                    flowStorageManager.submitToTaskQ(RouterIP, ComponentType.WEB_APPFLOW, flowRecord);
                    flowStorageManager.saveActualCsv(RouterIP, ComponentType.WEB_APPFLOW, flowRecord);
                } else {
                    // Unlike the HDX case, this path only prints a message and then falls through
                    // to the end of the method.
                    System.err.println(RouterIP + "-Appflow collector didn't receive any NetScaler specific(EnterpriseId=5951) Web AppFlow data from this router."
                            + "We are not able to monitor this as Netscaler WEB AppFlow");
                }
            }
        } catch (Exception ex) {
            // Only the stack trace is printed; the method returns normally and gives its caller no
            // sign of the failure.
            ex.printStackTrace();

        }
    }

    /**
     * Compares nine numeric values: byte and packet counts, numeric addresses, ports, interface
     * indexes and protocol. The router, the template types and all HDX and Web fields are left
     * out, so flows from two routers with the same numbers count as equal. The parameter type is
     * IPFIX_Flow, so calls made through equals(Object) do not reach this method, and a null
     * argument throws NullPointerException.
     */
    public boolean equals(final IPFIX_Flow fRecord) {
        if ((dOctets == fRecord.dOctets) && (dPkts == fRecord.dPkts) && (dst_addr == fRecord.dst_addr)
                && (dstport == fRecord.dstport) && (input == fRecord.input) && (output == fRecord.output)
                && (prot == fRecord.prot) && (src_addr == fRecord.src_addr) && (srcport == fRecord.srcport)) {
            return true;
        }
        return false;
    }

    /**
     * Looks up a name for the application id in a per-router properties file at
     * Params.path/config/optionTemplates/<RouterIP>.properties. The key is the id in decimal form,
     * so id 42 looks up key "42". Returns "-" when the file is missing, the key is absent or
     * loading throws an IOException. The file is read again on every call, which means once per
     * Web flow.
     */
    private String getAppname() {
        Properties appID = new Properties();
        String appName = "-";
        try {
            File file = new File(Params.path + "/config/optionTemplates/" + RouterIP + ".properties");
            if (file.exists()) {
                // try-with-resources closes the stream even when load throws.
                try (FileInputStream in = new FileInputStream(file)) {
                    appID.load(in);
                }
                appName = appID.getProperty(netscalerAppNameAppId_151 + "");
            } else {
                appName = "-";
            }
            appID.clear();

        } catch (final IOException ex) {
            System.err.println("IO Exception:" + ex);
        }
        // getProperty returns null for a missing key; that case is mapped to "-", the same
        // placeholder used for absent string fields.
        if (appName == null) {
            appName = "-";
        }
        return appName;
    }

}
