package eg.netflow.flow.collector;

import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.utils.Util;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Writes flow records for one device and component into a .tmp file named by its creation time in
 * milliseconds. Each record is a 4-byte length followed by its bytes. Every 30 seconds
 * maintenance_loop renames a file that holds records to .dat and opens a new one.
 */
public class BinaryFileWriter {
	public enum RETURN_STATUS{
		MAX_FILE_COUNT_REACHED,
		MAX_IDLE_TIME_REACHED
	}
	private static final String DATA_DIR = Run.geteGAgentInstallHome()+"/NetFlow/data";
	private static final int FILE_ROTATION_INTERVAL		= 30*1000;		// 30 seconds
	private static final int FILE_CLEANUP_TASK_INTERVAL	= 300*1000;	// 5 minutes
	private static final int MAX_IDLE_TIME				= 1800*1000;		// 30 minutes
	private static final int MAX_FILE_COUNT				= 1000;
	private static final String TMPFILE_EXT = ".tmp";
	private static final String DATA_FILE_EXT = ".dat";
	private static int writeBufferSize = 262144;

	private String deviceIP;
	DataOutputStream dataOut = null;
	private  int recordCount = 0;
	File tmpFile;
	File dataDir;
	StringBuilder sb = new StringBuilder();
	boolean maxFileCountReached;
	HashMap<Path, Path> pendingFileRenames = new HashMap<Path,Path>();
	String componentType = "";
	ComponentType cType;

	FlushToFile writer = null;

	public BinaryFileWriter(String deviceIP, ComponentType cType) {
		super();
		this.deviceIP = deviceIP;
		this.cType = cType;
		writer = new FlushToFile(this);
		if (cType == ComponentType.NETFLOW)
			componentType = "netflow";
		else if (cType == ComponentType.HDX_APPFLOW)
			componentType = "hdxappflow";
		else if (cType == ComponentType.WEB_APPFLOW)
			componentType = "webappflow";
		// The folder name is DATA_FILE_EXT without its dot, giving
		// DATA_DIR/<deviceIP>/<componentType>/dat.
		dataDir = new File(DATA_DIR + "/" + deviceIP + "/" + componentType + "/" + DATA_FILE_EXT.substring(1));

		try{
			if(!Files.exists(dataDir.toPath())){
				Files.createDirectories(dataDir.toPath());
			}
			else{
				/*Whether mainloop shuts down due to MAX_IDLE_TIME has reached
				and the folder for specific type of data exists, it is possible
				we may still have some tmp files*/
				try(DirectoryStream<Path> stream =  Files.newDirectoryStream(dataDir.toPath())){
					for(Path p : stream){
						String fileName = p.toFile().getName();
						// Only .tmp files are removed; .dat files stay for the agent to read.
						if(fileName.endsWith(TMPFILE_EXT))
							Files.deleteIfExists(Paths.get(dataDir.getPath()+"/"+fileName));
					}
				}
			}
		}catch(Exception ex){
			Util.logToErrorFile("ERROR","BinaryFileWriter","Creation of " + dataDir.getName() + " has failed.");
		}
	}

