/*
 * Loads one properties file from the config folder under Params.path into a ResourceBundle when
 * constructed, and reads typed values from it. Every typed reader goes through getAndTrim, so an
 * absent key gives null, false or 0 instead of an exception, and surrounding spaces are ignored.
 */
package eg.netflow.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * The settings of <install>/NetFlow/config/<name>.properties, read when constructed. A missing
 * file gives an empty set.
 */
public class Resources {

	private ResourceBundle bundle;

	public Resources(String name) {
		File file = new File(Params.path + "/config/" + name + ".properties");
		// A missing file is read as a zero-length stream, which yields a bundle with no keys.
		try (InputStream in = file.exists() ? new FileInputStream(file) : new ByteArrayInputStream(new byte[0])) {
			bundle = new PropertyResourceBundle(in);
		}
		catch (IOException e) {
			// Read errors are rethrown unchecked, so the constructor declares no checked
			// exception.
			throw new UncheckedIOException(e);
		}
	}

	public ResourceBundle getResourceBundle() {
		return bundle;
	}

	/**
	 * The trimmed value, or null when the key is absent.
	 */
	public String getAndTrim(String key) {
		return bundle.containsKey(key) ? bundle.getString(key).trim() : null;
	}

	public boolean isTrue(String key) {
		// An absent key gives null here, which compares false; "TRUE" or " true " count as true.
		return "true".equalsIgnoreCase(getAndTrim(key));
	}

	public int integer(String key) {
		String value = getAndTrim(key);
		// Empty or absent gives 0; any other non-integer text throws NumberFormatException.
		return value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
	}

	public double getDouble(String key) {
		String value = getAndTrim(key);
		return value == null || value.length() == 0 ? 0 : Double.parseDouble(value);
	}

	/**
	 * Seconds: a number, optionally followed by s, m or h.
	 */
	public int getInterval(String key) {
		String value = getAndTrim(key);
		if (value == null || value.length() == 0)
			return 0;
		// The last character picks the unit: "5m" gives 300, "2h" gives 7200, "90" gives 90. Any
		// other trailing non-digit, such as "30s", leaves the number as seconds.
		char unit = Character.toLowerCase(value.charAt(value.length() - 1));
		if (Character.isDigit(unit))
			return Integer.parseInt(value);
		// The trim lets a space stand before the unit, as in "5 m".
		int seconds = Integer.parseInt(value.substring(0, value.length() - 1).trim());
		return unit == 'h' ? seconds * 3600 : unit == 'm' ? seconds * 60 : seconds;
	}
}
