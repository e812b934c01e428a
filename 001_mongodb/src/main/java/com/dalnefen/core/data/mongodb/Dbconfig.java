/*
 * Reads one named database connection row from dbConfigNotice.properties in the working directory,
 * rereading the file on each getConfig call, and hands out its fields through optString, so a
 * missing field reads as an empty string. getPoolsAddrsInfo turns an ip:port list into JSON
 * objects.
 */
package com.dalnefen.core.data.mongodb;

import com.dalnefen.core.netport.beehive.baseUtil.FileLoader;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据库配置：工作目录下 dbConfigNotice.properties 中 callName={json} 的一行（Sys_setDatabaseConfig 写入），每次读取最新内容
 */
public class Dbconfig {
	private JSONObject row;

	private Dbconfig(JSONObject row) {
		this.row = row;
	}

	/**
	 * 没有该配置时返回 null
	 */
	public static Dbconfig getConfig(String name) {
		Properties pro = FileLoader.loadPro(FileLoader.getProjectRootDir() + "/dbConfigNotice.properties", FileLoader.TYPE_FILEPATH);
		String value = pro == null ? null : pro.getProperty(name);
		// A value that is not valid JSON throws here instead of returning null.
		return value == null ? null : new Dbconfig(new JSONObject(value));
	}

	/**
	 * "ip:port,ip:port" 转为 [{"ip":...,"port":...}]
	 */
	public static JSONArray getPoolsAddrsInfo(String poolsAddrs) {
		JSONArray out = new JSONArray();
		for (String addr : poolsAddrs.split(",")) {
			String[] ipport = addr.trim().split(":");
			// Entries without exactly one colon are dropped, so "a:1, b, c:2:3" gives only {ip:a,
			// port:1}; the port stays a string.
			if (ipport.length == 2) {
				out.put(new JSONObject().put("ip", ipport[0]).put("port", ipport[1]));
			}
		}
		return out;
	}

	public String getHost() {
		return row.optString("host");
	}

	public String getPort() {
		return row.optString("port");
	}

	public String getDbname() {
		return row.optString("dbname");
	}

	public String getUsername() {
		return row.optString("username");
	}

	public String getPassword() {
		return row.optString("password");
	}

	public String getPoolsAddrs() {
		return row.optString("poolsAddrs");
	}

	/**
	 * 未配置时为驱动默认的 100
	 */
	public int getPoolsize() {
		return row.optInt("poolsize", 100);
	}
}
