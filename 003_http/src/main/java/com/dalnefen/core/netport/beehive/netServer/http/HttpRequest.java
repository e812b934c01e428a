/*
 * Sends one service call as a signed form POST. The JSON request is optionally gzipped,
 * Base64-encoded and posted with clientCode, time and an MD5 key over data, password and time; the
 * reply is decoded back the same way. The setters configure an instance before sendMsg, and both
 * gzip flags must match what the receiving node expects.
 */
package com.dalnefen.core.netport.beehive.netServer.http;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;
import com.dalnefen.core.netport.beehive.baseUtil.DateUtil;
import com.dalnefen.core.netport.beehive.baseUtil.MD5v2;
import com.dalnefen.core.netport.beehive.baseUtil.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 调用另一节点 DataReceiveServlet 的签名请求
 */
public class HttpRequest {
	private String url;
	private String clientCode = "";
	private String password = "";
	private String charset = "utf-8";
	private boolean requestIsGzip = true;
	private boolean responseIsGzip = true;

	public HttpRequest(String url) {
		this.url = url;
	}

	public JSONObject sendMsg(String serviceName, JSONObject request) throws Exception {
		JSONObject requestjs = request;
		// A request without a head becomes the body of a new envelope; one with a head is changed
		// in place, so the caller's object gets the serviceName.
		if (request.optJSONObject("head") == null) {
			requestjs = new JSONObject();
			requestjs.put("head", new JSONObject().put("serviceName", serviceName));
			requestjs.put("body", request);
		} else {
			request.getJSONObject("head").put("serviceName", serviceName);
		}
		byte[] msgbyte = requestjs.toString().getBytes(charset);
		if (requestIsGzip) {
			msgbyte = ByteTools.gZip(msgbyte);
		}
		String data = StringUtil.base64ecoder(msgbyte);
		String time = DateUtil.getNow("yyyyMMddHHmmss");
		// The key covers data, password and the second-precision time, so a wrong password or a
		// stale time is answered with code 2010 by the servlet in HttpAppIT.
		String key = MD5v2.md532(data + password + time);
		String form = "clientCode=" + URLEncoder.encode(clientCode, "UTF-8") + "&time=" + time
				+ "&data=" + URLEncoder.encode(data, "UTF-8") + "&key=" + key;

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		String reply;
		try (InputStream in = conn.getInputStream()) {
			reply = new String(in.readAllBytes(), charset);
		}
		if (responseIsGzip) {
			reply = new String(ByteTools.unGZip(StringUtil.base64Decoder2byte(reply)), charset);
		} else if (!reply.startsWith("{")) {
			reply = new String(StringUtil.base64Decoder2byte(reply), charset);
		}
		return new JSONObject(reply);
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setRequestIsGzip(boolean requestIsGzip) {
		this.requestIsGzip = requestIsGzip;
	}

	public void setResponseIsGzip(boolean responseIsGzip) {
		this.responseIsGzip = responseIsGzip;
	}
}
