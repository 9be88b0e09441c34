/*
 * Parses one received IPFIX message entirely in its constructor and saves each decodable data
 * record through the given FlowStorageManager. After the 16-byte header is read, the export time
 * may be compared with the wall clock to drop stale messages, using the per-router flag in
 * Collector.processTaintedRecords and the static taintedRouters map. The sets are then walked in
 * order: template and option template sets go to the singleton managers, and data sets are decoded
 * against the template stored under router, source id and set id. A template must therefore arrive
 * in an earlier message, or earlier in the same message, than the data that uses it.
 */
package eg.netflow.flow.packets;

import eg.netflow.flow.collector.Collector;
import eg.netflow.flow.collector.FlowStorageManager;
import eg.netflow.flow.packets.v9.IPFIX_TemplateManager;
import eg.netflow.flow.packets.v9.MyOptionFlow;
import eg.netflow.flow.packets.v9.MyOptionTemplateManager;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Params;
import eg.netflow.utils.Util;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Format of Ipfix (CISCO NetFlow v10) message header
 */
public class IPFIX_Packet {

    /**
     * Length in bytes of the fixed message header; sets begin at this offset and shorter input is
     * rejected.
     */
    public final static int IPFIX_HEADER_SIZE = 16;
    /**
     * Two-byte value at offset 2, the Length field in the layout below; the set loop uses it
     * together with size as its bound.
     */
    long count;
    String routerIP;
    long packageSequence;
    /**
     * Export time converted from seconds to milliseconds, so 5 seconds becomes 5000; it is
     * compared with the wall clock below and passed on with every saved flow.
     */
    long pktExportTime;
    long sourceId;
    /**
     * Last value returned by the template manager for a template set; the set loop advances its
     * counter by it, or by 1 while it is zero.
     */
    int datasets = 0;
    long time = 0;
    long SysUptime;
    long unix_secs;
    /**
     * Shared by every packet: for each router, the wall-clock milliseconds when its stale-data
     * warning was last logged. Entries for routers no longer present in
     * Collector.processTaintedRecords are pruned while parsing.
     */
    static HashMap<String, Long> taintedRouters = new HashMap<String, Long>();

