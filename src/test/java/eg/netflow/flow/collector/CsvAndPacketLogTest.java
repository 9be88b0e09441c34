/*
 * Runs the whole collector through Harness, keeping one finished CSV file and logging at most two
 * packets. Harness limits each CSV file to one flow, so every flow sent causes a rotation. The
 * tests cover trimming old files, rotation continuing after a failed rename, and the raw packet
 * log.
 */
package eg.netflow.flow.collector;

import static eg.netflow.flow.collector.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class CsvAndPacketLogTest {

	static Harness collector;

	@BeforeClass
	public static void start() throws Exception {
		collector = new Harness("csv_file_retention_count=1", "max_packets_write_count_in_log=2", exporter("127.0.0.41", "NETFLOW")).start();
	}

	@Test
	public void rotatesCsvFilesAndKeepsTheRetentionCount() throws Exception {
		File dir = collector.dir("127.0.0.1", "netflow", "actual_csv");
		collector.send("127.0.0.1", v5(now(), v5Flow("10.10.0.1", "10.10.0.2", 1, 2, 1, 100, 1, 1)));
		// The first flow's .csv file must exist before the second flow is sent, so the two flows
		// land in separate files.
		collector.await("127.0.0.1", "netflow", ".csv", "10.10.0.1");
		collector.send("127.0.0.1", v5(now(), v5Flow("10.10.0.3", "10.10.0.4", 1, 2, 1, 100, 1, 1)));
		// Both conditions are needed: the newer flow is present, and the older file is gone.
		waitFor("the older .csv file to be trimmed", () -> lines(dir, ".csv").toString().contains("10.10.0.3")
				&& !lines(dir, ".csv").toString().contains("10.10.0.1"));
		List<String> rows = lines(dir, ".csv");
		// The header, then one row: protocol 6 from v5Flow, in-octets 100, in-packets 1, and no
		// out counts.
		assertEquals(Arrays.asList("RouterIP,SrcAddress,DstAddress,Protocol,SrcPort,DstPort,Input,Output,InOctets,InPkts,OutOctets,OutPkts",
				"127.0.0.1,10.10.0.3,10.10.0.4,6,1,1,1,2,100,1,0,0"), rows);
		// Beside the kept .csv, exactly one .tmp file is expected.
		assertEquals(1, dir.list((d, name) -> name.endsWith(".tmp")).length);
	}

	@Test
	public void goesOnRotatingAfterARenameFails() throws Exception {
		File dir = collector.dir("127.0.0.41", "netflow", "actual_csv");
		collector.send("127.0.0.41", v5(now(), v5Flow("10.16.0.1", "10.16.0.2", 1, 2, 1, 100, 1, 1)));
		// The one entry is the .tmp file that the first flow opened.
		waitFor("the .tmp file", () -> dir.list() != null && dir.list().length == 1);
		// a file that already holds the .csv name makes the rename fail
		new File(dir, dir.list()[0].replace(".tmp", ".csv")).createNewFile();
		waitFor("the failed rename", () -> collector.log().contains("Error occurred in CsvFileWriter for 127.0.0.41"));
		collector.send("127.0.0.41", v5(now(), v5Flow("10.16.0.3", "10.16.0.4", 1, 2, 1, 100, 1, 1)));
		// A later flow still reaching a .csv file shows that the failed rename did not stop
		// rotation.
		collector.await("127.0.0.41", "netflow", ".csv", "10.16.0.3");
	}

	@Test
	public void logsTheFirstPacketsReceived() throws Exception {
		for (int i = 0; i < 3; i++)
			collector.send("127.0.0.1", v5(now(), v5Flow("10.11.0.1", "10.11.0." + i, 1, 2, 1, 100, 1, 1)));
		waitFor("the packet log", () -> !collector.read("NetFlow/logs/netflowdata.log").isEmpty());
		// sent keeps every packet this Harness sent in all of the class's tests. Indexes 0 and 1
		// are therefore the first two packets the collector got, whichever test sent them, and the
		// third packet must not appear.
		String expected = Arrays.toString(collector.sent.get(0)) + System.lineSeparator() + Arrays.toString(collector.sent.get(1))
				+ System.lineSeparator();
		assertEquals(expected, collector.read("NetFlow/logs/netflowdata.log"));
	}
}
