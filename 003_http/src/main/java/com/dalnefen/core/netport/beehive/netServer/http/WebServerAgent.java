/*
 * Checks a client's signed request and passes its decoded message to a control service. The
 * request time must lie within ServerConfig.requestTimeout minutes of the server clock, and key
 * must equal the MD5 of data, the client's password and time. Only then is data Base64-decoded,
 * gunzipped unless the client is configured otherwise, and decoded with ServerConfig.charset. The
 * control service is the Spring bean named by the static controlService, or a new ControlServerImp
 * when that is null.
 */
package com.dalnefen.core.netport.beehive.netServer.http;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;
import com.dalnefen.core.netport.beehive.baseUtil.DateUtil;
import com.dalnefen.core.netport.beehive.baseUtil.MD5v2;
import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.baseUtil.StringUtil;
import com.dalnefen.core.netport.beehive.controler.SpringBeanHelper;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IcontrolServer;
import com.dalnefen.core.netport.beehive.controler.baseinterface.baseimp.ControlServerImp;
import com.dalnefen.core.netport.beehive.controler.bean.ClientInfoConfig;
import com.dalnefen.core.netport.beehive.controler.bean.ServerConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerAgent {
	private static final Logger log = LoggerFactory.getLogger(WebServerAgent.class);
	public static String controlService = null;
	
	
	public JSONObject executeServer(String clientCode , String time,String key,String data,String clientIp) throws Exception{
		// Any missing parameter gives code 2011 before parsing or signing is attempted.
		if (clientCode == null || time == null || key == null || data == null) {
			return MyException.getResponseJSON("2011", "request data is error");
		}

		Date requestTime = DateUtil.String2Date(time, "yyyyMMddHHmmss");
		long creatTime = requestTime.getTime();
		long newTime = System.currentTimeMillis();
		// The absolute difference accepts clocks that are ahead as well as behind: with
		// requestTimeout 5, anything more than 300000 ms off in either direction is rejected with
		// 2010.
		long temp = Math.abs(newTime - creatTime);
		if (temp > ServerConfig.requestTimeout * 60 *1000) {
			log.warn(clientCode+"\t"+clientIp+"\toverdue");
			return MyException.getResponseJSON("2010", "overdue");
		}

		String password = ClientInfoConfig.getPassword(clientCode);
		String md5str = data + password + time;
		String md5key = MD5v2.md532(md5str);
		// Both sides are lowercased so the hex case of key does not matter, and
		// MessageDigest.isEqual compares them in time that does not depend on where they differ. A
		// mismatch also returns 2010, the same reply as a late request.
		if (!MessageDigest.isEqual(md5key.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
				key.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
			log.warn("requestkey:" + key + "\tclientCode:" + clientCode);
			return MyException.getResponseJSON("2010", "overdue");
		}
		byte[] reqbyte = StringUtil.base64Decoder2byte(data);
		String isGZip = "1";

		JSONObject jsconfig = ClientInfoConfig.getClientInfoConfig(clientCode);
		if (jsconfig != null) {
			isGZip = jsconfig.optString("httpRequestIsGzip", "1");
		}
		String message;
		if ("1".equals(isGZip)) {
			byte[] inbyte = ByteTools.unGZip(reqbyte);
			message = new String(inbyte, ServerConfig.charset);
		} else {
			message = new String(reqbyte, ServerConfig.charset);
		}

		IcontrolServer control = null;
		if (controlService != null) { // 自定义service入口执行
			control = (IcontrolServer) SpringBeanHelper.getBean(controlService);
		} else { // 默认服务入口执行
			control = new ControlServerImp();
		}
		if (control != null) {
			return control.execute(message, clientIp, clientCode);
		} else {
			log.error("controlServer is not find");
			return MyException.getResponseJSON("2012", "service error");
		}
	}
}
