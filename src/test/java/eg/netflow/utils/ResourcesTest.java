/*
 * Checks that Resources.getInterval reads bare seconds and s, m and h suffixes from a properties
 * file in a temporary install folder, and that Util.flowDirection picks the direction from the
 * lowest flag bit.
 */
package eg.netflow.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ResourcesTest {

	@Test
	public void readsIntervalsInSecondsMinutesAndHours() throws Exception {
		File home = Files.createTempDirectory("resources").toFile();
		// EgInstallInfo reports this property as the install folder.
		System.setProperty("eg.install.dir", home.getPath());
		new File(home, "NetFlow/config").mkdirs();
		// The padding in " 5m " checks that surrounding spaces are ignored.
		Files.write(new File(home, "NetFlow/config/NetFlow.properties").toPath(), "a=90\nb=30s\nc= 5m \nd=1h\n".getBytes());
		Resources resources = new Resources("NetFlow");
		assertEquals(90, resources.getInterval("a"));
		assertEquals(30, resources.getInterval("b"));
		assertEquals(300, resources.getInterval("c"));
		assertEquals(3600, resources.getInterval("d"));
		// An absent key, like an absent properties file, gives 0 rather than an error.
		assertEquals(0, resources.getInterval("absent"));
		assertEquals(0, new Resources("missing").integer("a"));
	}

	@Test
	public void tellsTheAppFlowDirectionByFlowFlagBitOne() {
		// 0x81 and 0x80 differ only in the lowest bit, which gives C2N when set.
		assertEquals("C2N", Util.flowDirection(0x81));
		assertEquals("S2N", Util.flowDirection(0x80));
	}
}
