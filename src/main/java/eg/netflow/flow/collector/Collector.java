/*
 * Receives NetFlow v5, NetFlow v9 and IPFIX (version 10) datagrams on one UDP port, queues them,
 * and hands each one to a version-specific packet class on a pool of worker threads. init loads
 * the NetFlow and sampling properties into static maps: managed exporters and their component
 * types, sampling rates, cluster aliases, per-host filters and flags. start then launches a reader
 * thread (readFlowTraffic, which calls enqueue and SendPackets), an optional statistics logger, an
 * optional config re-reader, the aggregation threads, and finally the dequeue workers that call
 * processPacket. The reader and workers share data_queue, using its monitor for wait/notify, and
 * deviceStatistics, guarded by s_lock.
 */
package eg.netflow.flow.collector;

import com.eg.EgInstallInfo;
import com.eg.IniFile;

import eg.netflow.flow.aggregator.NfAnalyzer;
import eg.netflow.flow.analyzer.AggregationTask;
import eg.netflow.flow.analyzer.AggregationType;
import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.packets.IPFIX_Packet;
import eg.netflow.flow.packets.V5_Flow;
import eg.netflow.flow.packets.V5_Packet;
import eg.netflow.flow.packets.V9_Packet;
import eg.netflow.utils.DoneException;
import eg.netflow.utils.Params;
import eg.netflow.utils.Resources;
import eg.netflow.utils.ServiceThread;
import eg.netflow.utils.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Configuration and per-host settings are static, so init and the static maps it fills are shared
 * by every instance; only the packet queue and the storage manager belong to one instance.
 */
public class Collector {

	/**
	 * Rebuilt on every init call, so a re-read picks up edits to the NetFlow properties bundle.
	 */
	static Resources resources;
	static Resources samplingResource;//Read serverSampling.properties through this resource
	/**
	 * Stays null here because init fixes the bind address to "any"; it only labels the reader
	 * thread, and the channel binds localPort on the wildcard address.
	 */
	static InetAddress localHost;
	static int localPort;
	/**
	 * Applied once, to the channel socket when readFlowTraffic sets it up; later init calls change
	 * the field but not the open socket.
	 */
	static int receiveBufferSize;
	/**
	 * Indexed by version minus one; MAX_VERSION slots cover versions 1 to 10.
	 */
	static boolean isVersionEnabled[];
	/**
	 * Exceeding this only produces a warning in enqueue; the queue itself is unbounded and the
	 * packet is still offered.
	 */
	static int max_queue_length;
	/**
	 * Number of dequeue threads that start creates; a value below one is logged by init but not
	 * corrected.
	 */
	static int collector_thread_count; 
	static final int MAX_VERSION = 10;
	/**
	 * Keys are the exporter addresses parsed from collector.component keys; enqueue drops every
	 * datagram whose source address is not a key here.
	 */
	public static Hashtable <InetAddress, HashSet<ComponentType>> componentsManaged = new Hashtable <InetAddress,HashSet<ComponentType> >();
	/**
	 * Maps an exporter IP (no leading slash) to an Integer rate; init stores 1 when the rate is
	 * missing, "none" or 0.
	 */
	public static HashMap samplingRate=new HashMap();
	public static boolean debug;
	public static int max_packets_write_count_in_log;
	public static int csv_file_retention_count;
	/**
	 * Capped by init: a configured value of 100000 or more is logged and replaced by 100000.
	 */
	public static long csv_max_flowrecord_per_file;
	static HashMap<String,String> component_dataFile_retention_period = new HashMap<String,String>(); 
	/**
	 * Also used as the monitor for the wait/notify handshake between enqueue and dequeue.
	 */
	ConcurrentLinkedQueue data_queue;	//shared packet queue
	FlowStorageManager flowStorageManager;
	/**
	 * Holds each unmanaged source address already warned about, so the warning in enqueue is
	 * logged once per address.
	 */
	private static ArrayList alreadyWarned = new ArrayList();
	/**
	 * Key is the host IP from Params.findHostIp; value is long[3] holding {received, processed,
	 * flows}. Every access takes s_lock, and logStatistics removes each entry when it reports, so
	 * counts cover one interval.
	 */
	private static Hashtable deviceStatistics = new Hashtable();
	/**
	 * Device IP to component type to the tasks already started; startAggregation checks it so a
	 * repeated call does not start the same component's tasks twice.
	 */
	static HashMap<String,HashMap<ComponentType ,HashSet<AggregationTask>>> EnabledTasksForAllComponents = new HashMap<String,HashMap<ComponentType,HashSet<AggregationTask>>>();
	public static boolean filterByTrafficPercentage=true;
	public static double minimum_percent=3;
	public static int topNlimit= 10;
	static String eGAgentInstallDir = EgInstallInfo.getInstallDir();
	static String NetflowPropertyFile = eGAgentInstallDir + "/NetFlow/config/NetFlow.properties";
	/**
	 * Seconds between statistics reports (the thread sleeps stat_interval * 1000 ms); 0 disables
	 * the statistics thread.
	 */
	int stat_interval;
	/**
	 * Seconds between configuration checks; 0 disables the recheck thread.
	 */
	int config_recheck_period;
	private String egAgent_previousModifiedTime ="";
	/**
	 * Starts empty, so the first comparison in readNetflowConfigAgain always finds the file newer.
	 */
	private String nfProperty_previousModifiedTime ="";
	/**
	 * Key is the text after the last underscore of a process_tainted_packets_for_ key.
	 */
	public static HashMap<String,Boolean> processTaintedRecords = new HashMap<String, Boolean>();
	public static HashMap<String,Boolean> csvWriterFlags = new HashMap<String, Boolean>();
	/**
	 * new String gives a distinct object rather than the interned literal, so this lock is not
	 * shared with unrelated code that synchronizes on the same text.
	 */
	private static String s_lock = new String("statisticsLock");
	/**
	 * Exporter IPs without the leading slash, one per parsed collector.component key; init
	 * recreates the set on each call.
	 */
	public static Set<String> hostIps = new HashSet<String>();
	public static HashMap<String,Double> hostminpercent = new HashMap<String,Double>();
	public static HashMap<String,Integer> topNflows = new HashMap<String,Integer>();
	public static HashMap<String,Boolean> hosttrafficepercentage = new HashMap<String,Boolean>();
	public static HashMap<String,Boolean> iskeySiteTestEnabled = new HashMap<String, Boolean>();
	public static HashMap<String,Boolean> isOffice365Enabled = new HashMap<String, Boolean>();
	public static HashMap<String,Boolean> isSwapFlowEnabled = new HashMap<String, Boolean>();
	
