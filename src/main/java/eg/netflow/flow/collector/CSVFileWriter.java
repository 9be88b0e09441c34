package eg.netflow.flow.collector;

import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.analyzer.FlowRecord;
import eg.netflow.utils.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Writes one CSV line per FlowRecord into a .tmp file that starts with a header line. Once enough
 * records are in it, maintenance_loop renames the file to .csv and trims old .csv files.
 */
public class CSVFileWriter{

	private static final String DATA_DIR = Run.geteGAgentInstallHome()+"/NetFlow/data";
	private static final String TMPFILE_EXT = ".tmp";
	private static final String DATA_FILE_EXT = ".csv";

	private String deviceIP;
	BufferedWriter buffWriter = null;
	private  int recordCount = 0;
	File tmpFile;
	File dataDir;
	StringBuilder sb = new StringBuilder();
	String componentType = "";
	ComponentType cType;
	String flowHeader = "";

	public CSVFileWriter(String deviceIP, ComponentType cType) {
		super();
		this.deviceIP = deviceIP;
		if (cType == ComponentType.NETFLOW)
			componentType = "netflow";
		else if (cType == ComponentType.HDX_APPFLOW)
			componentType = "hdxappflow";
		else if (cType == ComponentType.WEB_APPFLOW)
			componentType = "webappflow";
		dataDir = new File(DATA_DIR + "/" + deviceIP + "/" + componentType + "/" + "actual_csv");

		try{
			if(!Files.exists(dataDir.toPath())){
				Files.createDirectories(dataDir.toPath());
			}
			else{
				/*If the folder for this type of data already exists,
				it may still hold tmp files from an earlier run*/
				try(DirectoryStream<Path> stream =  Files.newDirectoryStream(dataDir.toPath())){
					for(Path p : stream){
						String fileName = p.toFile().getName();
						if(fileName.endsWith(TMPFILE_EXT))
							Files.deleteIfExists(Paths.get(dataDir.getPath()+"/"+fileName));
					}
				}
			}
		}catch(Exception ex){
			Util.logToErrorFile("ERROR","CSVFileWriter","Creation of " + dataDir.getName() + " has failed.");
			ex.printStackTrace();
		}
	}


	public void saveFlow(FlowRecord flowRecord){

		if (buffWriter == null)
		{
			synchronized(this)
			{
				if (buffWriter == null)
				{
					// The header comes from the first record and is reused for every later file.
					flowHeader = flowRecord.getHeader();
					createFile();
				}
			}
		}

		try {
			// Writing under the lock keeps maintenance_loop from closing or replacing buffWriter
			// in the middle of a write.
			synchronized (this) {
				buffWriter.write(flowRecord.toString());
				buffWriter.newLine();
				recordCount++;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	private void createFile(){
		try{
			sb = new StringBuilder();
			sb.append(DATA_DIR).append("/").append(deviceIP).
			append("/").append(componentType).append("/").append("actual_csv").append("/").
			append(System.currentTimeMillis()).append(TMPFILE_EXT);
			// The name is the creation time in milliseconds, so newer files sort higher.
			tmpFile = new File(sb.toString()); // filename will be current timestamp
			buffWriter = new BufferedWriter(new FileWriter(tmpFile));
			buffWriter.write(flowHeader);
			buffWriter.newLine();
		}catch(IOException ex){
			// No file is open; the next record opens one.
			buffWriter = null;
			ex.printStackTrace();
		}
	}

	public void maintenance_loop(){
		while(true){
			try {

				Thread.sleep(30*1000);
				synchronized (this) {
					// rename file when maxrecordcount is reached for logical file and a new tmp file createfile()
					if (recordCount >= Collector.csv_max_flowrecord_per_file) {
						sb.delete(sb.indexOf(TMPFILE_EXT),sb.length());
						sb.append(DATA_FILE_EXT);
						try {
							buffWriter.close();
							File dataFile = new File(sb.toString());
							Files.move(tmpFile.toPath(), dataFile.toPath());
						} finally {
							// A new tmp file is opened even when the rename fails. The header line
							// is not counted.
							createFile();
							recordCount = 0;
						}
						List<Long> files = new ArrayList<Long>();

						try (DirectoryStream<Path> stream = Files
								.newDirectoryStream(dataDir.toPath())) {
							for (Path p : stream) {
								String fileName = p.toFile().getName();
								if (fileName.endsWith(DATA_FILE_EXT)) {
									String timeStamp = fileName.substring(0,
											fileName.indexOf(DATA_FILE_EXT));
									files.add(new Long(timeStamp));
								}
							}
						}
						if (files.size() > Collector.csv_file_retention_count) {
							try {
								Long[] fileArr = new Long[files.size()];
								files.toArray(fileArr);
								// Newest first.
								Arrays.sort(fileArr, Collections.reverseOrder());
								ArrayList<Long> delete = new ArrayList<Long>();
								for (int i = 0; i < fileArr.length; i++) {
									// The retention count of newest files is kept. With a count of 5
									// and 8 files, 5 stay and 3 are deleted.
									if (i >= Collector.csv_file_retention_count)
										delete.add(fileArr[i]);
								}
								for (long f : delete) {
									Files.deleteIfExists(Paths.get(dataDir.getPath()+ "/" + f + DATA_FILE_EXT));
								}
							} catch (IOException ioe) {
								Util.logToErrorFile("ERROR", "CSVFileWriter",
										"Unable to delete a csv file from "
												+ dataDir.getPath() + " : " 
												+ ioe.toString());
							}
						}
					}
				}
			}catch(Exception ex){
				// The loop goes on; after a failed rename the next records are in a new tmp file.
				Util.logToErrorFile("ERROR", "CSVFileWriter", "Error occurred in CsvFileWriter for " + deviceIP + ". " + ex.toString());
			}
		}

	}

}
