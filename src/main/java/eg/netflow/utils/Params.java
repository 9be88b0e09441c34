package eg.netflow.utils;

import com.eg.EgInstallInfo;

import eg.netflow.flow.analyzer.ComponentType;
import eg.netflow.flow.collector.Collector;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Settings shared by the collector and the packet parsers. Collector.init fills them.
 */
public class Params {

	public static boolean DEBUG = false;
	public static boolean v9TemplateOverwrite;
	public static boolean template_refreshFromHD;
	public static boolean ip2ipsConvert;
	public static String startTime;
	public static String endTime;
	public static String path = EgInstallInfo.getInstallDir() + "/NetFlow";
	/**
	 * Exporter and cluster addresses, each mapped to its exporter's address.
	 */
	public static HashMap<String, String> ClustersIps = new HashMap<String, String>();
	/**
	 * Per exporter: source excludes, source includes, destination excludes, destination includes.
	 */
	public static HashMap<String, ArrayList> HostIpIncExc = new HashMap<String, ArrayList>();
	public static HashMap<String, HashSet<Integer>> includeInterfaceMap = new HashMap<String, HashSet<Integer>>();
	public static HashMap<String, HashSet<Integer>> excludeInterfaceMap = new HashMap<String, HashSet<Integer>>();
	/**
	 * The include list that the last isIncludes call looked at, null when there was none.
	 */
	public static String[] ipSrcIncludes;
	public static String[] ipDstIncludes;

	public static String findHostIp(String ip) {
		String host = ClustersIps.get(ip);
		return host == null ? ip : host;
	}

	public static boolean isNetflowComponent(String ip) {
		return isComponent(ip, ComponentType.NETFLOW);
	}

	public static boolean isHDXAppFlowComponent(String ip) {
		return isComponent(ip, ComponentType.HDX_APPFLOW);
	}

	public static boolean isWebAppFlowComponent(String ip) {
		return isComponent(ip, ComponentType.WEB_APPFLOW);
	}

	private static boolean isComponent(String ip, ComponentType type) {
		try {
			HashSet<ComponentType> types = Collector.componentsManaged.get(InetAddress.getByName(ip));
			return types != null && types.contains(type);
		}
		catch (UnknownHostException e) {
			return false;
		}
	}

	/**
	 * kind is "Source_Exclude" or "Destination_Exclude".
	 */
	public static boolean isExcludes(String addr, String kind, String router) {
		String[] excludes = ipList(router, kind.equals("Source_Exclude") ? 0 : 2);
		return excludes != null && Arrays.asList(excludes).contains(addr);
	}

	/**
	 * kind is "Source_Include" or "Destination_Include". True when there is no include list.
	 */
	public static boolean isIncludes(String addr, String kind, String router) {
		String[] includes;
		if (kind.equals("Source_Include"))
			includes = ipSrcIncludes = ipList(router, 1);
		else
			includes = ipDstIncludes = ipList(router, 3);
		return includes == null || Arrays.asList(includes).contains(addr);
	}

	private static String[] ipList(String router, int slot) {
		ArrayList lists = HostIpIncExc.get(router);
		return lists == null ? null : (String[]) lists.get(slot);
	}

	public static boolean isInterfaceExclude(int iface, String router) {
		HashSet<Integer> excludes = excludeInterfaceMap.get(router);
		return excludes != null && excludes.contains(iface);
	}

	/**
	 * True when the router has an include set and the interface is not in it.
	 */
	public static boolean isInterfaceInclude(int iface, String router) {
		HashSet<Integer> includes = includeInterfaceMap.get(router);
		return includes != null && !includes.contains(iface);
	}

	public static boolean isAppFlowLoggerEnabled() {
		return Collector.debug;
	}

	public static String getCurrentTime() {
		return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
	}
}
