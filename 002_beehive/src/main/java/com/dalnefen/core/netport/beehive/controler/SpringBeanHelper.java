/*
 * Holds the process-wide Spring ApplicationContext in the static field cx and looks up service
 * beans by name for ActionAgent. The context comes from whichever happens first: init from the
 * classpath, initFileSystem from disk, or Spring calling setApplicationContext. Later attempts
 * keep the existing context. After loading, setAnotherName re-registers services under their
 * fixedServerName.
 */
package com.dalnefen.core.netport.beehive.controler;

import com.dalnefen.core.netport.beehive.baseUtil.FileLoader;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IModel;
import com.dalnefen.core.netport.beehive.controler.bean.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * spring 接口ApplicationContextAware
 * 
 * 
 */
public class SpringBeanHelper implements ApplicationContextAware {
	private static Logger logger = LoggerFactory.getLogger(SpringBeanHelper.class);
	/**
	 * spring 配置文件
	 */
	public static ApplicationContext cx = null;

	/**
	 * 获取spring配置文件中的bean
	 * 
	 * @param beanId
	 * @return
	 */
	public static Object getBean(String beanId) {
		// Returns null for an empty id or an id with no bean, and loads the default classpath
		// configuration on first use.
		if (beanId == null || beanId.length() == 0)
			return null;
		init(null);
		try {
			return cx.getBean(beanId);
		} catch (NoSuchBeanDefinitionException e) {
		}
		return null;
	}


	/**
	 * 单例模式加载spring配置文件
	 * 
	 * @param configpath
	 */
	public static synchronized void init(String configpath) {
        // Set on every call, even when the context already exists, because getBean calls this
        // method each time.
        ServerConfig.readFileType=FileLoader.TYPE_CLASSPATH;
		if (cx == null) {
			if (configpath == null) {
				cx = new ClassPathXmlApplicationContext(FileLoader.getAllFileNameList("config/spring","xml"));
				logger.info("classpath:config/spring/*");
			} else if (configpath.endsWith("/*") || configpath.endsWith("/") ) {
				configpath=configpath.replace("/*", "");
				cx = new ClassPathXmlApplicationContext(FileLoader.getAllFileNameList(configpath,"xml"));
				logger.info("classpath:" + configpath + "*");
			}else{
				if(configpath.endsWith("xml")){
					cx = new ClassPathXmlApplicationContext(configpath);
				}else{
					cx = new ClassPathXmlApplicationContext(FileLoader.getAllFileNameList(configpath,"xml"));
				}
				logger.info("classpath:" + configpath);
			}
			setAnotherName();
			logger.info("bean num:" + cx.getBeanDefinitionCount());
		}
	}
	

	/**
	 * 加载spring配置文件
	 * @param filePath
	 * @throws IOException 
	 */
	public void initFileSystem(String filePath) throws IOException {
        ServerConfig.readFileType=FileLoader.TYPE_FILEPATH;
		if (cx == null) {
			if (filePath == null) {
				// The empty File resolves against the working directory, so the default location
				// is config/spring under it.
				File directory = new File("");
				String courseFile = directory.getCanonicalPath();
				cx = new FileSystemXmlApplicationContext(FileLoader.getFileNameList(courseFile+"/config/spring","xml"));
				logger.info("path:"+courseFile+"/config/spring/*");
			} else if (filePath.endsWith("/*")||filePath.endsWith("/")) {
				filePath=filePath.replace("/*", "");
				cx = new FileSystemXmlApplicationContext(FileLoader.getFileNameList(filePath,"xml"));
				logger.info("path:" + filePath + "*");
			} else{
				if(filePath.endsWith("xml")){
					cx = new FileSystemXmlApplicationContext(filePath);
				}else{
					cx = new FileSystemXmlApplicationContext(FileLoader.getFileNameList(filePath,"xml"));
				}
				logger.info("path:" + filePath);
			}
			setAnotherName();
			logger.info("bean num:" + cx.getBeanDefinitionCount());
		}
	}

	/**
	 * 设置serverName名称。<br/>
	 * 如果是虚拟的名称，则再加载时将服务别名设置到spring配置文件中
	 * 
	 */
	public static void setAnotherName() {
		if(cx==null) return;
		DefaultListableBeanFactory acf = (DefaultListableBeanFactory) cx.getAutowireCapableBeanFactory();
		String[] beanids=cx.getBeanDefinitionNames();
	    for(int i=0;i<beanids.length;i++){
	    	String serviceName=beanids[i];
	    	try{
	    		// Creates each bean to inspect it; a bean that is not an IModel, lacks a public
	    		// getFixedServerName or fails to build is skipped by the empty catch.
	    		IModel obj= (IModel)cx.getBean(serviceName);
	    		if(obj!=null){
	    			Class c = obj.getClass();  
	    			Method m=c.getMethod("getFixedServerName");
		    		String another=(String)m.invoke(obj);
		    		if(another!=null && another.length()>0){
		        		try{
		        			// The definition is only moved when no bean has the new name yet;
		        			// afterwards a bean "userQuery" with fixedServerName "user.query" is
		        			// found only as "user.query".
		        			cx.getBean(another);
		        		}catch(NoSuchBeanDefinitionException e){
		        			acf.registerBeanDefinition(another, acf.getBeanDefinition(serviceName));
		        			acf.removeBeanDefinition(serviceName);
		        		}
		        	}
	    		}
	    	}catch(Exception e){}
	    }
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Only the first context is kept, so one loaded by init or initFileSystem before Spring
		// calls this method stays in use.
		if(cx==null){
			cx=applicationContext;
			setAnotherName();
			logger.info("bean num:" + cx.getBeanDefinitionCount());
		}
		logger.info("spring config init");
	}
	

}
