/*
 * Holds server-wide settings as public static fields with defaults, exposed through accessors. The
 * setters are instance methods but write the static fields, so a value set through any instance is
 * seen by every reader of the class.
 */
package com.dalnefen.core.netport.beehive.controler.bean;

import com.dalnefen.core.netport.beehive.baseUtil.FileLoader;

/**
 * 服务器配置
 *
 */
public class ServerConfig {
	public static String subsystemCode = "10000";
	public static String isAuth = "0";
	/**
	 * Read by ThreadPoolService only when its pool is first created, so changing this or
	 * maxRunthreadSize afterwards does not resize the pool.
	 */
	public static int threadQueueSize = 500;	
	public static int maxRunthreadSize = 50;
	public static int requestTimeout = 10;
	public static String charset = "utf-8";
	public static String centerServerIp = "";
	public static int centerServerPort = 0;
	public static String connectType = "";
	public static String registerCode = "";
	public static int readFileType = FileLoader.TYPE_CLASSPATH;

	
	/**
	 * 返回子系统代码
	 * */
	public static String getSubsystemCode() {
		return subsystemCode;
	}
	public void setSubsystemCode(String subsystemCode) {
		ServerConfig.subsystemCode = subsystemCode;
	}
	public String getIsAuth() {
		return isAuth;
	}

	public void setIsAuth(String isAuth) {
		ServerConfig.isAuth = isAuth;
	}

	public int getThreadQueueSize() {
		return threadQueueSize;
	}

	public void setThreadQueueSize(int threadQueueSize) {
		ServerConfig.threadQueueSize = threadQueueSize;
	}

	public int getMaxRunthreadSize() {
		return maxRunthreadSize;
	}

	public void setMaxRunthreadSize(int maxRunthreadSize) {
		ServerConfig.maxRunthreadSize = maxRunthreadSize;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) {
		ServerConfig.requestTimeout = requestTimeout;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		ServerConfig.charset = charset;
	}
	
	
	
}
