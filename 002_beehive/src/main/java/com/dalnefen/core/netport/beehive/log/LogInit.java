/*
 * Configures log4j from a classpath properties file, config/log4j.properties unless a non-empty
 * path is given; if the file cannot be loaded, a message is printed and logging is left as it was.
 */
package com.dalnefen.core.netport.beehive.log;

import com.dalnefen.core.netport.beehive.baseUtil.FileLoader;

import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class LogInit {
	/**
	 * 日志初始化
	 * */
	public static void init(String classpath){
		String log4j = "config/log4j.properties";
		if(classpath!=null&&classpath.length()>0){
			log4j=classpath;
		}
		Properties pro = FileLoader.loadProByClassPath(log4j);
		if(pro==null){
			System.out.println("日志配置文件未找到:"+log4j);
			return;
		}
		PropertyConfigurator.configure(pro);
		System.out.println("日志配置成功");
	}
}