	/**
	 * read collector parameters
	 */
	public synchronized void init() {

		// init is synchronized because the config recheck thread calls it again while the reader
		// and workers are running; each call rebuilds these bundles and the collections below.
		resources = new Resources("NetFlow");
		samplingResource=new Resources("serverSampling");

		String bindAddress;
		
		// Both values are read on every call, but only the first readFlowTraffic setup uses them
		// to bind and size the socket.
		receiveBufferSize = resources.integer ("net.receive.buffer.size");
		localPort = resources.integer (	"net.bind.port");
		bindAddress = "any";
		Params.v9TemplateOverwrite = true;
		Params.template_refreshFromHD = true;
		Params.ip2ipsConvert = resources.isTrue("flow.ip2ipsConvert");
		Params.startTime = resources.getAndTrim("logger.startTime");
		Params.endTime = resources.getAndTrim("logger.endTime");

		if ( bindAddress.equals ("any") )
			localHost = null;
		else {
			try {
				localHost = InetAddress.getByName (bindAddress);
			}
			catch (UnknownHostException e) {
				localHost = null;
			}
			if ( localHost == null )
				Util.logToErrorFile ("ERROR", "Collector",
					"unknown host `" + bindAddress + "'");
		}

		// Version v is enabled at index v - 1, e.g. version 9 is index 8; only versions 5, 9 and
		// 10 can be switched on by properties.
		isVersionEnabled = new boolean[MAX_VERSION];
		isVersionEnabled[0] =  false;
		isVersionEnabled[1] =  false;
		isVersionEnabled[2] =  false;
		isVersionEnabled[3] =  false;
		isVersionEnabled[4] =  resources.isTrue("flow.collector.V5.enabled");	 
		isVersionEnabled[5] =  false;
		isVersionEnabled[6] =  false;
		isVersionEnabled[7] =  false;
		isVersionEnabled[8] =  resources.isTrue("flow.collector.V9.enabled");  
		isVersionEnabled[9] =  resources.isTrue("flow.collector.V10.enabled");
		max_queue_length    =  resources.integer("flow.collector.max_queue_length");
		collector_thread_count 	 =  resources.integer("flow.collector.collector.thread");

		if(collector_thread_count < 1)
		{
			Util.logToErrorFile( "ERROR","Collector","key '" +collector_thread_count+"' must be greater than or equal to one");
		}

		ResourceBundle rb = resources.getResourceBundle ();
		String collector_component_ = "collector.component.";
		String dot_hash = "#";
		String tilde = "~&~";
		int length = collector_component_.length();
		String tainted = "process_tainted_packets_for_";
		String csvwriter = "write_actual_";
		String csvwriter2 = "_csv_data_for_";
		// These three are recreated, while samplingRate, csvWriterFlags and the per-host maps
		// filled below are only overwritten per host, so their existing entries persist across
		// calls.
		hostIps = new HashSet<String>();
		processTaintedRecords = new HashMap<String, Boolean>();
		componentsManaged = new Hashtable <InetAddress,HashSet<ComponentType> >();
		for (Enumeration e = rb.getKeys (); e.hasMoreElements (); ) {
			String tempIp = "";
			String key = (String) e.nextElement();

			if ( key.startsWith (collector_component_) ) {
				InetAddress host = null;
				try {
					host = InetAddress.getByName (key.substring (length, key.indexOf(dot_hash)));
					// InetAddress.toString for a literal address is "/ip", so dropping the first
					// character leaves the bare IP.
					tempIp = host.toString().substring(1);
					if(tempIp != null) {
						hostIps.add(tempIp);
						// The managed IP maps to itself here, and each cluster member below maps
						// to that IP; enqueue checks this map when deciding whether to warn.
						Params.ClustersIps.put(tempIp, tempIp);
					}
					// No entry gives rate 1, "none" keeps 1, 0 is raised to 1, and any other value
					// is read as an integer.
					String sampleRate=samplingResource.getAndTrim(tempIp);
					int rate=1;
					if (sampleRate!=null)
					{
						if (!sampleRate.equals("none")){
							rate= samplingResource.integer(tempIp); 
							if (rate==0)
							{
								rate=1;
							}
						}
					}
					else{
						if(debug) System.err.println("Sampling rate not defined in serverSampling.properties for "+tempIp+", By default setting sampling rate=1");
						rate=1;
					}
					samplingRate.put(tempIp, rate);
				}
				catch (UnknownHostException ex) {
					Util.logToErrorFile ("ERROR",
					"Collector",
					"unknown host '" + host +
					"' in '" + key + "' entry");
					continue;
				}
				try {
					// With only one '#', e.g. collector.component.10.0.0.1#NETFLOW, the start
					// index passes the end index and substring throws
					// StringIndexOutOfBoundsException, which is caught below as the no-cluster
					// case.
					String clusterIpsList = key.substring(key.indexOf(dot_hash) + dot_hash.length(), key.lastIndexOf(dot_hash));
					StringTokenizer clusterIpsToken = new StringTokenizer(clusterIpsList, tilde);
					while(clusterIpsToken.hasMoreElements()) {
						String clusterIp = clusterIpsToken.nextToken();
						// The lookup is only a check; an unresolvable member throws, which ends
						// the loop and skips the remaining members of that key.
						InetAddress.getByName(clusterIp);
						Params.ClustersIps.put(clusterIp, tempIp);
					}
				} 
				catch (UnknownHostException ex) {
					Util.logToErrorFile ("ERROR", "Collector", "Unknown Cluster Ips in '" + host);
				}
				catch(StringIndexOutOfBoundsException ex) {
					//there are no cluster ips specified
				}

				// A name other than NETFLOW, HDX_APPFLOW or WEB_APPFLOW leaves comptype null, and
				// that null is added to the device's set.
				String componentName=key.substring(key.lastIndexOf(dot_hash)+dot_hash.length());
				String periodFromCollectorProp = rb.getString(key);
				HashSet supportedComponents = componentsManaged.get(host);
				ComponentType  comptype = null;
				if(componentName.equals("NETFLOW")) {
					comptype = ComponentType.NETFLOW;
				}
				else if(componentName.equals("HDX_APPFLOW")) {
					comptype = ComponentType.HDX_APPFLOW;
				}
				else if(componentName.equals("WEB_APPFLOW")) {
					comptype = ComponentType.WEB_APPFLOW;
				}
				if( supportedComponents == null || (supportedComponents!=null && supportedComponents.size() == 0) ) {
					supportedComponents = new HashSet<ComponentType>();
					supportedComponents.add(comptype);
					componentsManaged.put(host,supportedComponents);
				}
				else { // device already has another component type; add to its set
					supportedComponents.add(comptype);
				} 
				// Recorded whether the device's set was just created or extended, so each
				// component of a device keeps its own period.
				component_dataFile_retention_period.put(host+"/"+componentName, periodFromCollectorProp);
			}
			else if( key.startsWith(tainted)) {
				String componentip =  key.substring(key.lastIndexOf("_") + 1);
				Boolean isTainted = resources.isTrue(key);
				processTaintedRecords.put(componentip, isTainted);
			}
			else if(key.startsWith(csvwriter)) {
				String componentType = key.substring(csvwriter.length(), key.indexOf(csvwriter2));
				String componentip = key.substring(key.lastIndexOf("_") + 1);
				Boolean writerFlag = resources.isTrue(key);
				csvWriterFlags.put(componentip+componentType, writerFlag);
			}
		}
				
		try {
			// Second pass, because per-host settings need the complete hostIps set built by the
			// key loop above.
			for(String hostip : hostIps)
			{
               if(Params.isNetflowComponent(hostip)) {
                        // Getting exclude and includes
                        int t_includeSrcSize=0,t_includeDstSize=0,t_excludeSrcSize=0,t_excludeDstSize=0;
                        String[] t_includeSrcIp=null,t_includeDstIp=null,t_excludeSrcIp=null,t_excludeDstIp=null;
                        // The list has fixed positions: 0 source excludes, 1 source includes, 2
                        // destination excludes, 3 destination includes; each slot is null when its
                        // key is missing or has no comma-separated tokens.
                        ArrayList includeExcludeIps=new ArrayList();
                       
                        String sourceip_exclude_suffix = "ip.source.excludes_for_";
                        String sourceip_include_suffix = "ip.source.includes_for_";
                        
                        String tempsrcextips =resources.getAndTrim(sourceip_exclude_suffix + hostip);
                        String tempsrcincips =resources.getAndTrim(sourceip_include_suffix + hostip);
                        if(tempsrcextips != null)  
                        {
                            StringTokenizer token = null;
                            token = new StringTokenizer (tempsrcextips, ",");
                            t_excludeSrcIp = new String[token.countTokens()];
                            t_excludeSrcSize=0;
                            if(token.countTokens()==0){
                            t_excludeSrcIp=null;
                            }
                            while (token.hasMoreElements ())
                            t_excludeSrcIp[t_excludeSrcSize++]=token.nextToken();
                        }
                        
                        includeExcludeIps.add(0,t_excludeSrcIp);
                        if(tempsrcincips != null) 
                        {
                            StringTokenizer token = null;
                            token = new StringTokenizer (tempsrcincips, ",");
                            t_includeSrcIp = new String[token.countTokens()];
                            t_includeSrcSize=0;
                            if(token.countTokens()==0){
                            t_includeSrcIp=null;
                            }
                            while (token.hasMoreElements ())
                                t_includeSrcIp[t_includeSrcSize++]=token.nextToken(); 
                        }
                       
                        includeExcludeIps.add(1,t_includeSrcIp);
                      
                        String destinationip_exclude_suffix = "ip.dst.excludes_for_";
                        String destinationip_include_suffix = "ip.dst.includes_for_";
                        String tempdstextips=resources.getAndTrim(destinationip_exclude_suffix + hostip);
                        String tempdstincips=resources.getAndTrim(destinationip_include_suffix + hostip);
                        
                        if(tempdstextips != null) 
                        {
                           StringTokenizer token = null;
                           token = new StringTokenizer (tempdstextips, ",");
                           t_excludeDstIp = new String[token.countTokens()];
                           t_excludeDstSize=0;
                           if(token.countTokens()==0){
                           t_excludeDstIp=null;
                           }
                           while (token.hasMoreElements ())
                              t_excludeDstIp[t_excludeDstSize++]=token.nextToken();
                            	 
                        }
                        
                        includeExcludeIps.add(2,t_excludeDstIp);
                        if(tempdstincips != null) 
                        {
                          StringTokenizer token = null;
                          token = new StringTokenizer (tempdstincips, ",");
                          t_includeDstIp = new String[token.countTokens()];
                          t_includeDstSize=0;
                          if(token.countTokens()==0){
                          t_includeDstIp=null;
                          }
                          while (token.hasMoreElements ())
                             t_includeDstIp[t_includeDstSize++]=token.nextToken(); 
                        }
                        
                        includeExcludeIps.add(3,t_includeDstIp);
                        Params.HostIpIncExc.put(hostip, includeExcludeIps);
                        // Reading percentage and report limit after reading exclude and include
                        
                        double minper = resources.getDouble("minimum_percent_for_"+hostip);
                        // These per-host values are read only for hosts that Params treats as
                        // NetFlow components.
                        hostminpercent.put(hostip,minper);
          
                        int report_limit = resources.integer("report_limit_for_"+hostip);
                        topNflows.put(hostip,report_limit);
          
                        boolean trafpers=resources.isTrue("filter_by_traffic_percentage_for_"+hostip);
                        hosttrafficepercentage.put(hostip,trafpers);
                        
                        boolean iskeySitePresent=resources.isTrue("KeySite_Enabled_"+hostip);
                        iskeySiteTestEnabled.put(hostip,iskeySitePresent);
                        
                        boolean isOffice365 = resources.isTrue("Show_Office365_Traffic_"+hostip);
                        isOffice365Enabled.put(hostip,isOffice365);
                        
                        boolean isSwapFlow =resources.isTrue("InterchangeAddress_for_"+hostip);
                        isSwapFlowEnabled.put(hostip,isSwapFlow);
                        
                        // Reading for include and exclude interfaces
                        
                        HashSet<Integer> includeIfaces = new HashSet<Integer>();
                        HashSet<Integer> excludeIfaces = new HashSet<Integer>();
                        // Interface sets are null when the key is missing or has no tokens;
                        // otherwise each comma-separated token must parse as an integer interface
                        // index.
                        String interface_include_suffix = "interface_includes_for_";
                        String interface_exclude_suffix = "interface_excludes_for_";
                        String tempEXitf= resources.getAndTrim(interface_exclude_suffix + hostip);
                        String tempINitf= resources.getAndTrim(interface_include_suffix + hostip);
                        
                        if(tempINitf == null) 
                        {
                           includeIfaces = null;
                        }
                        else 
                        {
                           StringTokenizer token = null;
                           token = new StringTokenizer (tempINitf, ",");
                           if(token.countTokens()==0){
                               includeIfaces = null;
                           }
                           while (token.hasMoreElements ())
                           includeIfaces.add(Integer.parseInt(token.nextToken()));
                        }
                        
                        Params.includeInterfaceMap.put(hostip, includeIfaces);
                        
                        if(tempEXitf == null) 
                        {
                        excludeIfaces= null;
                        }
                        else 
                        {
                           StringTokenizer token = null;
                           token = new StringTokenizer (tempEXitf, ",");
                           if(token.countTokens()==0){
                           excludeIfaces= null;
                           }
                           while (token.hasMoreElements ())
                           excludeIfaces.add(Integer.parseInt(token.nextToken()));
                        }
                        Params.excludeInterfaceMap.put(hostip, excludeIfaces);
                 }
			}
		}
		catch (NullPointerException e) {
		    // A NullPointerException anywhere in the per-host pass abandons the remaining hosts;
		    // the settings already stored are kept.
		    e.printStackTrace();
			System.err.println(e.toString() + "\n Error in reading the netflow.properties restart the collector");
		}
				
		// Read after the key loop, so the debug print for a missing sampling rate uses the
		// previous value, which is false on the first call.
		debug = resources.isTrue ("enable_collector_debug");
		csv_file_retention_count = resources.integer("csv_file_retention_count");
		max_packets_write_count_in_log = resources.integer("max_packets_write_count_in_log");
		csv_max_flowrecord_per_file =resources.integer("csv_max_flow_record_per_file");
	
		// Example: 250000 is logged and becomes 100000; 99999 is kept.
		if(csv_max_flowrecord_per_file >= 100000)
		{
			Util.logToErrorFile("ERROR", "Collector", "csv_max_flowrecord_per_file value should be less than 100000");
			csv_max_flowrecord_per_file = 100000;
		}
		
		stat_interval           = resources.getInterval ("flow.collector.statistics.interval");
		config_recheck_period   = resources.getInterval ("flow.collector.config_recheck_period");
	}

