package eg.netflow.flow.collector;

import static eg.netflow.flow.collector.Harness.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Per-exporter filters, sampling, old packets and the packets that are dropped before parsing.
 */
public class PacketRulesTest {

	static Harness collector;

	@BeforeClass
	public static void start() throws Exception {
		collector = new Harness(exporter("127.0.0.31", "NETFLOW"), "ip.source.excludes_for_127.0.0.31=10.6.0.66",
				"ip.dst.includes_for_127.0.0.31=10.6.1.1,10.6.1.2", "interface_excludes_for_127.0.0.31=7",
				"interface_includes_for_127.0.0.31=1,2", exporter("127.0.0.32", "NETFLOW"), exporter("127.0.0.33", "NETFLOW"),
				exporter("127.0.0.34", "NETFLOW"), "process_tainted_packets_for_127.0.0.34=true");
		// The sampling file is written after the constructor empties it and before start, so the
		// rate 100 is in place at startup.
		collector.write("NetFlow/config/serverSampling.properties", "127.0.0.32=100\n");
		collector.start();
	}

	@Test
	public void storesOnlyTheFlowsThatPassTheExportersFilters() throws Exception {
		collector.send("127.0.0.31", v5(now(), v5Flow("10.6.0.1", "10.6.1.1", 1, 3, 1, 11, 1, 1), // kept: input included
				v5Flow("10.6.0.66", "10.6.1.1", 1, 2, 1, 12, 1, 1), // source excluded
				v5Flow("10.6.0.1", "10.6.1.9", 1, 2, 1, 13, 1, 1), // destination not included
				v5Flow("10.6.0.1", "10.6.1.2", 7, 2, 1, 14, 1, 1), // input interface excluded
				v5Flow("10.6.0.1", "10.6.1.2", 3, 7, 1, 15, 1, 1), // output interface excluded
				v5Flow("10.6.0.1", "10.6.1.2", 3, 4, 1, 16, 1, 1), // neither interface included
				v5Flow("10.6.0.1", "10.6.1.2", 3, 2, 1, 17, 1, 1))); // kept: output included
		List<String> rows = collector.await("127.0.0.31", "netflow", ".csv", "10.6.0.1");
		// Only the flows with input 1 or output 2 are kept. Flows with interface 7 on either side,
		// an excluded source or a destination not listed are dropped.
		assertEquals(Arrays.asList("127.0.0.31,10.6.0.1,10.6.1.1,6,1,1,1,3,11,1,0,0", "127.0.0.31,10.6.0.1,10.6.1.2,6,1,1,3,2,17,1,0,0"),
				rows.subList(1, rows.size()));
	}

	@Test
	public void multipliesTheCountsOfASampledExporterByItsRate() throws Exception {
		collector.send("127.0.0.32", v5(now(), v5Flow("10.7.0.1", "10.7.0.2", 1, 2, 10, 1000, 1234, 80)));
		collector.send("127.0.0.32", v9(set(0, template(256, 8, 4, 12, 4, 2, 4, 1, 4)),
				set(256, new Bytes().ip("10.7.0.3").ip("10.7.0.4").n(4, 2).n(4, 200))));
		collector.send("127.0.0.32", ipfixFlow("10.7.0.5", "10.7.0.6", 3, 300));
		List<String> rows = collector.await("127.0.0.32", "netflow", ".csv", "10.7.0.5");
		// Each count is multiplied by 100. The v9 template has only packets and octets, so its row
		// shows 200 * 100 = 20000 octets, 2 * 100 = 200 packets and -1 for the other fields.
		assertEquals(Arrays.asList("127.0.0.32,10.7.0.1,10.7.0.2,6,1234,80,1,2,100000,1000,0,0",
				"127.0.0.32,10.7.0.3,10.7.0.4,-1,-1,-1,-1,-1,20000,200,0,0", "127.0.0.32,10.7.0.5,10.7.0.6,6,1234,80,1,2,30000,300,0,0"),
				rows.subList(1, rows.size()));
	}

	@Test
	public void dropsOldPacketsUnlessTheExporterTakesThem() throws Exception {
		long twentyMinutesAgo = now() - 20 * 60;
		collector.send("127.0.0.33", v5(twentyMinutesAgo, v5Flow("10.8.0.1", "10.8.0.2", 1, 2, 1, 100, 1, 1)));
		collector.send("127.0.0.34", v5(twentyMinutesAgo, v5Flow("10.8.0.1", "10.8.0.2", 1, 2, 1, 100, 1, 1)));
		collector.await("127.0.0.34", "netflow", ".csv", "127.0.0.34,10.8.0.1,10.8.0.2");
		assertTrue(collector.log().contains("The data from 127.0.0.33 is either tainted"));
		// A dropped packet does not even create the exporter's data folder.
		assertFalse(collector.dir("127.0.0.33", "netflow", "actual_csv").exists());
	}

	@Test
	public void dropsPacketsOfUnmanagedExportersDisabledVersionsAndBrokenLengths() throws Exception {
		byte[] packet = v5(now(), v5Flow("10.9.0.1", "10.9.0.2", 1, 2, 1, 100, 1, 1));
		// A one-byte packet is logged as "Too short packet".
		collector.send("127.0.0.1", new byte[] { 5 });
		collector.send("127.0.0.2", packet);
		collector.send("127.0.0.2", packet);
		// A v5 header of 24 bytes plus one 48-byte flow needs 72 bytes, so 60 bytes gives
		// "Corrupted packet 60/1/72".
		collector.send("127.0.0.1", Arrays.copyOf(packet, 60));
		// A v9 flowset and an IPFIX set, each declaring length 0, are both logged as invalid.
		collector.send("127.0.0.1", v9(new Bytes().n(2, 256).n(2, 0).get()));
		collector.send("127.0.0.1", ipfix(new Bytes().n(2, 256).n(2, 0).get()));
		// This changes the low byte of the version field, making the version 7.
		packet[1] = 7;
		collector.send("127.0.0.1", packet);
		waitFor("the disabled version", () -> collector.log().contains("Version 7 disabled!! from 127.0.0.1"));
		String log = collector.log();
		assertEquals(1, log.split("The /127.0.0.2 component is not managed yet").length - 1);
		assertTrue(log.contains("Too short packet"));
		assertTrue(log.contains("Corrupted packet 60/1/72"));
		assertTrue(log.contains("there is a flowset len=0, packet invalid"));
		assertTrue(log.contains("There is a flowset len=0 ,packet invalid"));
		assertFalse(new java.io.File(collector.home, "NetFlow/data/127.0.0.2").exists());
	}
}
