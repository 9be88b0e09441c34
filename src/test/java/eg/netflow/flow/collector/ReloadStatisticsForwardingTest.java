package eg.netflow.flow.collector;

import static eg.netflow.flow.collector.Harness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReloadStatisticsForwardingTest {

	static Harness collector;
	static DatagramSocket duplicates;
	static String duplicatesSection;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which the ini section then names as the target.
		duplicates = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		// After 10 seconds without a copy, receive throws instead of blocking forever.
		duplicates.setSoTimeout(10000);
		duplicatesSection = "[Netflow_Duplicate_Packets]\n127.0.0.1=127.0.0.1:" + duplicates.getLocalPort() + "\n";
		collector = new Harness("write_actual_NETFLOW_csv_data_for_127.0.0.1=false", "flow.collector.statistics.interval=1",
				exporter("127.0.0.6", "NETFLOW"));
		// Both config files are backdated before start, so any later write counts as a change.
		collector.write("agent/config/eg_tests.ini", duplicatesSection);
		// last changed on the last day of last year, so that a change today is in a later year
		Calendar lastYear = Calendar.getInstance();
		lastYear.set(lastYear.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 31, 23, 59, 59);
		for (String file : new String[] { "NetFlow/config/NetFlow.properties", "agent/config/eg_tests.ini" })
			new File(collector.home, file).setLastModified(lastYear.getTimeInMillis());
		collector.start();
	}

	@Test
	public void forwardsACopyOfEachPacketToTheListedTargets() throws Exception {
		byte[] packet = v5(now(), v5Flow("10.12.0.1", "10.12.0.2", 1, 2, 1, 100, 1, 1));
		collector.send("127.0.0.1", packet);
		// copies of the other tests' packets may come first; a missing copy times out
		DatagramPacket copy = new DatagramPacket(new byte[2048], 2048);
		// Only the first getLength bytes of the 2048-byte buffer hold the copy, so the loop
		// compares just those against the sent packet.
		do
			duplicates.receive(copy);
		while (!Arrays.equals(packet, Arrays.copyOf(copy.getData(), copy.getLength())));
	}

	@Test
	public void logsStatisticsOfAnIpfixExporterIntervalAfterInterval() throws Exception {
		// Splitting the log on this text and subtracting one counts how often it appears.
		String line = "127.0.0.6 - Unique interfaces-0, interfaces/flows Uncategorized flows-";
		for (int interval = 1; interval <= 2; interval++) {
			collector.send("127.0.0.6", ipfixFlow("10.13.0.1", "10.13.0.2", 1, 100));
			// The lambda needs an effectively final copy of the loop variable.
			int count = interval;
			// Waiting for exactly 1, then 2 lines shows that each interval with a packet logs one
			// more statistics line.
			waitFor("statistics line " + interval, () -> collector.log().split(line).length - 1 == count);
		}
		assertTrue(collector.log().contains("127.0.0.6 - Pkts 1/1, 1.0 pkts/sec"));
	}

	@Test
	public void takesSettingsFromTheAgentIniAndEditedPropertiesWithoutRestart() throws Exception {
		Thread.sleep(1100); // a later modification time than the ini file written at start
		// The duplicates section is kept, so forwarding for the other tests survives the rewrite.
		collector.write("agent/config/eg_tests.ini", duplicatesSection + "[Netflow_Properties]\n" + exporter("127.0.0.5", "NETFLOW"));
		waitFor("the new exporter in NetFlow.properties",
				() -> collector.read("NetFlow/config/NetFlow.properties").contains("collector.component.127.0.0.5"));
		awaitCsvOutput("127.0.0.5");

		collector.send("127.0.0.1", v5(now(), v5Flow("10.14.0.1", "10.14.0.2", 1, 2, 1, 100, 1, 1)));
		// This wait is longer than one interval, so CSV output would have begun if the false
		// setting were ignored.
		Thread.sleep(1100);
		assertFalse(collector.dir("127.0.0.1", "netflow", "actual_csv").exists());
		File file = new File(collector.home, "NetFlow/config/NetFlow.properties");
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		// The setting is flipped in the live file to show that an edit, not a restart, turns
		// output on.
		properties.setProperty("write_actual_NETFLOW_csv_data_for_127.0.0.1", "true");
		try (FileOutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		awaitCsvOutput("127.0.0.1");
	}

	/**
	 * Sends the exporter a flow until its CSV output has begun.
	 */
	static void awaitCsvOutput(String ip) throws Exception {
		waitFor("CSV output of " + ip, () -> {
			// The flow is resent on every poll because output only starts once the new setting is
			// in effect.
			collector.send(ip, v5(now(), v5Flow("10.15.0.1", "10.15.0.2", 1, 2, 1, 100, 1, 1)));
			return collector.dir(ip, "netflow", "actual_csv").exists();
		});
	}
}
