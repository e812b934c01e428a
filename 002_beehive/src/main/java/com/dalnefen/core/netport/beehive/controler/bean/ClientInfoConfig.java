/*
 * Keeps the client rows by clientCode, each a JSON object, and reloads them from
 * clientInfoNotice.properties in the working directory when that file is newer than the loaded
 * rows. Every getter goes through getClientInfoConfig, so each lookup checks the file's time
 * first. load fills a new map and swaps it in whole, so readers never see a half-filled map.
 */
package com.dalnefen.core.netport.beehive.controler.bean;

import com.dalnefen.core.netport.beehive.baseUtil.FileLoader;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 客户端信息：clientCode={json}，json 含 password、minaPwd、isMinaGzip 等
 */
public class ClientInfoConfig {
	private static ConcurrentHashMap<String, JSONObject> clientMap = new ConcurrentHashMap<String, JSONObject>();
	// 当前行的时间：磁盘文件为其修改时间，classpath 为读取时间；0 为未加载
	private static volatile long loadedTime = 0;

	/**
	 * 按 ServerConfig.readFileType 从 classpath 或磁盘读取
	 */
	public static void loadNoticConfig(String path) {
		load(path, ServerConfig.readFileType);
	}

	private static synchronized void load(String path, int type) {
		// The time is taken before the read, so a write landing during it still leaves the file
		// newer for the next check.
		long time = type == FileLoader.TYPE_CLASSPATH ? System.currentTimeMillis() : new File(path).lastModified();
		Properties pro = FileLoader.loadPro(path, type);
		if (pro == null) {
			return;
		}
		ConcurrentHashMap<String, JSONObject> newMap = new ConcurrentHashMap<String, JSONObject>();
		for (String key : pro.stringPropertyNames()) {
			newMap.put(key, new JSONObject(pro.getProperty(key)));
		}
		clientMap = newMap;
		loadedTime = time;
	}

	public static JSONObject getClientInfoConfig(String clientCode) {
		// 工作目录下 Sys_setClientInfo 写入的文件比当前行新时重新读取
		File file = new File(FileLoader.getProjectRootDir(), "clientInfoNotice.properties");
		// A missing file has lastModified 0, never greater than loadedTime, so nothing is read.
		if (file.lastModified() > loadedTime) {
			load(file.getPath(), FileLoader.TYPE_FILEPATH);
		}
		if (clientCode == null) {
			return null;
		}
		return clientMap.get(clientCode);
	}

	public static String getPassword(String clientCode) {
		return getField(clientCode, "password");
	}

	public static String getMinaPwd(String clientCode) {
		return getField(clientCode, "minaPwd");
	}

	public static String getIsMinaGzip(String clientCode) {
		return getField(clientCode, "isMinaGzip");
	}

	private static String getField(String clientCode, String field) {
		JSONObject row = getClientInfoConfig(clientCode);
		return row == null ? null : row.optString(field, null);
	}
}
