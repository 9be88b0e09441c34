/*
 * Decodes one flow record from a byte buffer, either at offsets given by a v9 Template or in the
 * fixed v5 layout, and applies the address and interface filters from Params. A record that fails
 * a filter, has a 0. address (template path) or has no packets and octets is rejected by throwing
 * DoneException, mostly with an empty message. Static maps shared by all instances keep per-router
 * counters and remember which configuration conflicts were already logged. An accepted record is
 * turned into a NetFlowRecord by save_raw4v9 and handed to the FlowStorageManager.
 */
package eg.netflow.flow.packets;

import com.eg.EgInstallInfo;

import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.flow.analyzer.NetFlowRecord;
import eg.netflow.flow.collector.Collector;
import eg.netflow.flow.collector.FlowStorageManager;
import eg.netflow.flow.packets.v9.FieldDefinition;
import eg.netflow.flow.packets.v9.Template;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Params;
import eg.netflow.utils.Util;

import java.util.HashMap;
import java.util.HashSet;

/**
 *Format of v5 flow record (i.e. 'raw' flow)
 */

public class V5_Flow {

	String srcaddr = "";
	String dstaddr = "";
	/**
	 * Interface ids stay -1 when the template lacks them, and are cast to int -1 for the interface
	 * filters.
	 */
	long input = -1;
	long output = -1;
	long dPkts = 0;
	long dOctets = 0;
	long inOctets = 0;
	long outOctets = 0;
	long inPkts = 0;
	long outPkts = 0;
	long srcport = -1;
	long dstport = -1;
	/**
	 * Held as a signed byte, so protocol numbers above 127 appear negative here.
	 */
	byte prot = -1;
	String RouterIP = "";
	long src_addr = 0;
	long dst_addr = 0;
	/**
	 * 0 is treated as ingress and 1 as egress; the template constructor drops anything above 1.
	 */
	int flowDirection = 0;
	String eGAgentInstallDir = EgInstallInfo.getInstallDir();
	String debugfilepath = eGAgentInstallDir+"/NetFlow/logs/csvfiles/";
	/**
	 * Source addresses whose include/exclude conflict has been logged, so each is reported once
	 * per process; DesIncExclogger does the same for destinations.
	 */
	public static HashSet<String> SrcIncExclogger = new HashSet<String>();
	public static HashSet<String> DesIncExclogger = new HashSet<String>();
	/**
	 * Per router, a two-slot count: [0] source and [1] destination addresses that begin with 0.,
	 * counted before such records are dropped.
	 */
	public static HashMap<String,long[]>Addrlogger = new HashMap<String, long[]>();
	/**
	 * Interface ids whose conflict message has been logged; keyed by id alone, so one entry covers
	 * every router.
	 */
	public  static HashSet<Long> Interfacelogger = new HashSet<Long>();
	/**
	 * Per router and input interface, a one-element count of records accepted by the template
	 * constructor.
	 */
	public static HashMap<String,HashMap<Long,long[]>> InterfaceFlows = new HashMap<String, HashMap<Long,long[]>>();

