package eg.netflow.flow.collector;

import static eg.netflow.flow.collector.Harness.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class NetFlowCollectionTest {

	static Harness collector;

	@BeforeClass
	public static void start() throws Exception {
		collector = new Harness(exporter("127.0.0.11", "NETFLOW"), exporter("127.0.0.12", "NETFLOW"),
				"collector.component.no.such.host.invalid##NETFLOW=300").start();
	}

	@Test
	public void startsAndStoresAV5FlowAsCsv() throws Exception {
		assertTrue(collector.log().contains("NETFLOW COLLECTOR STARTED"));
		assertTrue(collector.log().contains("in 'collector.component.no.such.host.invalid##NETFLOW' entry"));
		assertFalse(canBind(collector.port));
		collector.send("127.0.0.1", v5(now(), v5Flow("10.0.0.1", "10.0.0.2", 1, 2, 10, 1000, 1234, 80)));
		List<String> rows = collector.await("127.0.0.1", "netflow", ".csv", "10.0.0.1");
		assertEquals("RouterIP,SrcAddress,DstAddress,Protocol,SrcPort,DstPort,Input,Output,InOctets,InPkts,OutOctets,OutPkts", rows.get(0));
		// The v5 flow: protocol 6, ports 1234 to 80, interfaces 1 to 2, 1000 octets and 10
		// packets.
		assertEquals("127.0.0.1,10.0.0.1,10.0.0.2,6,1234,80,1,2,1000,10,0,0", rows.get(1));
	}

	@Test
	public void decodesV9DataThroughItsTemplateOnly() throws Exception {
		// The values follow template 256: addresses, interfaces, protocol, ports, then packets
		// (type 2) and octets (type 1). So record1's 5 and 500 show as InOctets 500 and InPkts 5.
		Bytes record1 = new Bytes().ip("10.1.0.1").ip("10.1.0.2").n(2, 3).n(2, 4).n(1, 17).n(2, 53).n(2, 5353).n(4, 5).n(4, 500);
		Bytes record2 = new Bytes().ip("10.1.0.3").ip("10.1.0.4").n(2, 5).n(2, 6).n(1, 6).n(2, 22).n(2, 2222).n(4, 7).n(4, 700);
		Bytes unknown = new Bytes().ip("10.9.9.9").ip("10.9.9.8").n(2, 3).n(2, 4).n(1, 6).n(2, 1).n(2, 2).n(4, 1).n(4, 100);
		// an egress flow (direction 1) that counts in its initiator fields only
		Bytes egress = new Bytes().ip("10.1.0.5").ip("10.1.0.6").n(4, 0).n(4, 0).n(4, 900).n(4, 9).n(1, 1);
		collector.send("127.0.0.11", v9(set(300, unknown)));
		// Flowset id 0 carries both templates, 256 and 257, in one set.
		collector.send("127.0.0.11", v9(set(0, template(256, 8, 4, 12, 4, 10, 2, 14, 2, 4, 1, 7, 2, 11, 2, 2, 4, 1, 4)
				.add(template(257, 8, 4, 12, 4, 2, 4, 1, 4, 231, 4, 298, 4, 61, 1).get()))));
		collector.send("127.0.0.11", v9(set(256, new Bytes().add(record1.get()).add(record2.get())), set(257, egress)));
		List<String> rows = collector.await("127.0.0.11", "netflow", ".csv", "10.1.0.5");
		// The header, the two records of template 256 and the egress record: four rows.
		assertEquals(4, rows.size());
		assertEquals("127.0.0.11,10.1.0.1,10.1.0.2,17,53,5353,3,4,500,5,0,0", rows.get(1));
		assertEquals("127.0.0.11,10.1.0.3,10.1.0.4,6,22,2222,5,6,700,7,0,0", rows.get(2));
		// The egress record's 900 and 9 go to OutOctets and OutPkts. Fields its template lacks
		// (protocol, ports, interfaces) print as -1.
		assertEquals("127.0.0.11,10.1.0.5,10.1.0.6,-1,-1,-1,-1,-1,0,0,900,9", rows.get(3));
	}

	@Test
	public void mergesFlowsOfOneKeyIntoOneDatRecord() throws Exception {
		// the first flow opens the .dat file; the two after it share a key
		collector.send("127.0.0.12", v5(now(), v5Flow("10.2.0.1", "10.2.0.9", 1, 2, 1, 100, 1234, 80),
				v5Flow("10.2.0.1", "10.2.0.2", 1, 2, 3, 300, 1234, 80), v5Flow("10.2.0.1", "10.2.0.2", 1, 2, 4, 400, 1234, 80)));
		List<String> records = collector.await("127.0.0.12", "netflow", ".dat", "10.2.0.2");
		assertTrue(records.toString(), records.contains("127.0.0.12,10.2.0.1,10.2.0.2,6,1234,80,1,2,700,7,0,0"));
		assertTrue(records.contains("127.0.0.12,10.2.0.1,10.2.0.9,6,1234,80,1,2,100,1,0,0"));
		assertEquals(2, records.size());
	}
}
