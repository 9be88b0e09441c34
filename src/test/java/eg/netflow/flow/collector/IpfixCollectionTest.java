/*
 * Starts one collector managing three exporters, one each as NETFLOW, HDX_APPFLOW and WEB_APPFLOW.
 * Each test sends IPFIX packets built from templates and checks the CSV rows and .dat records
 * written for that exporter. The web test also checks the application-name mapping file that
 * option data produces, and that the process has not left that file open.
 */
package eg.netflow.flow.collector;

import static eg.netflow.flow.collector.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class IpfixCollectionTest {

	/**
	 * Adding this to an element id sets the enterprise bit, so Harness.template writes the
	 * enterprise id 5951 after the field.
	 */
	static final int ENTERPRISE = 32768;
	static Harness collector;

	@BeforeClass
	public static void start() throws Exception {
		collector = new Harness(exporter("127.0.0.21", "NETFLOW"), exporter("127.0.0.22", "HDX_APPFLOW"),
				exporter("127.0.0.23", "WEB_APPFLOW")).start();
	}

	@Test
	public void storesAnIpfixFlowAsANetFlowRecord() throws Exception {
		collector.send("127.0.0.21", ipfixFlow("10.3.0.1", "10.3.0.2", 3, 300));
		List<String> rows = collector.await("127.0.0.21", "netflow", ".csv", "10.3.0.1");
		// Row 0 is the header. ipfixFlow sets protocol 6, ports 1234 to 80, interfaces 1 to 2, 300
		// octets and 3 packets.
		assertEquals("127.0.0.21,10.3.0.1,10.3.0.2,6,1234,80,1,2,300,3,0,0", rows.get(1));
	}

	@Test
	public void storesEachHdxRecordOnce() throws Exception {
		// session GUID, connection id, application process id, application name
		Bytes template = template(257, 8, 4, 12, 4, 1, 4, 2, 4, ENTERPRISE + 200, 16, ENTERPRISE + 133, 4, ENTERPRISE + 245, 4,
				ENTERPRISE + 238, 65535);
		// The values follow the template's order: source, destination, 5000 octets, 50 packets, a
		// 16-byte GUID sent as two 8-byte halves, connection 7, process 4242, then the
		// length-prefixed name.
		Bytes record = new Bytes().ip("10.4.0.1").ip("10.4.0.2").n(4, 5000).n(4, 50).n(8, 0x0011223344556677L)
				.n(8, 0x8899aabbccddeeffL).n(4, 7).n(4, 4242).text("notepad");
		// session GUID, connection id, channel id 1 and its bytes
		Bytes channelTemplate = template(260, 8, 4, 12, 4, ENTERPRISE + 200, 16, ENTERPRISE + 133, 4, ENTERPRISE + 225, 4,
				ENTERPRISE + 226, 8);
		// The channel record carries channel id 3 with 100 bytes, which the row shows as
		// ",3,100,".
		Bytes channel = new Bytes().ip("10.4.0.1").ip("10.4.0.3").n(8, 0x0011223344556677L).n(8, 0x8899aabbccddeeffL).n(4, 7)
				.n(4, 3).n(8, 100);
		// Both templates go in one template set (id 2), ahead of their data sets in the same
		// packet.
		collector.send("127.0.0.22", ipfix(set(2, template.add(channelTemplate.get())), set(257, record), set(260, channel)));
		// The GUID bytes come out grouped 8-4-4-4-12, as Util.getGuidFromByteArray formats them.
		String expected = "127.0.0.22,10.4.0.1,10.4.0.2,5000,7,00112233-4455-6677-8899-aabbccddeeff,notepad,";
		collector.await("127.0.0.22", "hdxappflow", ".csv", expected);
		List<String> rows = collector.await("127.0.0.22", "hdxappflow", ".csv", ",channelUpdate,");
		rows.removeIf(row -> row.startsWith("RouterIP,"));
		Collections.sort(rows);
		// The row ends with its template type, then the exporter address, 1 and the template id
		// 257.
		assertTrue(rows.get(0), rows.get(0).startsWith(expected) && rows.get(0).endsWith(",AppLaunch,127.0.0.22_1_257"));
		assertTrue(rows.get(1), rows.get(1).contains(",3,100,0,0,0,0,0,0,0,0,"));
		collector.await("127.0.0.22", "hdxappflow", ".dat", expected);
		List<String> records = collector.await("127.0.0.22", "hdxappflow", ".dat", ",channelUpdate,");
		Collections.sort(records);
		// The sorted .dat records equal the header-less CSV rows, so each HDX record is stored
		// once in each kind of file.
		assertEquals(rows, records);
	}

	@Test
	public void storesAWebRecordWithItsApplicationName() throws Exception {
		// option template: incarnation, application id, application name; one scope field
		Bytes optionTemplate = new Bytes().n(2, 259).n(2, 3).n(2, 1).n(2, ENTERPRISE + 150).n(2, 4).n(4, 5951)
				.n(2, ENTERPRISE + 151).n(2, 4).n(4, 5951).n(2, ENTERPRISE + 152).n(2, 65535).n(4, 5951);
		// The option template has three fields, one of them a scope field. The data maps
		// incarnation 1, application id 42 to "intranet".
		collector.send("127.0.0.23", ipfix(set(3, optionTemplate), set(259, new Bytes().n(4, 1).n(4, 42).text("intranet"))));
		String mapping = "NetFlow/config/optionTemplates/127.0.0.23.properties";
		// The collector writes the mapping to a properties file named after the exporter, under
		// config/optionTemplates.
		waitFor("the application name mapping", () -> collector.read(mapping).contains("42=intranet"));
		// a new incarnation, read against the mapping file that is there now
		collector.send("127.0.0.23", ipfix(set(259, new Bytes().n(4, 2).n(4, 43).text("extranet"))));

		// transaction id, application id, request method, request URL
		Bytes template = template(258, 8, 4, 12, 4, 1, 4, 2, 4, ENTERPRISE + 129, 4, ENTERPRISE + 151, 4, ENTERPRISE + 141, 65535,
				ENTERPRISE + 130, 65535);
		// The record holds transaction 77, application id 42, method GET and URL /index.html.
		Bytes record = new Bytes().ip("10.5.0.1").ip("10.5.0.2").n(4, 800).n(4, 8).n(4, 77).n(4, 42).text("GET").text("/index.html");
		collector.send("127.0.0.23", ipfix(set(2, template), set(258, record)));
		// the one dequeuer has handled the options by the time the record opens its CSV file
		waitFor("the web record", () -> Arrays.toString(collector.dir("127.0.0.23", "webappflow", "actual_csv").list()).contains(".tmp"));
		// By the time the web record's file is open, the second options set has been applied too.
		assertTrue(collector.read(mapping).contains("43=extranet"));
		// The mapping file must not be among the files this process holds open.
		assertFalse(openFiles().contains(new File(collector.home, mapping).toPath().toRealPath()));
		String expected = "127.0.0.23,10.5.0.1,10.5.0.2,800,";
		List<String> rows = collector.await("127.0.0.23", "webappflow", ".csv", expected);
		// Application id 42 resolves to "intranet", and the record is labelled C2N.
		assertTrue(rows.get(1), rows.get(1).matches(".*,77,GET,/index.html,.*,intranet,.*,C2N,127.0.0.23_1_258"));
		assertEquals(rows.subList(1, 2), collector.await("127.0.0.23", "webappflow", ".dat", expected));
	}

	/**
	 * The files that this process has open.
	 */
	static List<Path> openFiles() throws IOException {
		List<Path> files = new ArrayList<Path>();
		// Each entry of /proc/self/fd is a symbolic link to a file the process has open, so this
		// works only on Linux.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds)
				try {
					files.add(Files.readSymbolicLink(fd));
				}
				catch (IOException e) {
					// closed since the listing
				}
		}
		return files;
	}
}
