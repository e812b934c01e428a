/*
 * Describes the host this subsystem runs on: the subsystem code, a register code read from a file
 * in the project root, the local IP address, OS and Java properties, the working directory and the
 * user name. getIp and getRegisterCode both fall back to a default value instead of failing.
 */
package com.dalnefen.core.netport.beehive.sys;

import com.dalnefen.core.netport.beehive.baseUtil.FileLoader;
import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.core.netport.beehive.controler.bean.ServerConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * 获取子系统的信息
 */
public class Sys_getSubSystemInfo extends BaseWorker{
	
    public Sys_getSubSystemInfo(){}
	
	@Override
	public void impExecute(DataCar car) throws MyException
	{
		//系统编码
		car.put("subsystemCode", ServerConfig.subsystemCode);
		//服务器的标识
		car.put("registerCode", getRegisterCode());
		//服务器IP地址
		car.put("localIp", getIp());
		
		//系统相关信息
		Properties props = System.getProperties();
        car.put("osName", props.getProperty("os.name"));
        car.put("osArch", props.getProperty("os.arch"));
        car.put("osVersion", props.getProperty("os.version"));
        car.put("javaVersion", System.getProperty("java.version"));
        
        //工作目录
        car.put("userDir", FileLoader.getProjectRootDir());
        //用户名称
        car.put("userName", System.getProperty("user.name"));
	}
	
	/**
	 * 获取本机IP
	 * */
	public String getIp()
	{
		// Returned unchanged when the local host cannot be resolved, because the
		// UnknownHostException is swallowed.
		String ip = "0.0.0.0";
		try {
			ip = InetAddress.getLocalHost().getHostAddress();//本机的ip
		} catch (UnknownHostException e){}
		return ip;
	}
	
	/**
	 * 获取服务器的标识
	 */
	public String getRegisterCode()
	{
		//工程根目录
        String path = FileLoader.getProjectRootDir();
        String filePath = path+"/registerCode";
        String s = FileLoader.getTextFileinfo(filePath, FileLoader.TYPE_FILEPATH);
        // When FileLoader returns null the code becomes an empty string, and trim then drops
        // surrounding whitespace such as a trailing newline.
        if(s==null){s = "";}
		return s.trim();
	}
}
