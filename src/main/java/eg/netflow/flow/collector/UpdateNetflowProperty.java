/*
 * Copies the Netflow_Properties entries of the agent ini file into NetFlow.properties when the ini
 * file changed after the time passed to Update. getPreviousModifiedTime returns the time to pass
 * to the next call, so each change is applied once.
 */
package eg.netflow.flow.collector;

import eg.netflow.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Properties;

import org.ini4j.Ini;

/**
 * Brings the settings that the agent keeps for the collector, section Netflow_Properties of
 * <install>/agent/config/eg_tests.ini, into NetFlow.properties.
 */
public class UpdateNetflowProperty {

	private String previousModifiedTime;

	/**
	 * Writes each entry of the section into NetFlow.properties when the ini file changed after
	 * previousModifiedTime.
	 */
	public void Update(String previousModifiedTime) {
		this.previousModifiedTime = previousModifiedTime;
		File iniFile = new File(Collector.eGAgentInstallDir + "/agent/config/eg_tests.ini");
		if (!iniFile.exists())
			return;
		String currentModifiedTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(iniFile.lastModified());
		// Both times are text in yyyy/MM/dd HH:mm:ss, whose fields run from largest to smallest,
		// so string order is time order. A second change within the same second is not seen, and
		// the argument must not be null.
		if (currentModifiedTime.compareTo(previousModifiedTime) <= 0)
			return;
		try {
			Map<String, String> section = new Ini(iniFile).get("Netflow_Properties");
			if (section != null && !section.isEmpty()) {
				Properties properties = new Properties();
				try (InputStream in = new FileInputStream(Collector.NetflowPropertyFile)) {
					properties.load(in);
				}
				// Ini entries override properties with the same name; all other properties already
				// in the file are kept.
				properties.putAll(section);
				try (OutputStream out = new FileOutputStream(Collector.NetflowPropertyFile)) {
					properties.store(out, "Updated from " + iniFile);
				}
			}
			// Set even when the section is missing or empty, so an unchanged file is not parsed
			// again. An IOException leaves the old time in place, so the next call tries again.
			this.previousModifiedTime = currentModifiedTime;
		}
		catch (IOException e) {
			Util.logToErrorFile("ERROR", "UpdateNetflowProperty", "Unable to update " + Collector.NetflowPropertyFile + " from " + iniFile + ": " + e);
		}
	}

	public String getPreviousModifiedTime() {
		return previousModifiedTime;
	}
}