	/**
	 * Decodes the record at offset i using the template's per-field offsets and lengths. A field
	 * is read only when the template reports an offset of 0 or more and a positive length;
	 * otherwise its default stays. Every rejection throws DoneException, which the caller must
	 * treat as skipping this record.
	 */
	public V5_Flow(String routerIP, byte[] bytes, int i, Template template) throws DoneException {
		int temp_pos = 0;
		int temp_len = 0;
		RouterIP = routerIP;

		if (bytes.length <  template.getTypeOffset(-1)){
			throw new DoneException("Corrupted template"+template.getTemplateId());
		}
		// Count addresses starting with "0." per router
		temp_pos = template.getTypeOffset(FieldDefinition.IPV4_SRC_ADDR);
		temp_len = template.getTypeLen(FieldDefinition.IPV4_SRC_ADDR);
		if (temp_pos >= 0 && temp_len > 0) {
			src_addr = Util.to_number(bytes, i + temp_pos, temp_len);
			srcaddr = Util.str_addr(src_addr);
			// Counting happens before the drop further down, so rejected records are still
			// tallied.
			if(srcaddr.startsWith("0.")){
				long [] logger = Addrlogger.get(routerIP);
                if (logger != null && logger.length == 2) {
                    logger[0] = logger[0] + 1;
                } else {
                    long[] logArray = new long[2];
                    logArray[0] = 1;
                    logArray[1] = 0;
                    Addrlogger.put(routerIP, logArray);
                }
            }
		}
		temp_pos = template.getTypeOffset(FieldDefinition.IPV4_DST_ADDR);
		temp_len = template.getTypeLen(FieldDefinition.IPV4_DST_ADDR);
		if (temp_pos >= 0 && temp_len > 0) {
			dst_addr = Util.to_number(bytes, i + temp_pos, temp_len);
			dstaddr = Util.str_addr(dst_addr);
			if(dstaddr.startsWith("0.")){
				long [] logger = Addrlogger.get(routerIP);
                if (logger != null && logger.length == 2) {
                    logger[1] = logger[1] + 1;
                } else {
                    long[] logArray = new long[2];
                    logArray[0] = 0;
                    logArray[1] = 1;
                    Addrlogger.put(routerIP, logArray);
                }
            }
		}
        // A 0. address in either direction drops the record, after both addresses have been
        // counted.
        if (dstaddr.startsWith("0.") || srcaddr.startsWith("0.")) {
            throw new DoneException("");
        }

		// An address that is both excluded and included is logged once and dropped when a source
		// include list exists; with no list it falls through to the checks below.
		if (Params.isExcludes(srcaddr, "Source_Exclude", routerIP) && Params.isIncludes(srcaddr, "Source_Include", routerIP)) {
			if (Params.ipSrcIncludes != null) {
				if (!SrcIncExclogger.contains(srcaddr)) {
					Util.logToErrorFile("INFO", "V5_Flow", "Configuration Error!! Excluding and Including same source Ip " + srcaddr + " for the Host Ip-" + routerIP);
					SrcIncExclogger.add(srcaddr);
				}
				throw new DoneException("");
			}
		}
		// Same rule for destination addresses, gated on a destination include list.
		if (Params.isExcludes(dstaddr, "Destination_Exclude", routerIP) && Params.isIncludes(dstaddr, "Destination_Include", routerIP)) {
				if (Params.ipDstIncludes != null) {
					if (!DesIncExclogger.contains(dstaddr)) {
						Util.logToErrorFile("INFO", "V5_Flow", "Configuration Error!! Excluding and Including same Destination Ip " + dstaddr + " for the Host Ip-" + routerIP);
						DesIncExclogger.add(dstaddr);
					}
					throw new DoneException("");
				}
		}
			//Source Exclusion logic check.
			if (Params.isExcludes(srcaddr, "Source_Exclude", routerIP)) {
				throw new DoneException("");
			}

			//Source Inclusion logic check
			if (!Params.isIncludes(srcaddr, "Source_Include", routerIP)) {
				throw new DoneException("");
			}

			//Destination Exclusion logic check
			if (Params.isExcludes(dstaddr, "Destination_Exclude", routerIP)) {
				throw new DoneException("");
			}

			//Destination Inclusion logic check
			if (!Params.isIncludes(dstaddr, "Destination_Include", routerIP)) {
				throw new DoneException("");
			}

			//Input interface: same interface excluded and included
			temp_pos = template.getTypeOffset(FieldDefinition.INPUT_SNMP);
			temp_len = template.getTypeLen(FieldDefinition.INPUT_SNMP);
			if (temp_pos >= 0 && temp_len > 0) {
				input = Util.to_number(bytes, i + temp_pos, temp_len);
			}
			// Unlike the address case, an interface conflict drops the record whether or not the
			// router has an include map; only the log message depends on it.
			if (Params.isInterfaceExclude((int) input, routerIP) && Params.isInterfaceInclude((int) input, routerIP)) {
				if (Params.includeInterfaceMap.get(routerIP) != null) {
					if (!Interfacelogger.contains(input)) {
						Util.logToErrorFile("INFO", "V5_Flow", "Configuration Error!! Excluding and Including same Interface Id " + input + " for the Host Ip-" + routerIP);
						Interfacelogger.add(input);
					}
				}
				throw new DoneException("");
			}

			//Output interface exclusion and inclusion
			temp_pos = template.getTypeOffset(FieldDefinition.OUTPUT_SNMP);
			temp_len = template.getTypeLen(FieldDefinition.OUTPUT_SNMP);
			if (temp_pos >= 0 && temp_len > 0) {
				output = Util.to_number(bytes, i + temp_pos, temp_len);
			}

			// An excluded input or output interface drops the record; output is read just above so
			// both can be tested.
			if (Params.isInterfaceExclude((int) input, routerIP) || Params.isInterfaceExclude((int) output, routerIP)) {
				throw new DoneException("");
			}
			if (Params.isInterfaceInclude((int) input, routerIP) && Params.isInterfaceInclude((int) output, routerIP)) {
				throw new DoneException("");
			}

			temp_pos = template.getTypeOffset(FieldDefinition.InPKTS_32);
			temp_len = template.getTypeLen(FieldDefinition.InPKTS_32);
			if (temp_pos >= 0 && temp_len > 0) {
				// Counts are scaled by the template's sampling rate: 10 packets at rate 100 become
				// 1000.
				dPkts = (Util.to_number(bytes, i + temp_pos, temp_len) * template.getSamplingRate());
			}

			temp_pos = template.getTypeOffset(FieldDefinition.InBYTES_32);
			temp_len = template.getTypeLen(FieldDefinition.InBYTES_32);
			if (temp_pos >= 0 && temp_len > 0) {
				dOctets = (Util.to_number(bytes, i + temp_pos, temp_len) * template.getSamplingRate());
			}

			temp_pos = template.getTypeOffset(FieldDefinition.L4_SRC_PORT);
			temp_len = template.getTypeLen(FieldDefinition.L4_SRC_PORT);
			if (temp_pos >= 0 && temp_len > 0) {
				srcport = Util.to_number(bytes, i + temp_pos, temp_len);
			}

			temp_pos = template.getTypeOffset(FieldDefinition.L4_DST_PORT);
			temp_len = template.getTypeLen(FieldDefinition.L4_DST_PORT);
			if (temp_pos >= 0 && temp_len > 0) {
				dstport = Util.to_number(bytes, i + temp_pos, temp_len);
			}

			temp_pos = template.getTypeOffset(FieldDefinition.PROT);
			temp_len = template.getTypeLen(FieldDefinition.PROT);
			if (temp_pos >= 0 && temp_len > 0) {
				// Protocol and direction each take one byte at the field offset, whatever length
				// the template gives.
				prot = bytes[i + temp_pos];
			}

			temp_pos = template.getTypeOffset(FieldDefinition.DIRECTION);
			temp_len = template.getTypeLen(FieldDefinition.DIRECTION);
			if (temp_pos >= 0 && temp_len > 0) {
				flowDirection = bytes[i + temp_pos];
			}

			temp_pos = template.getTypeOffset(FieldDefinition.INITIATOR_PKTS);
			temp_len = template.getTypeLen(FieldDefinition.INITIATOR_PKTS);
			if (temp_pos >= 0 && temp_len > 0) {
				// Initiator counters fill the out side and responder counters the in side, all
				// scaled by the sampling rate.
				outPkts = (Util.to_number(bytes, i + temp_pos, temp_len) * template.getSamplingRate());
			}

			temp_pos = template.getTypeOffset(FieldDefinition.RESPONDER_PKTS);
			temp_len = template.getTypeLen(FieldDefinition.RESPONDER_PKTS);
			if (temp_pos >= 0 && temp_len > 0) {
				inPkts = (Util.to_number(bytes, i + temp_pos, temp_len) * template.getSamplingRate());
			}

			temp_pos = template.getTypeOffset(FieldDefinition.INITIATOR_OCTETS);
			temp_len = template.getTypeLen(FieldDefinition.INITIATOR_OCTETS);
			if (temp_pos >= 0 && temp_len > 0) {
				outOctets = (Util.to_number(bytes, i + temp_pos, temp_len) * template.getSamplingRate());
			}

			temp_pos = template.getTypeOffset(FieldDefinition.RESPONDER_OCTETS);
			temp_len = template.getTypeLen(FieldDefinition.RESPONDER_OCTETS);
			if (temp_pos >= 0 && temp_len > 0) {
				inOctets = (Util.to_number(bytes, i + temp_pos, temp_len) * template.getSamplingRate());
			}

			// DIRECTION is 0 for ingress and 1 for egress; a larger value drops the record.
			if (flowDirection > 1) {
				throw new DoneException("");
			}
		// When the plain counters are zero, the directional ones for this record's direction are
		// used: with direction 1, dPkts 0, dOctets 0, outPkts 4 and outOctets 5000, the record
		// gets 4 packets and 5000 octets. A record still at zero is dropped.
		if((dPkts+dOctets)<=0) {
			if (flowDirection == 1) {
				dOctets = (outOctets > 0) ? outOctets : dOctets;
				dPkts = (outPkts > 0) ? outPkts: dPkts;
			} else {
				dOctets = (inOctets > 0 ) ? inOctets : dOctets;
				dPkts = (inPkts > 0) ? inPkts : dPkts;
			}
			if((dPkts+dOctets)<=0) {
				throw new DoneException("Packets size is less or equal to 0");
			}
		}
		// Reached only by records that passed every filter; increments the count for this router
		// and input interface, creating the inner map or counter on first use.
		HashMap <Long,long[]> routerFlows = InterfaceFlows.get(routerIP);
		if(routerFlows!= null){
			long [] logger = routerFlows.get(input);
			if(logger != null && logger.length == 1){
				logger[0] = logger[0]+1;
			} else {
                long logArray[] = new long[1];
                logArray[0] = 1;
                routerFlows.put(input, logArray);
                InterfaceFlows.put(routerIP, routerFlows);
			}
		}else {
            HashMap<Long, long[]> newRouterFlows = new HashMap<Long, long[]>();
            long logArray[] = new long[1];
            logArray[0] = 1;
            newRouterFlows.put(input, logArray);
            InterfaceFlows.put(routerIP, newRouterFlows);

        }
	}

