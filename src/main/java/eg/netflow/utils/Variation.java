package eg.netflow.utils;

import java.util.Hashtable;

/**
 * Keeps the latest system uptime that each router reported.
 */
public class Variation {

	private static Variation variation = new Variation();
	private Hashtable<Long, Long> uptimes = new Hashtable<Long, Long>();

	public static Variation getInstance() {
		return variation;
	}

	public void setVary(long router, long sysUptime) {
		uptimes.put(router, sysUptime);
	}
}
