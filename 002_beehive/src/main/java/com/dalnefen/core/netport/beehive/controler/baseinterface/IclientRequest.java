/*
 * Calls a named service at a remote address and port and returns its JSON reply.
 */
package com.dalnefen.core.netport.beehive.controler.baseinterface;

import org.json.JSONObject;

/**
 * 远程服务请求接口
 */
public interface IclientRequest {
	public JSONObject execute(String toAddres, int remotePort, String remoteServiceName, String serverType, JSONObject request);
}