	/**
	 * Decodes a record in the fixed v5 layout: addresses at offsets 0 and 4, interfaces at 12 and
	 * 14, packets and octets at 16 and 20, ports at 32 and 34, protocol at 38, so at least 39
	 * bytes must follow i. Interface filters run before address filters here, and there is no 0.
	 * address or direction check.
	 */
	public V5_Flow(String routerIP, byte[] bytes, int i) throws DoneException {
		RouterIP = routerIP;

		srcaddr = Util.str_addr(src_addr = Util.to_number(bytes, i + 0, 4));
		dstaddr = Util.str_addr(dst_addr = Util.to_number(bytes, i + 4, 4));
		input = Util.to_number(bytes, i + 12, 2);
		output = Util.to_number(bytes, i + 14, 2);
		dPkts = Util.to_number(bytes, i + 16, 4);
		dOctets = Util.to_number(bytes, i + 20, 4);
		srcport = Util.to_number(bytes, i + 32, 2);
		dstport = Util.to_number(bytes, i + 34, 2);
		prot = bytes[i + 38];

		// Same interface conflict rule as the template path: logged once when an include map
		// exists, dropped in every case.
		if((Params.isInterfaceExclude((int) input, routerIP) && Params.isInterfaceInclude((int) input, routerIP))){
			if(Params.includeInterfaceMap.get(routerIP) != null){
				if(!Interfacelogger.contains(input)){
					Util.logToErrorFile("INFO", "V5_Flow", "Configuration Error!! Excluding and Including same Interface Id " + input + " for the Host Ip-" + routerIP);
					Interfacelogger.add(input);
				}
			}
			throw new DoneException("");
		}

		if(Params.isInterfaceExclude((int) input, routerIP) || Params.isInterfaceExclude((int) output, routerIP)) {
			throw new DoneException("");
		}

		if((Params.isInterfaceInclude((int) input, routerIP) && Params.isInterfaceInclude((int) output, routerIP))) {
			throw new DoneException("");
		}

		if((Params.isExcludes(srcaddr, "Source_Exclude", routerIP) && Params.isIncludes(srcaddr, "Source_Include", routerIP))){
			if(Params.ipSrcIncludes != null){
				if(!SrcIncExclogger.contains(srcaddr)){
					Util.logToErrorFile("INFO", "V5_Flow", "Configuration Error!! Excluding and Including same source Ip " + srcaddr + " for the Host Ip-" + routerIP);
					SrcIncExclogger.add(srcaddr);
				}
				throw new DoneException("");
			}
		}

		if((Params.isExcludes(dstaddr, "Destination_Exclude", routerIP) && Params.isIncludes(dstaddr, "Destination_Include", routerIP))){
			if(Params.ipDstIncludes != null){
				if(!DesIncExclogger.contains(dstaddr)){
					Util.logToErrorFile("INFO", "V5_Flow", "Configuration Error!! Excluding and Including same Destination Ip " + dstaddr + " for the Host Ip-" + routerIP);
					DesIncExclogger.add(dstaddr);
				}
				throw new DoneException("");
			}
		}

		// Both excludes are checked before either include, an order that differs from the template
		// constructor; since any failed check drops the record, a single record ends the same way.
		if(Params.isExcludes(srcaddr, "Source_Exclude", routerIP)) {
			throw new DoneException("");
		}
		if(Params.isExcludes(dstaddr, "Destination_Exclude", routerIP)) {
			throw new DoneException("");
		}

		if(!Params.isIncludes(srcaddr, "Source_Include", routerIP)) {
			throw new DoneException("");
		}
		if(!Params.isIncludes(dstaddr, "Destination_Include", routerIP)) {
			throw new DoneException("");
		}

		// The zero check uses raw counts; scaling follows with the collector's per-router rate
		// rather than a template's, e.g. 3 packets at rate 10 become 30.
		if((dPkts+dOctets)<=0) {
			throw new DoneException("Packets size is less or equal to 0");
		}
		dPkts = dPkts * Collector.getSamplingrate(routerIP);
		dOctets = dOctets * Collector.getSamplingrate(routerIP);
		
	}

