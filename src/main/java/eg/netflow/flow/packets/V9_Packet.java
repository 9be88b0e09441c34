/*
 * Decodes one NetFlow v9 export packet: it walks the flowsets, hands template flowsets to
 * TemplateManager, and turns data records into V5_Flow objects that are saved through the storage
 * manager. Before parsing, it records the router's uptime with Variation. It also applies the same
 * processTaintedRecords age filter as the v5 decoder, with its own static taintedRouters map.
 * Templates must arrive, either earlier or in the same packet ahead of the data, before the data
 * records that use them can be decoded.
 */
package eg.netflow.flow.packets;

import eg.netflow.flow.collector.Collector;
import eg.netflow.flow.collector.FlowStorageManager;
import eg.netflow.flow.packets.v9.Template;
import eg.netflow.flow.packets.v9.TemplateManager;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Params;
import eg.netflow.utils.Util;
import eg.netflow.utils.Variation;

import java.util.HashMap;

public class V9_Packet {
	long count;
	String routerIP;
	long SysUptime, unix_secs, pktExportTime;
	static public final int V9_Header_Size = 20;
	/**
	 * Kept separately from the V5 map, so warnings for each version are throttled on their own.
	 */
	static HashMap<String, Long> taintedRouters = new HashMap<String, Long>();

	public V9_Packet(String RouterIP, byte buf[], int bufLength,
			FlowStorageManager fsm) throws DoneException {
		if (bufLength < V9_Header_Size)
			throw new DoneException("Incomplete  V9 header ");
		this.routerIP = RouterIP;
		// Limits the flowsets walked below, since flowSeqNum rises once per flowset.
		count = Util.to_number(buf, 2, 2);
		SysUptime = Util.to_number(buf, 4, 4);
		// Records the router's uptime before any filtering, so even packets dropped below update
		// it.
		Variation.getInstance().setVary(Util.convertIPS2Long(RouterIP), SysUptime);
		unix_secs = Util.to_number(buf, 8, 4);
		// The v9 header gives only whole seconds here, so the export time has a resolution of one
		// second.
		pktExportTime = unix_secs * 1000;
		try{
			long now = System.currentTimeMillis();
			// A missing router entry causes a NullPointerException when it is unboxed; the packet
			// is then dropped after the missing-property log line.
			if(!Collector.processTaintedRecords.get(RouterIP) && (now-pktExportTime > 10*60*1000) ){
				//not to process taintied records and pkt time is older than 10 min slot. 
				try{
					if((System.currentTimeMillis() - taintedRouters.get(RouterIP)) > 1*60*60*1000){
						Util.logToErrorFile("ERROR", "V9_Packet", "The data from "+RouterIP+" is either tainted or NetFlow agent time is not in sync with the exporter");
						taintedRouters.put(RouterIP, System.currentTimeMillis());
					}
				}catch(NullPointerException npe){
					taintedRouters.put(RouterIP, System.currentTimeMillis());
					Util.logToErrorFile("ERROR", "V9_Packet", "The data from "+RouterIP+" is either tainted or NetFlow agent time is not in sync with the exporter");
					try{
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
			Util.logToErrorFile("ERROR", "V9_Packet", "process_tainted_packets_for_"+RouterIP+" property missing from Netflow.properties, please configure the property to process the packet");
			return;
		}

		int type, fieldCount;
		long len;
		int offset = V9_Header_Size;
		int flowSeqNum = 0;

		// Each flowset starts with a 2-byte id and a 2-byte length, and the length covers those 4
		// bytes.
		while (flowSeqNum < count && offset < bufLength) {
			type = (int)Util.to_number(buf, offset, 2);

			len = Util.to_number(buf, offset + 2, 2);

			if (len == 0) {
				throw new DoneException("there is a flowset len=0, packet invalid");
			}

			// An invalid length throws, which abandons the rest of the packet, including flowsets
			// already counted.
			if (len < 4 || offset + len > bufLength) {
				throw new DoneException("there is a flowset len=" + len + " beyond packet length " + bufLength + ", packet invalid");
			}

			// Id 0 marks a template flowset; each record inside it is a template id and a field
			// count, followed by 4 bytes per field.
			if (type == 0) {
				int tmpOffset = offset + 4;
				while (tmpOffset + 4 <= offset + len) {
					type = (int)Util.to_number(buf, tmpOffset, 2);
					fieldCount = (int)Util.to_number(buf, tmpOffset + 2, 2);
					// A record with 3 fields takes 4 + 3*4 = 16 bytes; a record that would run
					// past the flowset ends the scan.
					if (tmpOffset + 4 + (long)fieldCount * 4 > offset + len) {
						break;
					}
					// An existing template is replaced only when v9TemplateOverwrite is set; parse
					// failures are swallowed.
					if ((TemplateManager.getTemplateManager().getTemplate(routerIP,type) == null) || Params.v9TemplateOverwrite) {
						try{
							TemplateManager.getTemplateManager().acceptTemplate(routerIP, buf, tmpOffset);
						}catch(Exception e){
							if(Params.DEBUG)
								e.printStackTrace();
						}
					}
					tmpOffset += 4 + fieldCount * 4;
				}
			} else if (type > 255) {
				Template template = TemplateManager.getTemplateManager().getTemplate(routerIP, type);
				V5_Flow flow;
				if (template != null) {
					// The value from getTypeOffset(-1) is used as the stride between data records;
					// if it is zero or less, the flowset is skipped.
					int clen = template.getTypeOffset(-1);

					// With len 104 and stride 50, records are read at offset+4 and offset+54; the
					// next one would end at 154, past 104, so any shorter tail is ignored.
					if (clen > 0)
					for (int tmpOffset = offset + 4; (tmpOffset - offset + clen) <= len; tmpOffset += clen) {
						try {
							flow = new V5_Flow(RouterIP, buf, tmpOffset, template);
							// Records with empty or blank addresses are not saved.
							if(flow.srcaddr  !=null && flow.dstaddr != null && flow.srcaddr.trim().length()>0 && flow.dstaddr.trim().length()>0)
								flow.save_raw4v9(fsm);
						} catch (DoneException e) {
							if(Params.DEBUG)
								e.printStackTrace();
						}
					}
				}
			}
			// Flowsets with ids 1 to 255, and data flowsets with no known template, are passed
			// over by only advancing the offset.
			flowSeqNum++;
			offset += len;
		}
	} // constructor

}// packet
