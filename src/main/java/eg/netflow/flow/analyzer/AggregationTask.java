package eg.netflow.flow.analyzer;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Groups one device's flow records of one aggregation type. submit only queues a record; run, on
 * the task's own thread, merges the queued records that share a key into the newest of them, whose
 * counters are the sums, until takeAggregated hands them on.
 */
public class AggregationTask {

	private AggregationType aggregationType;
	private LinkedBlockingQueue<FlowRecord> queue = new LinkedBlockingQueue<FlowRecord>();
	private HashMap<String, FlowRecord> aggregated = new HashMap<String, FlowRecord>();

	public AggregationTask(AggregationType aggregationType) {
		this.aggregationType = aggregationType;
	}

	public void submit(FlowRecord record) {
		queue.offer(record);
	}

	public void run() throws InterruptedException {
		while (true) {
			FlowRecord record = queue.take();
			String key = aggregationType.key(record);
			if (key == null)
				continue;
			synchronized (this) {
				// A copy, because the same record is submitted to the device's other tasks too.
				FlowRecord merged = record.copy();
				FlowRecord earlier = aggregated.put(key, merged);
				if (earlier != null)
					merged.add(earlier);
			}
		}
	}

	public synchronized void reset() {
		queue.clear();
		aggregated = new HashMap<String, FlowRecord>();
	}

	/**
	 * The records merged since the last call.
	 */
	public synchronized Collection<FlowRecord> takeAggregated() {
		Collection<FlowRecord> records = aggregated.values();
		aggregated = new HashMap<String, FlowRecord>();
		return records;
	}

	public AggregationType getAggregationType() {	return aggregationType;}

	public ComponentType getComponentType() {	return aggregationType.getComponentType();}
}
