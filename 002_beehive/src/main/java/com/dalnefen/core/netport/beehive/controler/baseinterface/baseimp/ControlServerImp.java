/*
 * Turns a raw message into a service run: the text is parsed as JSON, its head, body and session
 * fill a new DataCar, ActionAgent runs the service named in the head, and the car's response is
 * returned. When a logServer bean exists it also gets the name, request text, result code, message
 * and elapsed milliseconds.
 */
package com.dalnefen.core.netport.beehive.controler.baseinterface.baseimp;

import com.dalnefen.core.netport.beehive.baseUtil.JsonTools;
import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.ActionAgent;
import com.dalnefen.core.netport.beehive.controler.SpringBeanHelper;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IcontrolServer;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.core.netport.beehive.log.ILogServerInterface;

import org.json.JSONObject;

/**
 * 默认的请求入口：解析请求报文，执行服务，并把调用交给 logServer 统计
 */
public class ControlServerImp implements IcontrolServer {

	@Override
	public JSONObject execute(Object message, String clientIp, String clientCode) {
		String request = String.valueOf(message);
		JSONObject injs = JsonTools.string2Json(request);
		// Unparsable text gets code 2011 without running or logging anything.
		if (injs == null) {
			return MyException.getResponseJSON("2011", "request data is error");
		}
		long starttime = System.currentTimeMillis();
		DataCar car = new DataCar();
		car.setHead(injs.optJSONObject("head"));
		car.setIn(injs.optJSONObject("body"));
		car.setSession(injs.optJSONObject("session"));
		// Written after the head is taken from the request, so these overwrite any values the
		// client sent under the same keys.
		car.getHead().put("clientIp", clientIp);
		car.getHead().put("clientCode", clientCode);
		String serviceName = car.getHead().optString("serviceName");
		ActionAgent.executAction(serviceName, car);
		ILogServerInterface logServer = (ILogServerInterface) SpringBeanHelper.getBean("logServer");
		if (logServer != null) {
			logServer.execute(serviceName, request, car.getCode(), car.getOut().optString("resultMessage"),
					System.currentTimeMillis() - starttime, clientIp, clientCode);
		}
		return car.getResponsjs();
	}
}
