/*
 * Merges per-name results of several service runs into one JSON object.
 */
package com.dalnefen.core.netport.beehive.controler.baseinterface;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 多服务执行结果的汇总回调
 */
public interface IDistributedCallback {
	public JSONObject execute(HashMap<String, JSONObject> resultMap);
}