    public IPFIX_Packet(String routerIP, byte[] bytes, int size, FlowStorageManager fm) throws DoneException {
        int ptr = 0;
        /*
         * 0 2 Version = 0x000A
         * 2 2 Length
         * 4 4 Export Time
         * 8 4 Sequence Number
         * 12 4 Source ID
         * 16 Sets
         */
        if (size < IPFIX_HEADER_SIZE) {
            throw new DoneException("Incomplete IPFIX header *");
        }

        this.routerIP = routerIP;
        count = Util.to_number(bytes, 2, 2);
        pktExportTime = Util.to_number(bytes, 4, 4) * 1000;
        packageSequence = Util.to_number(bytes, 8, 4);
        sourceId = Util.to_number(bytes, 12, 4);
        time = System.currentTimeMillis();
        SysUptime = pktExportTime;
        // unix_secs is the export time back in whole seconds, e.g. 5000 ms gives 5.
        unix_secs = SysUptime / 1000;
        try{
            long currTime = System.currentTimeMillis();
            // The map value is a Boolean, so a router with no entry makes unboxing throw
            // NullPointerException, caught below, and its packet is parsed normally. With false, a
            // packet exported more than 600000 ms (ten minutes) before now is dropped whole,
            // templates included; with true, no age check is made.
            if (Collector.processTaintedRecords.get(routerIP) == false) {
                if (currTime - pktExportTime > 600000){
                    try {
                        // A router missing from taintedRouters throws NullPointerException here on
                        // its first stale packet, so that warning is logged at once; later
                        // warnings come at most once per 3600000 ms (one hour), and each stale
                        // packet is still dropped.
                        if (System.currentTimeMillis() - taintedRouters.get(routerIP) > 3600000) {
                            Util.logToErrorFile("ERROR", "IPFIX_Packet","The data from " + routerIP + " is either tainted or NetFlow/AppFlow agent time is not in sync with the exporter");
                            taintedRouters.put(routerIP, System.currentTimeMillis());
                        }
                        return;
                    } catch (NullPointerException nullEx) {
                        taintedRouters.put(routerIP, System.currentTimeMillis());
                        Util.logToErrorFile("ERROR", "IPFIX_Packet","The data from " + routerIP + " is either tainted or NetFlow/AppFlow agent time is not in sync with the exporter");
                        try {
                            // Iterates over a copied key array so that removing entries does not
                            // disturb iteration over the live key set.
                            for (String router : taintedRouters.keySet().toArray(new String[0])) {
                                if (Collector.processTaintedRecords.containsKey(router) == false) {
                                    taintedRouters.remove(router);
                                }
                            }
                        } catch (Exception e) {
                        }
                        return;
                    }
                }
            }
            else {
                try {
                    for (String router : taintedRouters.keySet().toArray(new String[0])) {
                        if (Collector.processTaintedRecords.containsKey(router) == false) {
                            taintedRouters.remove(router);
                        }
                    }
                } catch (Exception exp) {
                }
            }
        }catch (NullPointerException nu){
            try {
                for( String router : taintedRouters.keySet().toArray(new String[0])) {
                    if (Collector.processTaintedRecords.containsKey(router) == false) {
                        taintedRouters.remove(router);
                    }
                }
            } catch (Exception exp) {
            }
        }


        ptr = IPFIX_HEADER_SIZE;
        long len = 0;
        IPFIX_TemplateManager tm = IPFIX_TemplateManager.getInstance();
        MyOptionTemplateManager oTm = MyOptionTemplateManager.getInstance();

        // ptr moves by each set's length, so sets are walked back to back; the loop ends once
        // count or the received size is reached.
        for (int i = 0; (i < count) && (ptr < size); i += (datasets > 0 ? datasets : 1), ptr += len) {
            long cur_id = Util.to_number(bytes, ptr, 2);
            // The set length includes its own 4-byte header, which is why the record offset below
            // starts at 4.
            len = Util.to_number(bytes, ptr + 2, 2);

            if (len == 0) {
                //Just to avoid infinite loop.
                throw new DoneException("There is a flowset len=0 ,packet invalid");
            }
            if ((cur_id == 2) && (len != 0)) {
                // Template set (id 2): registered under router and source id, and its result
                // becomes datasets.
                datasets = tm.addTemplate(routerIP, sourceId, bytes, ptr);
            } else if (cur_id == 3 && len != 0) {
                // Option template set (id 3): registered with the option template manager;
                // datasets is left unchanged.
                oTm.addTemplate(routerIP, sourceId, bytes, ptr);
            } else if (cur_id > 255) {
                // c is the absolute read cursor in bytes and rlen the same position measured from
                // the set start, so c == ptr + rlen holds throughout; every step below advances
                // both by the same amount.
                int c = ptr + 2 + 2;
                // offset within the set, starting past its 4-byte set header
                long rlen = 4;
                Hashtable templates = tm.getTemplates();
                // Template lookup key, e.g. router "r1", source id 7 and set id 256 give
                // "r1_7_256".
                String hkey = routerIP + '_' + sourceId + '_' + cur_id;
                Integer[][] t = null;
                Hashtable optiontemplates = oTm.getTemplates();

                // A matching option template takes precedence: its data goes to MyOptionFlow, only
                // for web AppFlow component routers, and t stays null so the record loop below
                // does not run.
                if (optiontemplates != null && optiontemplates.containsKey(hkey)) {
                    if (Params.isWebAppFlowComponent(routerIP)) {
                        new MyOptionFlow(routerIP, hkey, bytes, ptr + 2);
                    }
                } else {
                    if (templates != null && templates.containsKey(hkey)) {
                        t = tm.getTemplate(hkey);
                    }
                }

                // Each template row holds a field's slot in array and its byte length; a row with
                // a null entry is skipped.
                if (t != null && t.length > 0) {
                    // end of this set, never past the received data
                    long end = Math.min(ptr + len, size);
                    // Stops when fewer than t.length bytes remain in the set, so such a short tail
                    // is not read as a record.
                    while (rlen < len && (len - rlen) >= t.length) {
                        // start lets the check after the field loop end the set when a record
                        // consumed nothing, which would otherwise repeat forever.
                        long start = rlen;
                        boolean truncated = false;
                        // The last template row holds the enterprise id in column 0 rather than a
                        // field, so the field loop stops one row early.
                        int enterpriseId = t[t.length - 1][0];
                        // Decoded values are indexed by the row's slot number, so slots must fall
                        // in 0 to 119; an out-of-range slot throws, is reported on stderr by the
                        // catch below, and the loop moves to the next row.
                        long[] array = new long[120];
                        String[] stringArray = new String[120];
                        for (int j = 0; j < t.length - 1; ++j) {
                            if(t[j][0] == null || t[j][1] == null){
                                continue;
                            }
                            try {
                                int pos = t[j][0].intValue();
                                int l = t[j][1];
                                // A length of 65535 marks a variable-length element whose real
                                // length is read from the data.
                                if (l != 65535) {
                                    // A field that would cross the set end or the received data
                                    // marks the record truncated; that record is dropped and no
                                    // more records are read from this set.
                                    if (l < 0 || c + (long) l > end) {
                                        truncated = true;
                                        break;
                                    }
                                    array[pos] = Util.to_number(bytes, c, l);
                                    // ICA session GUID field
                                    if (pos == 20) {
                                        stringArray[pos] = Util.getGuidFromByteArray(bytes, c, l);
                                    }
                                } else {
                                    // variable-length element: 1-byte length, or 255 followed by a 2-byte length
                                    if (c + 1L > end) {
                                        truncated = true;
                                        break;
                                    }
                                    int k = (int) Util.to_number(bytes, c, 1);
                                    c++;
                                    rlen++;
                                    // For length bytes FF 01 2C the element is 300 bytes long, and
                                    // c has moved 3 bytes before its value starts.
                                    if (k >= 255) {
                                        if (c + 2L > end) {
                                            truncated = true;
                                            break;
                                        }
                                        k = (int) Util.to_number(bytes, c, 2);
                                        c += 2;
                                        rlen += 2;
                                        l = k;
                                    } else {
                                        l = k;
                                    }
                                    if (c + (long) l > end) {
                                        truncated = true;
                                        break;
                                    }
                                    stringArray[pos] = Util.toStringFromBytes(bytes, c, l);
                                }
                                c += l;
                                rlen += l;
                            } catch (ArrayIndexOutOfBoundsException e) {
                                System.err.println("information element is missing for the template " + cur_id);
                            }
                        }
                        if (truncated || rlen == start) {
                            break;
                        }
                        try {
                            // Each complete record becomes an IPFIX_Flow built from the buffer,
                            // the set offset and the decoded arrays, then saved with the header's
                            // export time, sequence number and source id.
                            IPFIX_Flow flow = new IPFIX_Flow(routerIP, bytes, ptr, array, stringArray, hkey, enterpriseId, sourceId);
                            flow.save_raw4Ipfix(pktExportTime, unix_secs, packageSequence, sourceId, fm);
                        } catch (DoneException e) {
                            if (Params.DEBUG) {
                                e.printStackTrace();
                            }
                        }
                    }
                }



            }
        }
    }
}