	public Collector () {
		// init must run first because the storage manager and the threads started later depend on
		// the static configuration it loads.
		init(); 
		flowStorageManager=new FlowStorageManager();
		data_queue = new ConcurrentLinkedQueue();
	}

	/**
	 * Threads start in a fixed order: reader, statistics, config recheck, aggregation, then the
	 * dequeue workers. start then blocks joining the workers, which loop forever, so it returns
	 * only if the join is interrupted.
	 */
	public void start () {
		Util.logToErrorFile ("INFO", "Collector",
		"################################ NETFLOW COLLECTOR STARTED ##############################");
		ServiceThread st = new ServiceThread (this,
		"Starting Reader at " + (localHost == null ? "any" : "" + localHost) + ":" + localPort,"Reader") {
			public void exec () throws Throwable {
				((Collector) obj).readFlowTraffic();
			}
		};
		// Highest priority so the socket is drained ahead of the workers that parse packets.
		st.setPriority (Thread.MAX_PRIORITY);
		st.setDaemon (true);
		st.setName (st.getName () + " - Port reader/Enqueue");
		st.start ();
		
		if(stat_interval != 0)
		{
			st = new ServiceThread (this,
			"Statistics over " +
			Util.toInterval (stat_interval),"Statistics") {
				public void exec () throws Throwable {
					((Collector)obj).logStatistics ();
				}
			};
			st.setDaemon (true);
			st.setName (st.getName () + " - StatisticsLogger");
			st.start ();
		}

		if( config_recheck_period != 0) {
			st = new ServiceThread (this,
				"ConfigRecheck period over " + Util.toInterval (config_recheck_period),
				"ConfigRecheck") {
				public void exec () throws Throwable {
					((Collector)obj).readNetflowConfigAgain();
				}
			};
			st.setDaemon (true);
			st.setName (st.getName () + " - ConfigRecheckLogger");
			st.start ();
		}
		
		// The first recheck pass also calls init and startAggregation;
		// EnabledTasksForAllComponents keeps that second call from starting the same tasks again.
		startAggregation();

		// one dequeuer thread per configured collector thread
		ServiceThread st_array[] = new ServiceThread[collector_thread_count];
		// Every worker polls the same data_queue, so packets from one exporter may be processed by
		// different threads in any order.
		for ( int tcount = 0; tcount < collector_thread_count; ++tcount ) {
			String name = "thread-" + (tcount+1);
			st = new ServiceThread (this, name,name) {
                public void exec () {
					((Collector)obj).dequeue ();
				}
			};
			st_array[tcount] = st;
			st.setName (st.getName () + " - Dequeue");
			st.start ();
		}
		try {
			for(int tcount=0;tcount < collector_thread_count;tcount++)
			{
				st_array[tcount].join();
			}
		}
		catch(InterruptedException e) {
			Util.logToErrorFile("FATAL", "Collector", "Collector - InterruptedException in main thread, exit");
			Util.logToErrorFile("DEBUG", "Collector", e.getMessage());
		}
	}

