/*
 * Contract for reporting one completed service call, with its input, result, duration and caller,
 * to logging.
 */
package com.dalnefen.core.netport.beehive.log;

/**
 * 日志统计服务器 调用接口
 * */
public interface ILogServerInterface {
	public void execute(String serviceName,String inJsString,String  resultCode,String resultMessage,long runTime,String clientip,String clientCode);
}