	/**
	 * Acts only for routers Params marks as NetFlow components; others produce nothing. Direction
	 * 1 fills the out counters, anything else the in counters. The record is queued first and then
	 * written to CSV; any exception is swallowed, so a failure in the queue step skips the CSV
	 * write and nothing reaches the caller.
	 */
	public void save_raw4v9(FlowStorageManager fm) {
		 FlowRecord record;

        try {
            if (Params.isNetflowComponent(RouterIP)) {
                record = new NetFlowRecord();
                record.setRouterIP(RouterIP);
                record.setSrcAddress(srcaddr);
                record.setDstAddress(dstaddr);
                record.setProtocol(prot);
                record.setSrcPort((int) srcport);
                record.setDstPort((int) dstport);
                record.setInput((int) input);		
                record.setOutput((int) output);
                if(flowDirection==1){
					record.setOutOctets(dOctets);
					record.setOutPkts(dPkts);
				}else{
                    record.setInOctets(dOctets);
                    record.setInPkts(dPkts);
                }
                fm.submitToTaskQ(RouterIP, ComponentType.NETFLOW, record);
                fm.saveActualCsv(RouterIP,ComponentType.NETFLOW,record);

            }

        } catch (Exception e) {
        }

	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and Object-typed calls do not
	 * use it; it compares the nine decoded values, not router, direction or the split counters,
	 * and a null argument throws NullPointerException.
	 */
	public boolean equals(V5_Flow bt) {
		return (dOctets == bt.dOctets && dPkts == bt.dPkts
				&& dst_addr == bt.dst_addr && dstport == bt.dstport
				&& input == bt.input && output == bt.output && prot == bt.prot
				&& src_addr == bt.src_addr && srcport == bt.srcport);
	}
}
