package eg.netflow.flow.collector;

import eg.netflow.flow.analyzer.AggregationTask;
import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Writes what the aggregation tasks of the writer's device and component merged into its file, one
 * CSV line per merged record.
 */
public class FlushToFile {

	private BinaryFileWriter writer;

	public FlushToFile(BinaryFileWriter writer) {
		this.writer = writer;
	}

	public void flush() {
		HashMap<ComponentType, HashSet<AggregationTask>> deviceTasks = Collector.EnabledTasksForAllComponents.get(writer.getDeviceIP());
		HashSet<AggregationTask> tasks = deviceTasks == null ? null : deviceTasks.get(writer.cType);
		if (tasks == null)
			return;
		for (AggregationTask task : tasks)
			for (FlowRecord record : task.takeAggregated())
				writer.saveFlow(record.toString().getBytes(StandardCharsets.UTF_8));
	}
}
