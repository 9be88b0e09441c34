/*
 * Starts a new Collector from main, and geteGAgentInstallHome returns the directory that
 * EgInstallInfo reports.
 */
package eg.netflow.flow.collector;

import com.eg.EgInstallInfo;

/**
 * Starts the collector.
 */
public class Run {

	public static String geteGAgentInstallHome() {
		return EgInstallInfo.getInstallDir();
	}

	public static void main(String[] args) {
		new Collector().start();
	}
}
