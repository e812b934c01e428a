/*
 * Forwards a request held in a DataCar to a remote service over TCP and stores the reply body back
 * into the same car. impExecute builds a new TcpSocketEncryptClient on each call from the
 * configured server address, port and timeout, so no connection is kept between calls. A transport
 * failure reported by the client becomes a MyException.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.client;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IclientRequest;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;

import org.json.JSONObject;

public class ClientActionAgent extends BaseWorker {
	public String toServerIp = "";
	public int toServerPort = 0;
	public String toServiceName = "";
	public int timeOut = 1000 * 60;
	public IclientRequest clientReq;

	/**
	 * The request JSON is sent under toServiceName. If the reply has no "body" object,
	 * optJSONObject yields null and that null is stored as the car's output.
	 */
	public void impExecute(DataCar car) throws MyException, Exception {
		TcpSocketEncryptClient client = new TcpSocketEncryptClient(this.toServerIp, this.toServerPort);
		// One value serves as both the connect timeout and the per-read socket timeout in sendMsg.
		// The default is 60000 ms, that is one minute.
		client.setTimeout(this.timeOut);
		JSONObject out = client.sendExcute(this.toServiceName, car.getRequestJs());
		// sendMsg never throws for network errors and instead returns a JSON object with a
		// netError text. Any non-empty netError is turned into error code "-1000" carrying that
		// text.
		if (out.optString("netError", "").length() > 0)
			throw new MyException("-1000", out.optString("netError", ""));
		car.setOut(out.optJSONObject("body"));
	}

	public String getToServerIp() {
		return this.toServerIp;
	}

	public void setToServerIp(String toServerIp) {
		this.toServerIp = toServerIp;
	}

	public String getToServiceName() {
		return this.toServiceName;
	}

	public void setToServiceName(String toServiceName) {
		this.toServiceName = toServiceName;
	}

	public int getTimeOut() {
		return this.timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public int getToServerPort() {
		return this.toServerPort;
	}

	public void setToServerPort(int toServerPort) {
		this.toServerPort = toServerPort;
	}

	public IclientRequest getClientReq() {
		return this.clientReq;
	}

	public void setClientReq(IclientRequest clientReq) {
		this.clientReq = clientReq;
	}
}