	public void saveFlow(byte[] bytes){
		try{
			int len = bytes.length;
			// DataOutputStream writes the length big-endian, so a 3-byte record takes 7 bytes on
			// disk. dataOut must already exist, which means flushAggregatedItems has run at least
			// once.
			dataOut.writeInt(len);
			dataOut.write(bytes, 0, len);
			recordCount++;
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}

	void flushAggregatedItems(ComponentType cType){
		try{
			if (dataOut == null)
			{
				synchronized(this)
				{
					// The second check under the lock stops two threads from both opening a first
					// file.
					if (dataOut == null)
					{
						createFile();
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private void createFile(){
		try{
			// The count restarts so the next rotation only sees records written to this new file.
			recordCount = 0;
			sb = new StringBuilder();
			// sb keeps the tmp path so rotation can swap the suffix in place, turning 12345.tmp
			// into 12345.dat.
			sb.append(DATA_DIR).append("/").append(deviceIP).append("/").append(componentType).
			append("/").append(DATA_FILE_EXT.substring(1)).append("/").append(System.currentTimeMillis()).append(TMPFILE_EXT);
			tmpFile = new File(sb.toString()); // filename will be current timestamp
			dataOut = new DataOutputStream(
					new BufferedOutputStream(
							new FileOutputStream(tmpFile),writeBufferSize)); 
		
				writer.flush();
		}catch(IOException ex){
			// No file is open; the next record or rotation pass opens one.
			dataOut = null;
			ex.printStackTrace();
		}
	}
	
	public String getDeviceIP() {	return deviceIP;}

	/**
	 * Returns only on MAX_IDLE_TIME_REACHED or MAX_FILE_COUNT_REACHED; otherwise it loops for as
	 * long as the writer lives. Idle time and cleanup time both advance in 30-second steps.
	 */
	public RETURN_STATUS maintenance_loop(){
		/* General sequence of events for a new packet to be added to the dat file:
		 * 	1. At current timestamp, rename tmp file to current timestamp + .dat extension
		 *	2. Files with .dat extension are left for the agent to read
		 *  3. A new .tmp file will be created
		 */
		long cleanupElapsedTime = 0;
		long idleTime = 0;
		while(true){
			try {
				// An interrupt is printed and the loop goes on.
				Thread.sleep(FILE_ROTATION_INTERVAL);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			synchronized(this){
				//	Loop through pendingFileRenames. This is for files that for some reason could not be renamed earlier due to IOException
				Iterator<Path> keys = pendingFileRenames.keySet().iterator();
				while(keys.hasNext()){
					Path key = keys.next();
					try{
						Files.move(key, pendingFileRenames.get(key));
						// Removing through the iterator avoids a ConcurrentModificationException
						// on the map.
						keys.remove();
					}catch(Exception ex){
						Util.logToErrorFile("ERROR","BinaryFileWriter","Renaming of file " + tmpFile.toPath() + " failed." + ex);
					}
				}

				// rename the tmp file when it holds records and create a new tmp file createfile()
				if(recordCount > 0){
					File dataFile = null;
					try{
						// Flush and close first so the buffered bytes reach disk before the file
						// is moved.
						dataOut.flush();
						dataOut.close();
						sb.delete(sb.indexOf(TMPFILE_EXT), sb.length());
						sb.append(DATA_FILE_EXT);
						dataFile = new File(sb.toString());
						Files.move(tmpFile.toPath(), dataFile.toPath());
					}catch(Exception ex){
						// Files.move failed due to some reason. Add current tmpPath object with new dataPath object to a hashmap
						// Next iteration will try to rename them
						if(dataFile != null)
							pendingFileRenames.put(tmpFile.toPath(), dataFile.toPath());
						Util.logToErrorFile("ERROR","BinaryFileWriter","Renaming of file " + tmpFile.toPath() + " failed." + ex);
					}
					// A new tmp file is opened even when the rename failed; the old pair waits in
					// pendingFileRenames.
					createFile();
					idleTime = 0;
				}
				else{
					if(dataOut == null)
						createFile(); // the last rotation could not open a new file
					else
						writer.flush(); // recordCount == 0. Flush the in-memory data
					idleTime += FILE_ROTATION_INTERVAL;
					// 1800000 / 30000 = 60 intervals in a row without records.
					if( idleTime >= MAX_IDLE_TIME){
						try{
							dataOut.close();
							// Deletes every entry in the folder, unread .dat files included, then
							// the folder itself. The returned status lets FlowStorageManager drop
							// this writer.
							String[] entries = dataDir.list();
							for(String s: entries){
							    File currentFile = new File(dataDir.getPath(),s);
							    currentFile.delete();
							}
							Files.deleteIfExists(dataDir.toPath());
						}
						catch(Exception ex){
							Util.logToErrorFile("DEBUG", "BinaryFileWriter", ex.getMessage());
						}
						return RETURN_STATUS.MAX_IDLE_TIME_REACHED;
					}
				}
				cleanupElapsedTime += FILE_ROTATION_INTERVAL;
				// Reached after ten intervals (300000 / 30000). The counter is never reset, so the
				// cleanup then runs on every later interval.
				if(cleanupElapsedTime >= FILE_CLEANUP_TASK_INTERVAL ){ // if cleanup_task_interval has reached
					List<Long> files = new ArrayList<Long>();
					try{
						int fileCount = 0;
						try(DirectoryStream<Path> stream = Files.newDirectoryStream(dataDir.toPath())){
							for(Path p : stream){
								String fileName = p.toFile().getName();
								// Counts every entry, .tmp files included.
								fileCount++;
								if(fileName.endsWith(DATA_FILE_EXT)){
									// The name before .dat must parse as a long. Any other name
									// throws, and the outer catch ends this cleanup round.
									String timeStamp = fileName.substring(0, fileName.indexOf(DATA_FILE_EXT));
									files.add(new Long(timeStamp));
								}
							}
						}
						if(fileCount > MAX_FILE_COUNT){
							maxFileCountReached = true;
						}
						// Seconds, not milliseconds.
						long retention_time = 900; // 15 mins . If file is more than 15mins old, collector will delete
						if(Collector.component_dataFile_retention_period == null){
							if(Collector.debug)
								System.err.println("Unable to find the datafile retention period for " + deviceIP + "/" + componentType + 
										", collector will delete the data files after " + retention_time + " secs by default if agent is not running");
						}else
						{
							try{
								// Configured retention period times three.
								retention_time = 
									Long.parseLong(Collector.component_dataFile_retention_period.get("/"+deviceIP+"/"+cType))*3;
							}catch(Exception ee){
								retention_time = 900;
								if(Collector.debug)
									System.err.println("Unable to find the datafile retention period for " + deviceIP + "/" + componentType + 
											", collector will delete the data files after " + retention_time + " secs by default if agent is not running");
							}
						}
						for(long fileTimestamp : files){
							// A 900-second retention deletes files older than 900000 ms.
							if(System.currentTimeMillis() - fileTimestamp > retention_time*1000){
								try{
									Files.deleteIfExists(Paths.get(dataDir.getPath()+"/"+fileTimestamp+DATA_FILE_EXT));
									if(Collector.debug)
										System.out.println("Collector deleting agent-unread file "+dataDir+"\\"+fileTimestamp+DATA_FILE_EXT+", "
												+(System.currentTimeMillis() - fileTimestamp)/60000+" mins old");
								}catch(Exception ex){
									Util.logToErrorFile("ERROR","BinaryFileWriter","Error in file deletion. " + ex);
									// Stops only when a deletion fails while more than
									// MAX_FILE_COUNT entries exist.
									if(maxFileCountReached){
										Util.logToErrorFile("ERROR","BinaryFileWriter","MAX_FILE_COUNT reached. Exiting maintenance thread." + ex);
										return RETURN_STATUS.MAX_FILE_COUNT_REACHED;
									}
								}
							}
						}
					}catch(Exception ex){
						Util.logToErrorFile("ERROR","BinaryFileWriter","Error in files cleanup. " + ex);
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
