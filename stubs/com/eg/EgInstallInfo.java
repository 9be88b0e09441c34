/*
 * Stand-in for the agent's own EgInstallInfo, which the agent hands to the collector and no
 * registry serves. It only tells the install folder: the one that holds NetFlow/ and agent/.
 */
package com.eg;

public class EgInstallInfo {

	/**
	 * The system property eg.install.dir, or the working folder when it is not set.
	 */
	public static String getInstallDir() {
		return System.getProperty("eg.install.dir", System.getProperty("user.dir"));
	}
}
