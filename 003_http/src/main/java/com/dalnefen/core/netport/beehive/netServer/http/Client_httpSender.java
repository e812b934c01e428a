/*
 * Sends a JSON request to a remote HTTP address through HttpRequest, set up from this object's
 * public fields, and returns the reply as JSON. A new HttpRequest is built on every execute call,
 * so changes to the fields take effect on the next call. Any exception is turned into a reply
 * object instead of being thrown.
 */
package com.dalnefen.core.netport.beehive.netServer.http;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IclientRequest;

import org.json.JSONObject;

public class Client_httpSender implements IclientRequest {
	
	public String clientCode = "S001";
	public String password = ""; 
	public String charset = "utf-8";
	
	/**
	 * Both gzip flags default to true and are passed to HttpRequest unchanged on each call.
	 */
	public boolean requestIsGzip = true;
	public boolean responseIsGzip = true;
	

	@Override
	public JSONObject execute(String toAddres, int remotePort, String remoteServiceName, String serverType,
			JSONObject request) {
		HttpRequest httpclient = new HttpRequest(toAddres);
		httpclient.setClientCode(clientCode);
		httpclient.setRequestIsGzip(requestIsGzip);
		httpclient.setResponseIsGzip(responseIsGzip);
		httpclient.setCharset(charset);
		httpclient.setPassword(password);
		JSONObject outjs;
		try {
			outjs = httpclient.sendMsg(remoteServiceName, request);
		} catch (Exception e) {
			// On failure the caller gets a JSON object whose only key is netError, holding the
			// address and the error message, rather than an exception.
			outjs = new JSONObject();
			outjs.put("netError", "socket connect  to " + toAddres + " error:" + MyException.getErrorMsg(e));
		}
		return outjs;
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public boolean isRequestIsGzip() {
		return requestIsGzip;
	}

	public void setRequestIsGzip(boolean requestIsGzip) {
		this.requestIsGzip = requestIsGzip;
	}

	public boolean isResponseIsGzip() {
		return responseIsGzip;
	}

	public void setResponseIsGzip(boolean responseIsGzip) {
		this.responseIsGzip = responseIsGzip;
	}

}
