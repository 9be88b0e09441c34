/*
 * Routes flow records from decoded packets to per-device, per-component file writers. Each record
 * goes to every enabled aggregation task for its device and component, and each submission makes
 * sure a binary writer exists for that task's component. Records for the CSV path go to a CSV
 * writer when its flag is on. Both writer kinds live in one shared table, and each is created once
 * under a lock, together with a service thread running its maintenance loop.
 */
package eg.netflow.flow.collector;

import eg.netflow.flow.analyzer.AggregationTask;
import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.flow.analyzer.InterfaceGroupAggregator;
import eg.netflow.flow.packets.FlowPacket;
import eg.netflow.utils.ServiceThread;
import eg.netflow.utils.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

public class FlowStorageManager{
	
	/**
	 * Keys are device IP plus component plus "dat" or "csv", so the binary and CSV writers for the
	 * same device and component never collide.
	 */
	private Hashtable fileWriterTable = new Hashtable();
	InterfaceGroupAggregator aggregator = null;
	/**
	 * These locks are static, so writer creation is serialized across all manager instances. The
	 * two separate locks let binary and CSV creation proceed independently.
	 */
	private static String f_lock = new String("fileWriterLock");
	private static String csv_lock = new String("csvWriterLock");
	
	public void savePacket(FlowPacket packet)
	{
		packet.saveFlows(this);	
	}
	
    public void submitToTaskQ(String deviceIP, ComponentType cType, FlowRecord flowRecord) 
    {
    	HashMap<String, HashMap<ComponentType, HashSet<AggregationTask>>> allComponents = Collector.EnabledTasksForAllComponents;
    	HashSet<AggregationTask> componentTasks;
    	HashMap<ComponentType, HashSet<AggregationTask>> deviceTasks;
    	// If the task map, the device entry or the component entry is missing, the record is
    	// dropped without notice.
    	if (allComponents == null)
    		return;
    	deviceTasks = allComponents.get(deviceIP);
    	if (deviceTasks == null)
    		return;
    	
    	componentTasks = deviceTasks.get(cType);
    	if (componentTasks == null)
    		return;
    	
    	for (AggregationTask task: componentTasks)
    	{
    		if (task != null) {
    			task.submit(flowRecord);
    			// The writer is chosen by the task's own component type, which can differ from
    			// cType.
    			saveProcessedItem(deviceIP, task.getComponentType());
    		}
    	}
    }
    
    // Ensures a binary file writer with its maintenance thread exists for the device and component
	public void saveProcessedItem(String deviceIP, ComponentType cType)
	{
		BinaryFileWriter writer = null;
		String writerKey = deviceIP+cType+"dat";
		writer = (BinaryFileWriter) fileWriterTable.get(writerKey);
		if(writer == null)
		{
		    synchronized(f_lock)
		    {
				// The table is read again under the lock so that two threads that both saw null do
				// not each create a writer and thread.
				writer = (BinaryFileWriter) fileWriterTable.get(writerKey);
		    	if(writer == null)
		    	{
					writer = new BinaryFileWriter(deviceIP, cType);
					fileWriterTable.put(writerKey, writer);
					ServiceThread thread = new ServiceThread(writer, "File Handler for " + deviceIP + "/" + cType+"/dat", ""){
						public void exec() throws Throwable{
							if(((BinaryFileWriter) obj).maintenance_loop() == BinaryFileWriter.RETURN_STATUS.MAX_IDLE_TIME_REACHED){
								// Only the idle-timeout return removes the entry; the next record
								// for this key then builds a new writer and thread.
								fileWriterTable.remove(writerKey);
								Util.logToErrorFile("DEBUG", "FlowStorageManager", "MAX_IDLE_TIME has been reached. Removing the writer from fileWriterTable");
							}
							else{
								Util.logToErrorFile("DEBUG", "FlowStorageManager", "MAX_FILE_COUNT has been reached. Exiting.");
							}
						}
					};
					thread.setName(thread.getName()+" - Binary file handler");
		    		thread.start();
		    	}
		    }
		}
		// create the data file if it does not exist yet
		writer.flushAggregatedItems(cType);
	}
	
    public void saveActualCsv(String deviceIP, ComponentType cType, FlowRecord flowRecord)
    {
    	try{
	    	// The flag must be present and true. A missing key unboxes null and throws, which is
	    	// caught below.
	    	if (!Collector.csvWriterFlags.get(deviceIP+cType).booleanValue())
	    			return;
    	}
    	catch(NullPointerException e){
    		return; // if null pointer exception is thrown, component is invalid, so no flowCSV gen
    	}
    	
    	CSVFileWriter writer = null;
		String writerKey = deviceIP+cType+"csv";
		writer = (CSVFileWriter) fileWriterTable.get(writerKey);
		if(writer == null)
		{
		    synchronized(csv_lock)
		    {
		    	writer = (CSVFileWriter) fileWriterTable.get(writerKey);
		    	if(writer == null)
		    	{
		    		writer = new CSVFileWriter(deviceIP, cType);
		    		fileWriterTable.put(writerKey, writer);
		    		ServiceThread thread = new ServiceThread(writer, "File Handler for " + deviceIP + "/" + cType + "/actual_csv", ""){
						public void exec() throws Throwable{
							((CSVFileWriter)obj).maintenance_loop();
						}
		    		};
		    		thread.setName(thread.getName()+" - CSV file handler");
		    		thread.start();
		    	}
		    }
		}
		// saveFlow opens the first tmp file lazily, taking the CSV header from this record.
		writer.saveFlow(flowRecord);

    }
}
