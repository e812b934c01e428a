/*
 * Keeps an in-memory registry of remote service endpoints, loaded once from a properties file and
 * handed out per service key. getRemoteService triggers the load on first use and then delegates
 * to getZkService. For keys with several endpoints, getZkService may re-sort the list by each
 * entry's runTime counter, then takes the head entry and adds one to its counter. getCompState and
 * compataService share the per-key flag in zkCompataStateMap, so only one caller re-sorts a list
 * at a time, and both reading the head and sorting lock the list itself.
 */
package com.dalnefen.core.netport.beehive.controler.bean;

import com.dalnefen.core.netport.beehive.baseUtil.CompataJSONList;
import com.dalnefen.core.netport.beehive.baseUtil.FileLoader;
import com.dalnefen.core.netport.beehive.baseUtil.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 远程服务配置中心 仿zookeeper 
 *
 */
public class RemoteServiceConfig {
	/**
	 * Maps a properties key to its endpoint objects; the lists are plain ArrayLists, so code that
	 * reorders or reads them locks on the list.
	 */
	public static ConcurrentHashMap<String, List<JSONObject>> zkServiceMap = new ConcurrentHashMap<String, List<JSONObject>>();
	/**
	 * Per-key sort flag: "1" means a caller has claimed the re-sort, while any other value,
	 * including absent, lets the next caller claim it.
	 */
	public static ConcurrentHashMap<String, String> zkCompataStateMap = new ConcurrentHashMap<String, String>();
	public static volatile boolean isLoadSucceed = false;
	public static int timeOutSecond = 30;
	public static long maxResetTime = 200000000L;
	
	public static JSONObject getRemoteService(String serviceName){
		if(isLoadSucceed == false){
			// Checked again under the lock, so threads arriving together load the file once.
			synchronized(RemoteServiceConfig.class){
				if(isLoadSucceed == false) loadConfig();
			}
		}
		return getZkService(serviceName);
	}
	/**
	 * 获取服务地址，按运行次数排序选取使用次数最少的服务
	 * */
	public static JSONObject getZkService(String serviceName) {
		List<JSONObject> zkServicelist = zkServiceMap.get(serviceName);
		if (zkServicelist == null) {
			return null;
		}
		int size = zkServicelist.size();
		if (size == 0) {
			return null;
		} else if (size == 1) {
			return zkServicelist.get(0);
		} else {
			// Returns false only to the caller that flips the flag to "1", so concurrent callers
			// skip sorting and take the current head.
			boolean compstate = getCompState(serviceName);
			if (compstate == false) {
				compataService(zkServicelist,serviceName);
			}
			// Read under the list's lock, so a sort in progress on another thread is not seen.
			JSONObject js;
			synchronized(zkServicelist){
				js = zkServicelist.get(0);
			}
			// Single-entry lists return above without counting; here a head with runTime 7 becomes
			// 8.
			setRunTime(js, 1L);
			return js;
		}
	}
	/**
	 * 修正运行时间写入计数
	 * @param remoteConfig
	 * @param newRuntime
	 */
	public static void setRunTime(JSONObject remoteConfig,long newRuntime){	
		synchronized(remoteConfig){
			long oldrunTime =  remoteConfig.optLong("runTime",0L) ;
			long sumTime = oldrunTime + newRuntime;
			remoteConfig.put("runTime", sumTime);
		}
	}
	public static synchronized boolean getCompState(String serviceName){
		String compState = zkCompataStateMap.get(serviceName);
		if("1".equals(compState)){
			return true;
		}
		zkCompataStateMap.put(serviceName, "1");
		return false;
	}
	/**
	 * 重整服务使用 进行排序，在根据使用次数是否超过指定的次数对其间进行清零；
	 * 
	 * */
	public static void compataService(List<JSONObject> zkServicelist,String serviceName){
		if(zkServicelist.size()==0){
			return;
		}
		synchronized(zkServicelist){
			//进行整理	
			CompataJSONList c = new CompataJSONList();
			c.key = "runTime";
			c.setSorttype("esc");
			c.keyType = "int";
			Collections.sort(zkServicelist,c);
			//如果第一个服务到达最大值就进行清0
			if(zkServicelist.get(0).optLong("runTime", 0L) >= maxResetTime){
				 for(JSONObject js:zkServicelist){
					 js.put("runTime",0);
				 }
			}	
			// Releasing the flag lets the next getZkService call sort again.
			zkCompataStateMap.put(serviceName, "0");
			 return;
		}
	}
	/**
	 * 重载服务配置文件
	 * */
	public static void  loadConfig(){
		 System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");//启用旧版归并排序
		 loadConfig(null);
	}
	/**
	 * 重载编列服务配置文件
	 * */
	private static void loadConfig(String classPath) {
		String filePath = "config/remoteServiceConfig.properties";
		if (classPath != null) {
			filePath = classPath;
		}
		Properties pro = FileLoader.loadProByClassPath(filePath);
		if (pro == null) {
			// Marked loaded even when the file cannot be read, so later calls do not retry the
			// load.
			isLoadSucceed = true;
			return;
		}
		Object[] keys = pro.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			String value = pro.getProperty(key);
			if (value == null || value.length() == 0) {
				continue;
			}
			// A value such as host|port|target|type becomes host,port,target,type before
			// splitting; values with fewer than four fields are skipped.
			value = value.replace("|", ",");
			String[] vtemp = StringUtil.split(value, ",");
			if (vtemp.length < 4) {
				continue;
			}
			JSONObject configjs = new JSONObject();
			configjs.put("toServerIp", vtemp[0].trim());
			configjs.put("toServerPort", vtemp[1].trim());
			configjs.put("toServiceName", vtemp[2].trim());
			configjs.put("serverType", vtemp[3].trim());
			configjs.put("runTime", 0);
			configjs.put("fromServiceName", key);
			String serverAddresstemp = vtemp[0] + ":" + vtemp[1];
			configjs.put("serverAddresstemp", serverAddresstemp);
			List<JSONObject> jslist = zkServiceMap.get(key);
			if (jslist == null) {
				jslist = new ArrayList<JSONObject>();
				jslist.add(configjs);
				zkServiceMap.put(key, jslist);
			} else {
				jslist.add(configjs);
			}

		}
		isLoadSucceed = true;
	}

}
