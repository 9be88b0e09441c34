package eg.netflow.flow.collector;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the collector as Run does, in a new install folder that holds the shipped settings followed
 * by a test's own, and crafts the packets that the tests send it from 127.0.0.x.
 */
class Harness {

	final File home;
	final int port;
	final List<byte[]> sent = new ArrayList<byte[]>();

	Harness(String... settings) throws IOException {
		home = Files.createTempDirectory("collector").toFile();
		try (DatagramSocket probe = new DatagramSocket()) {
			port = probe.getLocalPort();
		}
		String shipped = new String(Files.readAllBytes(new File("NetFlow/config/NetFlow.properties").toPath()), StandardCharsets.UTF_8);
		write("NetFlow/config/NetFlow.properties", shipped + "\nnet.bind.port=" + port
				+ "\ncsv_max_flow_record_per_file=1\nflow.collector.config_recheck_period=1\n" + String.join("\n", settings) + "\n");
		write("NetFlow/config/serverSampling.properties", "");
	}

	/**
	 * The settings lines that manage an exporter as one component type, with its CSV output on.
	 */
	static String exporter(String ip, String type) {
		return "collector.component." + ip + "##" + type + "=300\nprocess_tainted_packets_for_" + ip + "=false\nwrite_actual_" + type
				+ "_csv_data_for_" + ip + "=true";
	}

	Harness start() throws Exception {
		System.setProperty("eg.install.dir", home.getPath());
		Thread main = new Thread(() -> Run.main(new String[0]));
		main.setDaemon(true);
		main.start();
		waitFor("the collector to hold its port", () -> !canBind(port));
		return this;
	}

	static boolean canBind(int port) {
		try (DatagramSocket socket = new DatagramSocket(port)) {
			return true;
		}
		catch (BindException e) {
			return false;
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	void write(String path, String text) throws IOException {
		File file = new File(home, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	String read(String path) throws IOException {
		File file = new File(home, path);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	String log() throws IOException {
		return read("NetFlow/logs/error_log");
	}

	void send(String from, byte[] packet) throws IOException {
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(from, 0))) {
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), port));
		}
		sent.add(packet);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 100000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(200);
		}
	}

	File dir(String ip, String component, String kind) {
		return new File(home, "NetFlow/data/" + ip + "/" + component + "/" + kind);
	}

	/**
	 * Waits until a line of the exporter's .csv files, or a record of its .dat files, contains
	 * expected, and returns them all, oldest file first.
	 */
	List<String> await(String ip, String component, String ext, String expected) throws Exception {
		List<String> lines = new ArrayList<String>();
		waitFor(expected + " in " + ip + "/" + component + " " + ext + " files", () -> {
			lines.clear();
			lines.addAll(lines(dir(ip, component, ext.equals(".csv") ? "actual_csv" : "dat"), ext));
			return lines.stream().anyMatch(line -> line.contains(expected));
		});
		return lines;
	}

	static List<String> lines(File dir, String ext) throws IOException {
		List<String> lines = new ArrayList<String>();
		String[] names = dir.list();
		if (names == null)
			return lines;
		Arrays.sort(names);
		for (String name : names) {
			if (!name.endsWith(ext))
				continue;
			File file = new File(dir, name);
			try {
				if (ext.equals(".csv"))
					lines.addAll(Files.readAllLines(file.toPath()));
				else
					try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
						while (in.available() > 0) {
							byte[] record = new byte[in.readInt()];
							in.readFully(record);
							lines.add(new String(record, StandardCharsets.UTF_8));
						}
					}
			}
			catch (NoSuchFileException | FileNotFoundException e) {
				// trimmed by the collector since the listing
			}
		}
		return lines;
	}

	/**
	 * Bytes of a packet, big-endian.
	 */
	static class Bytes {
		private ByteArrayOutputStream out = new ByteArrayOutputStream();

		Bytes n(int size, long value) {
			for (int i = size - 1; i >= 0; i--)
				out.write((int) (value >>> (8 * i)));
			return this;
		}

		Bytes ip(String addr) throws IOException {
			return add(InetAddress.getByName(addr).getAddress());
		}

		/**
		 * An IPFIX variable-length text: one length byte, then the text.
		 */
		Bytes text(String text) {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			return n(1, bytes.length).add(bytes);
		}

		Bytes add(byte[] bytes) {
			out.write(bytes, 0, bytes.length);
			return this;
		}

		byte[] get() {
			return out.toByteArray();
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static byte[] v5(long exportSecs, Bytes... flows) {
		Bytes packet = new Bytes().n(2, 5).n(2, flows.length).n(4, 1000).n(4, exportSecs).n(4, 0).n(4, 1).n(4, 0);
		for (Bytes flow : flows)
			packet.add(flow.get());
		return packet.get();
	}

	/**
	 * A 48-byte v5 flow record of protocol 6.
	 */
	static Bytes v5Flow(String src, String dst, int in, int out, long pkts, long octets, int sport, int dport) throws IOException {
		return new Bytes().ip(src).ip(dst).n(4, 0).n(2, in).n(2, out).n(4, pkts).n(4, octets).n(8, 0).n(2, sport).n(2, dport).n(2, 0)
				.n(1, 6).n(9, 0);
	}

	static byte[] v9(byte[]... flowsets) {
		Bytes packet = new Bytes().n(2, 9).n(2, flowsets.length).n(4, 1000).n(4, now()).n(4, 1).n(4, 0);
		for (byte[] flowset : flowsets)
			packet.add(flowset);
		return packet.get();
	}

	static byte[] ipfix(byte[]... sets) {
		Bytes body = new Bytes();
		for (byte[] set : sets)
			body.add(set);
		return new Bytes().n(2, 10).n(2, 16 + body.get().length).n(4, now()).n(4, 1).n(4, 1).add(body.get()).get();
	}

	/**
	 * A v9 flowset or an IPFIX set: id, length, body.
	 */
	static byte[] set(int id, Bytes body) {
		return new Bytes().n(2, id).n(2, 4 + body.get().length).add(body.get()).get();
	}

	/**
	 * A template record of type and length pairs. An enterprise type (above 32767) is followed by
	 * the enterprise id 5951.
	 */
	static Bytes template(int id, int... typeLengths) {
		Bytes template = new Bytes().n(2, id).n(2, typeLengths.length / 2);
		for (int i = 0; i < typeLengths.length; i += 2) {
			template.n(2, typeLengths[i]).n(2, typeLengths[i + 1]);
			if (typeLengths[i] > 32767)
				template.n(4, 5951);
		}
		return template;
	}

	/**
	 * The IPFIX template and one data record of a NetFlow flow of protocol 6, ports 1234 to 80,
	 * interfaces 1 to 2.
	 */
	static byte[] ipfixFlow(String src, String dst, long pkts, long octets) throws IOException {
		return ipfix(set(2, template(256, 8, 4, 12, 4, 10, 2, 14, 2, 4, 1, 7, 2, 11, 2, 1, 4, 2, 4)),
				set(256, new Bytes().ip(src).ip(dst).n(2, 1).n(2, 2).n(1, 6).n(2, 1234).n(2, 80).n(4, octets).n(4, pkts)));
	}
}
