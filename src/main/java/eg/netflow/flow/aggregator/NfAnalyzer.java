/*
 * Keeps one analyzer per device address and, inside each, one aggregation task per aggregation
 * type, both created on first request. Both lookups are synchronized, so concurrent callers asking
 * for the same device or type get the same object.
 */
package eg.netflow.flow.aggregator;

import eg.netflow.flow.analyzer.AggregationTask;
import eg.netflow.flow.analyzer.AggregationType;

import java.util.HashMap;

/**
 * One per device: that device's aggregation task of each type.
 */
public class NfAnalyzer {

	/**
	 * Static, so the map is shared by every caller for the life of the process; this class never
	 * removes an entry.
	 */
	private static HashMap<String, NfAnalyzer> analyzers = new HashMap<String, NfAnalyzer>();
	private HashMap<AggregationType, AggregationTask> tasks = new HashMap<AggregationType, AggregationTask>();

	public static synchronized NfAnalyzer getInstance(String deviceIp) {
		NfAnalyzer analyzer = analyzers.get(deviceIp);
		if (analyzer == null) {
			analyzer = new NfAnalyzer();
			analyzers.put(deviceIp, analyzer);
		}
		return analyzer;
	}

	public synchronized AggregationTask getTask(AggregationType type) {
		AggregationTask task = tasks.get(type);
		if (task == null) {
			task = new AggregationTask(type);
			tasks.put(type, task);
		}
		return task;
	}
}
