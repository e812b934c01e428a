/*
 * Handles one raw message from a client and returns the JSON response.
 */
package com.dalnefen.core.netport.beehive.controler.baseinterface;

import org.json.JSONObject;

/**
 * 传输层的请求入口
 */
public interface IcontrolServer {
	public JSONObject execute(Object message, String clientIp, String clientCode);
}