	public void readFlowTraffic () throws Throwable {
	
		// Sets up the socket once, then loops forever, copying each datagram out of a reused
		// buffer and passing it to enqueue and SendPackets.
		Selector selector = null;
		DatagramChannel channel = null;

		try {
			String pfilename = "netflowdata";
			// An existing netflowdata.log becomes netflowdata1.log (the previous netflowdata1.log
			// is deleted first), so one earlier raw-packet log is kept.
			File source=new File(eGAgentInstallDir+"/NetFlow/logs/"+pfilename+".log");
			File target=new File(eGAgentInstallDir+"/NetFlow/logs/"+pfilename+1+".log");
            int ncount=0;
			if(source.exists())
			{
			  if(target.exists()) target.delete();
			  source.renameTo(target);
			}
			FileWriter fr=new FileWriter(source);
			// An unbound socket on an ephemeral port, used only to forward copies of received
			// datagrams.
			DatagramSocket dsocket = new DatagramSocket();
			DatagramPacket packet=null;
			selector = Selector.open();
			channel = DatagramChannel.open();
			InetSocketAddress isa = new InetSocketAddress (localPort);
			channel.socket().bind (isa);
			// Non-blocking mode is required before a channel can be registered with a Selector.
			channel.configureBlocking (false);
			channel.socket().setReceiveBufferSize(receiveBufferSize);
			SelectionKey clientKey = channel.register (selector, SelectionKey.OP_READ);
			// One 2048-byte buffer is reused for every receive; DatagramChannel.receive silently
			// discards the part of a datagram that does not fit.
			ByteBuffer readBuffer = ByteBuffer.allocateDirect(2048);
			clientKey.attach(readBuffer);
			while( true ) {
				SocketAddress sAddress = null;
				try {
					int n = selector.select();
					if(n > 0) {
						Iterator ite = selector.selectedKeys().iterator();
						while(ite.hasNext()) {
							SelectionKey key = (SelectionKey)ite.next();
							ByteBuffer buffer = (ByteBuffer)key.attachment();
							// clear before receive and flip after, so limit equals the bytes
							// received; the bytes are copied into a fresh array because the buffer
							// is reused for the next datagram.
							buffer.clear();
							ite.remove();							
							channel = (DatagramChannel)key.channel();
							sAddress = channel.receive(buffer);
							buffer.flip();
							byte data[]=new byte[buffer.limit()]; 	
							buffer.get(data);
							packet=new DatagramPacket(data,data.length,sAddress);
							// Forwarding follows queueing and happens for every source, including
							// ones enqueue drops.
							enqueue(packet);
							SendPackets(dsocket, data, sAddress);
						         // At most max_packets_write_count_in_log packets are written; the
						         // file closes when the count is reached, and the unchanged count
						         // stops further writes.
						         if(csvWriterFlags.containsValue(true)){
						            if(ncount < max_packets_write_count_in_log){
                                       fr.write(Arrays.toString(packet.getData())+System.lineSeparator());
								       ncount++;
								       if(ncount == max_packets_write_count_in_log){
                                            fr.close();
								       }
				                   }
							    }
						}
					} 
				}
				catch (IOException e) {
					Util.logToErrorFile ("INFO", "Collector", "Reader Thread  - socket read error: " + e.getMessage() );
					e.printStackTrace();
					// For errors other than an interruption, details of the last packet built are
					// logged; if none was built yet, the resulting exception is caught by the
					// inner handler.
					if(e.getMessage().indexOf("Interrupted") == -1)
					{
						try {
							Util.logToErrorFile("INFO", "Collector", "Checking if socket bound is still bound -  " + channel.isConnected());
							Util.logToErrorFile("INFO", "Collector", "The junk packet: From Address -  " + packet.getAddress());
							Util.logToErrorFile("INFO", "Collector", "Junk packet: length is  " + packet.getLength());
							Util.logToErrorFile("INFO", "Collector", "Junk packet: Offset is " + packet.getOffset());
							Util.logToErrorFile("INFO", "Collector", "Junk packet: get port is  " + packet.getPort());
						}catch (Exception e2) {
							Util.logToErrorFile("WARN", "Collector", "There was an exception in junk packet parsing " + e2.getMessage());
						}
					}

				}
				catch (IllegalArgumentException ill) {
					Util.logToErrorFile ("INFO", "Collector", ill.getMessage());
					try {
						Util.logToErrorFile ("INFO", "Collector", "Reader Thread exception, addressForDebug = " + sAddress);
						if(sAddress != null) {
							Util.logToErrorFile ("INFO", "Collector", "Instance of " + sAddress.getClass().getName());
							Util.logToErrorFile ("INFO", "Collector", "isunresolved="+ (((InetSocketAddress)sAddress).isUnresolved()));
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				catch (Exception ex) {
					Util.logToErrorFile("INFO", "Collector", "Reader Thread - exception occured: " + ex.getMessage());
					ex.printStackTrace(); 
				}
			}//end while(true)...
		}
		finally {
			// Every Exception is caught inside the loop, so this block runs only when setup throws
			// or an Error escapes; it closes the channel registered with the selector.
			Util.logToErrorFile ("WARN", "Collector", 
			"CRITICAL: Reader exception, trying to abort collector module ");
			closeIOChannels (selector);
			
		}
	}

	private void SendPackets (DatagramSocket dsocket,byte[] buffers,SocketAddress addr) throws IOException {
	    try {
			String SourceAddr = addr.toString().substring(1,addr.toString().indexOf(":"));
			IniFile Eg_agent_file=new IniFile(eGAgentInstallDir+"/agent/config/eg_tests.ini");
			String ProdIP = Eg_agent_file.getValue ("Netflow_Duplicate_Packets",SourceAddr);
			StringTokenizer st = new StringTokenizer(ProdIP,",");
			while(st.hasMoreTokens()) {
				String temp = st.nextToken();
				StringTokenizer stt = new StringTokenizer(temp,":");
				InetAddress address = InetAddress.getByName(stt.nextToken());
				int port_no = Integer.parseInt(stt.nextToken());
				DatagramPacket packet = new DatagramPacket(buffers, buffers.length, address, port_no);
				dsocket.send(packet);        	
			}
		}
		catch (Exception ex) {
			if(debug)
			System.err.println("Incorrect Ip or Port number given for sending Duplicate packets");
		}
	}

	public void enqueue (DatagramPacket datagram) {
		// InetAddress text is "/ip", so dropping the first character gives the key form used by
		// Params.ClustersIps.
		InetAddress addr = datagram.getAddress();
		String ip = addr.toString().substring(1);
		boolean itemsPresent = componentsManaged.containsKey(addr);
		boolean hostpresent = Params.ClustersIps.containsKey(ip);
		// A source that is not a componentsManaged key is always dropped; being listed in
		// Params.ClustersIps only suppresses the warning.
		if(!itemsPresent) { 
			if(!hostpresent && !alreadyWarned.contains(addr)) {
				Util.logToErrorFile("WARN", "Collector", "The "+ addr + " component is not managed yet. packets from this device is ignored");
				if(debug) System.err.println("The "+ addr + " component is not managed yet. packets from this device is ignored");
				alreadyWarned.add(addr);
			}
			return;
		}
		if (data_queue.size() > max_queue_length) {
			Util.logToErrorFile ("WARN", "Collector",
			"Reader - the queue is bigger then max_queue_length " +
			data_queue.size() + "/" + max_queue_length);
		}
		
		data_queue.offer (datagram);
		// Counts under the host IP that Params.findHostIp resolves; a missing entry starts at
		// received = 1, processed = 0, flows = 0.
		synchronized(s_lock) {
			long[] stat_array = (long[])deviceStatistics.get(Params.findHostIp(ip));
			if(stat_array != null  && stat_array.length == 3) {
				stat_array[0] += 1;
			}
			else
			{
				stat_array = new long[3];
				stat_array[0] = 1; //received
				stat_array[1] = 0; //processed
				stat_array[2] = 0; //flows
				deviceStatistics.put(Params.findHostIp(ip), stat_array);
			}
		}
		// notifyAll must be called while holding the monitor; because the packet is offered before
		// this point and dequeue rechecks isEmpty under the same monitor, a wakeup is not lost.
		synchronized (data_queue) {
			data_queue.notifyAll();
		}
	}

	public void dequeue () {
		// Each pass polls once. An empty poll waits on the queue monitor and retries; a non-empty
		// poll resets q_empty and processes the packet on this thread.
		Object obj = null;
		boolean q_empty = true;

		while (true) {
			while ( (obj = data_queue.poll()) != null) 
			{
				q_empty = false;
				break;
			}
			
			if (q_empty) {
				try {
					synchronized (data_queue) {
						// Checked under the monitor, so a packet offered since the poll is not missed.
						if (data_queue.isEmpty())
							data_queue.wait();
					}	
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			q_empty = true;

			if ( obj == null ) {
				Util.logToErrorFile ("ERROR", "Collector","Datagram Packet was null." );
				continue;
			}
			try {
				processPacket( (DatagramPacket)obj );
			}
			catch (DoneException e) {
				Util.logToErrorFile ("ERROR", "Collector",
				" Error in processing packet " + e);
			}
		}
	}

	private void processPacket (DatagramPacket datagram) {

		// getData returns the whole array, which readFlowTraffic sized to the received length, so
		// size equals the array length.
		byte[] packet = datagram.getData();
		int size = datagram.getLength();
		String ipAddr= datagram.getAddress().getHostAddress().trim();
			
		synchronized(s_lock) {
			// processed is incremented, and flows adds the two bytes at offset 2 (the record count
			// in NetFlow v5 and v9 headers); packets shorter than 4 bytes add 0. An entry removed
			// by logStatistics since enqueue is recreated with received = 0.
			long[] stat_array = (long[])deviceStatistics.get(Params.findHostIp(ipAddr));
			if(stat_array != null && stat_array.length == 3) {
				stat_array[1] += 1;
				stat_array[2] += size < 4 ? 0 : Util.to_number(packet, 2, 2);
			}
			else
			{
				stat_array = new long[3];
				stat_array[0] = 0;
				stat_array[1] = 1;
				stat_array[2] = size < 4 ? 0 : Util.to_number(packet, 2, 2);
				deviceStatistics.put(Params.findHostIp(ipAddr), stat_array);
			}
		}
		try {
			if ( size < 2 )
			throw new DoneException (" Too short packet ");
			short version = (short)Util.to_number (packet, 0, 2);
			// Only versions 1 to 10 pass, which keeps version - 1 inside the ten-slot array; e.g.
			// version 9 checks index 8, and version 7 is rejected as disabled.
			if ( version > MAX_VERSION || version <= 0 )
			throw new DoneException ("Unsupported version " + version +" from "+ipAddr);
			if ( !isVersionEnabled[version - 1] ) 
			throw new DoneException ("Version " + version + " disabled!! from "+ipAddr);
			
			// The constructed object is not kept; any work happens inside the constructor, which
			// receives the shared flowStorageManager.
			if ( version == 5 )  {
				new V5_Packet (ipAddr, packet,size, flowStorageManager);
			}
			else if  ( version == 9 ) {
				new V9_Packet (ipAddr, packet,size,flowStorageManager);
			}
			else if(version == 10) {
				new IPFIX_Packet (ipAddr,packet,size,flowStorageManager);
			}
			else {
				Util.logToErrorFile ("ERROR", "Collector",	"Unsupported packet version " + version +" from "+ipAddr);
			}
		}//try ends
		catch (DoneException d) {
			d.printStackTrace();
			Util.logToErrorFile ("INFO", "Collector", d.toString());
		}
	}//processPacket () ends

	private synchronized void startAggregation() {
		// For each managed device, a task set is built only for component types not yet recorded
		// in EnabledTasksForAllComponents, and only those new tasks get a thread. Example: a
		// device with NETFLOW and HDX_APPFLOW gets 1 + 3 = 4 threads on the first call and none on
		// later calls.
		if( componentsManaged != null){
			Enumeration devices = componentsManaged.keys();
			while(devices.hasMoreElements()) {
				InetAddress device = (InetAddress)devices.nextElement();
				// Keeps the text after '/', which is the bare IP used as the NfAnalyzer and map
				// key.
				String  deviceip   = device.toString().substring(device.toString().indexOf("/")+1);
				NfAnalyzer aggregator = NfAnalyzer.getInstance(deviceip);
				HashSet<AggregationTask> aTasks = new HashSet<AggregationTask>();
				HashMap<ComponentType,HashSet<AggregationTask>> enabledTasks = EnabledTasksForAllComponents.get(deviceip);
				if(enabledTasks == null) enabledTasks = new HashMap<ComponentType,HashSet<AggregationTask>>();
				HashSet supportedCompTypes = componentsManaged.get(device);
				if(supportedCompTypes.contains(ComponentType.NETFLOW)) { 
					AggregationTask tasksForNparray[] = new AggregationTask[ 1 ];
					tasksForNparray[0] = aggregator.getTask( AggregationType.NF_INTERFACE_SOURCE_DESTINATION_PORT_MATRIX);
					HashSet<AggregationTask> taskSet = enabledTasks.get(ComponentType.NETFLOW);
					if(taskSet == null) {
						taskSet = new HashSet<AggregationTask>();
						taskSet.add(tasksForNparray[ 0 ]);
						enabledTasks.put(ComponentType.NETFLOW, taskSet);
						aTasks.addAll(taskSet);
					}
				}

				if(supportedCompTypes.contains(ComponentType.HDX_APPFLOW)) {
					AggregationTask tasksForAppflow[] = new AggregationTask[ 3 ];
					tasksForAppflow[0] = aggregator.getTask( AggregationType.HDX_GUID_CONNECTIONID_APPID);
					tasksForAppflow[1] = aggregator.getTask( AggregationType.HDX_LICENSE_MATRIX);
					tasksForAppflow[2] = aggregator.getTask( AggregationType.HDX_CHANNELID_MATRIX);
					HashSet<AggregationTask> taskSet = enabledTasks.get(ComponentType.HDX_APPFLOW);
					if(taskSet == null) {
						taskSet = new HashSet<AggregationTask>();
						taskSet.add(tasksForAppflow[ 0 ]);
						taskSet.add(tasksForAppflow[ 1 ]);
						taskSet.add(tasksForAppflow[ 2 ]);
						enabledTasks.put(ComponentType.HDX_APPFLOW, taskSet);
						aTasks.addAll(taskSet);
					}

				}

				if(supportedCompTypes.contains(ComponentType.WEB_APPFLOW)) {
					AggregationTask tasksForAppflow[] = new AggregationTask[ 1 ];
					tasksForAppflow[0] = aggregator.getTask( AggregationType.WEB_TRANSACTIONID_TEMPLATETYPE);
					HashSet<AggregationTask> taskSet = enabledTasks.get(ComponentType.WEB_APPFLOW);
					if(taskSet == null) {
						taskSet = new HashSet<AggregationTask>();
						taskSet.add(tasksForAppflow[ 0 ]);
						enabledTasks.put(ComponentType.WEB_APPFLOW, taskSet);
						aTasks.addAll(taskSet);
					}
				}
				EnabledTasksForAllComponents.put(deviceip, enabledTasks);
				Iterator iterator = aTasks.iterator();
				while(iterator.hasNext()) {
					final AggregationTask task = (AggregationTask)iterator.next();
					try {
						// getTask may yield null for a type; such entries are skipped rather than
						// given a thread.
						if(task == null) continue;
						ServiceThread st  = new ServiceThread ( this,
							task.getAggregationType()+
							" grouping starts" + " for " + deviceip + "-" + task.getComponentType() + " Component"," Aggregator") {
							// Each aggregation thread resets its task before running it.
							public void exec () throws Throwable {
								task.reset ();
                                task.run ();
							}
						};
						st.setName (st.getName () + " - Flow Aggregator");
						st.start ();
					}
					catch (Exception e) { e.printStackTrace(); }
				}
			}
		}
	}

	public static void closeIOChannels(Selector selector) {
		// Cancels every registered key and closes its channel, ignoring IOExceptions so each
		// remaining key is still handled, then closes the selector.
		if (selector == null)
		return;
		Iterator keyIter = selector.keys ().iterator ();
		while (keyIter.hasNext ()) {
			SelectionKey key = (SelectionKey) keyIter.next ();
			try {
				key.cancel ();
				key.channel ().close ();
			} catch (IOException e) {}
		}
		try {
			selector.close ();
	  	} catch (IOException e) {}
	}

	public void logStatistics () throws Throwable {
		long last_now = System.currentTimeMillis ();
		while (true) {			
			// Interruptions are ignored, so the loop continues on the normal cycle.
			try { Thread.sleep ( stat_interval * 1000 ); }	catch (InterruptedException e) { }
			long delta = System.currentTimeMillis () - last_now;
			if(deviceStatistics != null) {
				// A managed device with no statistics entry has sent nothing since the last
				// report.
				for(InetAddress singleDevice : componentsManaged.keySet()) {
					String ipAddr = singleDevice.toString().substring(1);
					if(!deviceStatistics.containsKey(ipAddr)) {
						if(hostIps.contains(ipAddr)) {
							Util.logToErrorFile("INFO","Collector","packets not received from "+ipAddr);
						}
					}
				}
				Enumeration devip = deviceStatistics.keys();
				while(devip.hasMoreElements()) {
					String ipAddr = (String)devip.nextElement();
					long stats[] = null;
					HashMap dStatsArr = null;
					synchronized(s_lock) {
						// Removing the entry under the lock makes each report cover only counts
						// gathered since the previous one. Rates are truncated to two decimals,
						// e.g. 1234 packets over 60 seconds gives 20.566… and is shown as "20.56".
						stats = (long [])deviceStatistics.remove(ipAddr);
						String rate = (((float)stats[0]/stat_interval)+"");
						String rate_flow="";
						rate_flow += (float)stats[2]/stat_interval;		
						// keep at most two digits after the decimal point
						int first = rate.indexOf('.') + 3;
						int flow_first=rate_flow.indexOf('.') + 3;
						if(first < rate.length()) rate = rate.substring(0,first);
						if(flow_first < rate_flow.length()) rate_flow = rate_flow.substring(0,flow_first);

						// Per-interface flow counts are also taken out per report; uncategorized
						// flows are the total minus their sum, e.g. 500 flows with interfaces
						// 3/300 and 7/150 leaves 50.
						dStatsArr = V5_Flow.InterfaceFlows.remove(ipAddr);
						if(dStatsArr == null) dStatsArr = new HashMap();
						Set  keyset = dStatsArr.keySet();
						long category_flows = 0;
						String dStats = "";
						for(long ifaceID : (Set<Long>)keyset) {
							long dStats_tmp[] = (long[])dStatsArr.get(ifaceID);
							if(dStats_tmp != null && dStats_tmp.length == 1)
							{
								dStats  +=  ifaceID+"/"+dStats_tmp[0]+", ";
								category_flows += dStats_tmp[0];
							}
						}
						Util.logToErrorFile("INFO", "Collector", ipAddr + " - Pkts " + stats[0]+"/"+stats[1]+", "+rate +" pkts/sec, Flows "
						+stats[2]+", "+rate_flow+" flows/sec, Queue Length=" + data_queue.size());
						Util.logToErrorFile("INFO", "Collector", ipAddr + " - Unique interfaces-"+keyset.size()+", interfaces/flows "+dStats+"Uncategorized flows-"+ (stats[2]-category_flows));
					}
				}
				// Each address's source/destination counters are logged once and removed through
				// the iterator, so they also reset every interval.
				Iterator iterAddrLogger=V5_Flow.Addrlogger.keySet().iterator();
				while(iterAddrLogger.hasNext()) {
					String ipAddr = (String)iterAddrLogger.next();
					long pr[]=null;
					pr=V5_Flow.Addrlogger.get(ipAddr);
					iterAddrLogger.remove();
					if(pr!=null)
						Util.logToErrorFile("WARN", "Collector", ipAddr + " SrcAddr/DstAddr starts with 0.0 is "+pr[0]+"/"+pr[1]);

				}
			}
		}
	}

	public void readNetflowConfigAgain () throws Throwable {
		File nfPropertyFile;
		while( true ) {
			// The agent's settings are synced into the properties file before its modification
			// time is checked, so a sync that rewrites the file triggers a re-read on this same
			// pass.
			fetchFromeGAgentIniFile();
			nfPropertyFile= new File(NetflowPropertyFile);
			// A missing file ends the loop, which ends the recheck thread; configuration is no
			// longer re-read after that.
			if(!nfPropertyFile.exists() || nfPropertyFile.isDirectory()) {
				Util.logToErrorFile("ERROR","Collector","Configuration File Missing: " + NetflowPropertyFile );
				break;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String nfProperty_currentModifiedTime = sdf.format(nfPropertyFile.lastModified());
			// Timestamps are compared as formatted strings, year first so that a later time sorts
			// higher. The stored value starts empty, so the first pass always re-runs init and
			// startAggregation.
			if( nfProperty_currentModifiedTime.compareTo(nfProperty_previousModifiedTime) > 0) {
				nfProperty_previousModifiedTime = nfProperty_currentModifiedTime;
				// init reloads the maps, then startAggregation starts tasks only for devices or
				// component types that are new.
				init();
				startAggregation();
			}
			// The config_recheck_period value is multiplied by 1000, so it is used as a number of
			// seconds.
			try { Thread.sleep ( config_recheck_period * 1000 ); }	
			catch (InterruptedException e) { }
		}
	}

	public void fetchFromeGAgentIniFile(){
		// The updater receives the last seen agent-file time and returns the time to compare
		// against on the next call.
		UpdateNetflowProperty updater = new UpdateNetflowProperty();
		updater.Update(egAgent_previousModifiedTime);
		egAgent_previousModifiedTime = updater.getPreviousModifiedTime();
	}
	public static int getSamplingrate(String servername){
		// Looked up by bare IP, the form init uses when it fills samplingRate.
		try{
			Integer samplingrate = (Integer)samplingRate.get(servername);
			// Falls back to 1 when there is no entry.
			if(samplingrate == null)return 1;
			return samplingrate;
		}
		catch (Exception e) {
			return 1 ;
		}
	}
  
} //class Collector
