/*
 * Reports each finished service call by updating the hourly counters in StatisticsTools and
 * sending a JSON record of the call to the configured log collection address through ActionAgent's
 * asynchronous call. Both steps are skipped when no address is set.
 */
package com.dalnefen.core.netport.beehive.log;

import com.dalnefen.core.netport.beehive.baseUtil.DateUtil;
import com.dalnefen.core.netport.beehive.controler.ActionAgent;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志统计服务器 调用接口实现
 * */
public class LogServerImp implements ILogServerInterface {
	private static Logger logger = LoggerFactory.getLogger(LogServerImp.class);
	private String logSubmitServer = "";//日志收集服务地址
	private String subsystemCode = "";	

	@Override
	public void execute(String serviceName,String inJsString, String resultCode,
			String resultMessage,long runTime,String clientip,String clientCode) {
		//1 没配置日志收集服务器直接退出
		if(logSubmitServer == null ||logSubmitServer.length() == 0 || "null".equalsIgnoreCase(logSubmitServer) ){
			return;
		}
		//次数及错误统计
		StatisticsTools.setServerNumber(serviceName, resultCode, resultMessage);	
		//封装参数 发送记录
		JSONObject submitlog = new JSONObject();
		submitlog.put("subsystemCode",subsystemCode);
		submitlog.put("createTime", DateUtil.getNow(null));
		submitlog.put("serviceName", serviceName);
		submitlog.put("runTime", runTime);
		submitlog.put("resultCode", resultCode);
		submitlog.put("resultMessage", resultMessage);
		submitlog.put("inString", inJsString);
		submitlog.put("clientCode", clientCode);
		ActionAgent.executeAsynServer(this.logSubmitServer, submitlog);
	}
	public String getLogSubmitServer() {
		return logSubmitServer;
	}
	public void setLogSubmitServer(String logSubmitServer) {
		this.logSubmitServer = logSubmitServer;
	}
	public String getSubsystemCode() {
		return subsystemCode;
	}
	public void setSubsystemCode(String subsystemCode) {
		this.subsystemCode = subsystemCode;
	}
	
	
}
