/*
 * Decodes one NetFlow v5 export packet from a router and hands each flow record to the storage
 * manager. The constructor reads the 24-byte header, checks that the length matches the record
 * count, and then applies a per-router age filter. That filter is driven by
 * Collector.processTaintedRecords, and it uses the static taintedRouters map to limit repeated log
 * lines. It then parses the 48-byte records one after another.
 */
package eg.netflow.flow.packets;

import eg.netflow.flow.collector.Collector;
import eg.netflow.flow.collector.FlowStorageManager;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Util;

import java.util.HashMap;

public class V5_Packet {

	long count;
	String RouterIP;
	long SysUptime, unix_secs, unix_nsecs, pktExportTime;
	static public final int V5_Header_Size = 24;
	static public final int V5_Flow_Size = 48;
	/**
	 * Maps each router to the time its stale-data warning was last logged; it is static, so every
	 * V5 packet shares it.
	 */
	static HashMap<String, Long> taintedRouters = new HashMap<String, Long>();

	public V5_Packet(String RouterIP, byte buf[], int bufLength,
			FlowStorageManager fsm) throws DoneException {
		if (bufLength < V5_Header_Size)
			throw new DoneException("Incomplete V5 header");
		this.RouterIP = RouterIP;
		count = Util.to_number(buf, 2, 2);
		// The length must match exactly; for example, count 30 needs 24 + 30*48 = 1464 bytes, and
		// any other length is rejected.
		if (count <= 0 || bufLength != (V5_Header_Size + (count * V5_Flow_Size))) {
			throw new DoneException("Corrupted packet "
					+ bufLength
					+ "/"
					+ count
					+ "/"
					+ (V5_Header_Size
							+ (count * V5_Flow_Size)));
		}
		SysUptime = Util.to_number(buf, 4, 4);
		unix_secs = Util.to_number(buf, 8, 4);
		unix_nsecs = Util.to_number(buf, 12, 4);
		// Combines seconds and nanoseconds into milliseconds; for example, 1000 s and 500000000 ns
		// give 1000500 ms.
		pktExportTime = (unix_secs * 1000) + (unix_nsecs / 1000000);
		try{
			long now = System.currentTimeMillis();
			// A router with no entry makes get return null, and unboxing it throws the
			// NullPointerException caught below. A packet is dropped only when the flag is false
			// and the export time lags by more than 600000 ms.
			if(!Collector.processTaintedRecords.get(RouterIP) && (now-pktExportTime > 10*60*1000) ){
				//not to process taintied records and pkt time is older than 10 min slot. 
				try{
					// Logs at most once per 3600000 ms per router; on a router's first stale
					// packet get returns null and the subtraction throws.
					if((System.currentTimeMillis() - taintedRouters.get(RouterIP)) > 1*60*60*1000){
						Util.logToErrorFile("ERROR", "V5_Packet", "The data from "+RouterIP+" is either tainted or NetFlow agent time is not in sync with the exporter");
						taintedRouters.put(RouterIP, System.currentTimeMillis());
					}
				}catch(NullPointerException npe){
					taintedRouters.put(RouterIP, System.currentTimeMillis());
					Util.logToErrorFile("ERROR", "V5_Packet", "The data from "+RouterIP+" is either tainted or NetFlow agent time is not in sync with the exporter");
					try{
						// Iterates over an array copy so entries can be removed from the map
						// during the loop.
						for(String router : taintedRouters.keySet().toArray(new String[0])){
							if(!Collector.processTaintedRecords.containsKey(router))
								//certain items got removed, remove them from here
								taintedRouters.remove(router);
						}
					}catch(Exception e){}
				}
				return;
			}else{
				if(Collector.processTaintedRecords.get(RouterIP)){
					try{
						for(String router : taintedRouters.keySet().toArray(new String[0])){
							if(!Collector.processTaintedRecords.containsKey(router))
								//certain items got removed, remove them from here
								taintedRouters.remove(router);
						}
					}catch(Exception e){}
				}
			}
		}catch(NullPointerException npe){
			//this property not found, skip the packet
			//remove tainted records information
			try{
				for(String router : taintedRouters.keySet().toArray(new String[0])){
					if(!Collector.processTaintedRecords.containsKey(router))
						//certain items got removed, remove them from here
						taintedRouters.remove(router);
				}
			}catch(Exception e){}
			Util.logToErrorFile("ERROR", "V5_Packet", "process_tainted_packets_for_"+RouterIP+" property missing from Netflow.properties, please configure the property to process the packet");
			return;
		}
		int offset = V5_Header_Size;
		V5_Flow flow;
		// Records start at offset 24 and step by 48; a bad record is logged and skipped without
		// stopping the rest.
		for (int i = 0; i < count; i++, offset += V5_Flow_Size) {
			try {
				flow = new V5_Flow(RouterIP, buf, offset);
				if(flow.srcaddr  !=null && flow.dstaddr != null)
					flow.save_raw4v9(fsm);
			} catch (DoneException e) {
				if(e.getMessage()!= null && !e.getMessage().equals(""))
					Util.logToErrorFile("ERROR", "V5_Packet", e.getMessage());
			}
		}
	}
}
