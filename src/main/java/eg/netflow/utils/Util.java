/*
 * Static helpers: appending timestamped lines to the shared error log, decoding big-endian
 * unsigned fields of a packet buffer, converting IPv4 addresses between dotted text and a long,
 * turning bytes into UTF-8 text or grouped hex, and labelling intervals and flow directions.
 * logToErrorFile is synchronized on the class, so threads write their lines one at a time.
 */
package eg.netflow.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Util {

	/**
	 * Appends one timestamped line to <install>/NetFlow/logs/error_log.
	 */
	public static synchronized void logToErrorFile(String level, String module, String message) {
		File logDir = new File(Params.path + "/logs");
		// The folder is created on every call, so logging works before anything else has created
		// it.
		logDir.mkdirs();
		// The true argument opens the file in append mode, keeping earlier lines.
		try (FileWriter writer = new FileWriter(new File(logDir, "error_log"), true)) {
			writer.write("[" + Params.getCurrentTime() + "] " + level + " " + module + " - " + message + System.lineSeparator());
		}
		catch (IOException e) {
			// If the file cannot be written, the line goes to standard error without a timestamp.
			System.err.println(level + " " + module + " - " + message);
		}
	}

	/**
	 * Reads length bytes at offset as one big-endian unsigned number.
	 */
	public static long to_number(byte[] buf, int offset, int length) {
		long value = 0;
		for (int i = offset; i < offset + length; i++)
			value = (value << 8) | (buf[i] & 0xff);
		return value;
	}

	public static String str_addr(long addr) {
		return ((addr >> 24) & 0xff) + "." + ((addr >> 16) & 0xff) + "." + ((addr >> 8) & 0xff) + "." + (addr & 0xff);
	}

	public static long convertIPS2Long(String addr) {
		long value = 0;
		for (String part : addr.split("\\."))
			value = (value << 8) | Long.parseLong(part.trim());
		return value;
	}

	public static String toStringFromBytes(byte[] buf, int offset, int length) {
		return new String(buf, offset, length, StandardCharsets.UTF_8);
	}

	/**
	 * Lower-case hex; 16 bytes are grouped 8-4-4-4-12.
	 */
	public static String getGuidFromByteArray(byte[] buf, int offset, int length) {
		StringBuilder guid = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Dashes go before bytes 4, 6, 8 and 10, so 16 bytes give 32 hex digits split
			// 8-4-4-4-12.
			if (i == 4 || i == 6 || i == 8 || i == 10)
				guid.append('-');
			guid.append(String.format("%02x", buf[offset + i] & 0xff));
		}
		return guid.toString();
	}

	public static String toInterval(int seconds) {
		// 300 gives "5 min", 90 gives "90 sec" and 0 gives "0 min".
		return seconds % 60 == 0 ? seconds / 60 + " min" : seconds + " sec";
	}

	/**
	 * Bit 0x1 of the AppFlow flow flags marks a client to NetScaler flow.
	 */
	public static String flowDirection(long flags) {
		return (flags & 0x1) != 0 ? "C2N" : "S2N";
	}
}
