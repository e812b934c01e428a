/*
 * Carries one request through the services: head and in hold what arrived, out collects results
 * including resultCode and resultMessage, and session travels both ways. The setters turn null
 * into an empty object, so none of the four is ever null. getRequestJs packs head, body and
 * session for forwarding; getResponsjs answers with a fresh head holding only serverTime.
 */
package com.dalnefen.core.netport.beehive.controler.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 请求数据的车子：head、in(body)、out、session 及已执行的服务路径
 */
public class DataCar {
	private String action = "";
	private JSONObject head = new JSONObject();
	private JSONObject in = new JSONObject();
	private JSONObject out = new JSONObject();
	private JSONObject session = new JSONObject();
	/**
	 * Names of services already run on this car, checked by isRepeatedlyexecute.
	 */
	private List<String> actionpath = new ArrayList<String>();
	public boolean isnext = true;

	public void put(String key, Object value) {
		out.put(key, value);
	}

	public void setCode(String code) {
		out.put("resultCode", code);
	}

	public void setMessage(String message) {
		out.put("resultMessage", message);
	}

	public String getCode() {
		// null until a service sets a code.
		return out.optString("resultCode", null);
	}

	public String getInString(String key) {
		// A missing key gives an empty string.
		return in.optString(key);
	}

	public boolean isRepeatedlyexecute(String action) {
		return actionpath.contains(action);
	}

	public void addActionpath(String action) {
		actionpath.add(action);
	}

	public JSONObject getRequestJs() {
		JSONObject js = new JSONObject();
		// The car's own objects go in, not copies, so later changes to the car show in this
		// result.
		js.put("head", head);
		js.put("body", in);
		js.put("session", session);
		return js;
	}

	public JSONObject getResponsjs() {
		JSONObject js = new JSONObject();
		JSONObject responsehead = new JSONObject();
		responsehead.put("serverTime", System.currentTimeMillis());
		js.put("head", responsehead);
		js.put("body", out);
		js.put("session", session);
		return js;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public JSONObject getHead() {
		return head;
	}

	public void setHead(JSONObject head) {
		this.head = head == null ? new JSONObject() : head;
	}

	public JSONObject getIn() {
		return in;
	}

	public void setIn(JSONObject in) {
		this.in = in == null ? new JSONObject() : in;
	}

	public JSONObject getOut() {
		return out;
	}

	public void setOut(JSONObject out) {
		this.out = out == null ? new JSONObject() : out;
	}

	public JSONObject getSession() {
		return session;
	}

	public void setSession(JSONObject session) {
		this.session = session == null ? new JSONObject() : session;
	}
}
