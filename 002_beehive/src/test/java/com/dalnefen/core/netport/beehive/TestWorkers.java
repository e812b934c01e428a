package com.dalnefen.core.netport.beehive;

import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.baseinterface.IclientRequest;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Workers and a remote client used only by the tests' Spring XML. */
public class TestWorkers {
	public static ConcurrentHashMap<String, JSONObject> seen = new ConcurrentHashMap<String, JSONObject>();

	public static class Zero extends BaseWorker {
		public void impExecute(DataCar car) throws MyException {
			throw new MyException("0", "business stop");
		}
	}

	public static class Sleep extends BaseWorker {
		public void impExecute(DataCar car) throws Exception {
			Thread.sleep(car.getIn().optLong("sleep"));
			car.put("slept", true);
		}
	}

	/** Keeps the last input per action name, with the thread that ran it. */
	public static class Record extends BaseWorker {
		public void impExecute(DataCar car) {
			JSONObject in = new JSONObject(car.getIn().toString());
			in.put("thread", Thread.currentThread().getName());
			seen.put(car.getAction(), in);
		}
	}

	/** Answers as a remote node would; host "down" gives a network error. */
	public static class FakeClient implements IclientRequest {
		public static JSONObject last;

		public JSONObject execute(String toAddres, int remotePort, String remoteServiceName, String serverType, JSONObject request) {
			last = new JSONObject().put("to", toAddres).put("port", remotePort).put("service", remoteServiceName)
					.put("type", serverType).put("request", new JSONObject(request.toString()));
			if ("down".equals(toAddres)) {
				return new JSONObject().put("netError", "refused");
			}
			return new JSONObject().put("body", new JSONObject().put("resultCode", "0").put("remote", remoteServiceName))
					.put("session", new JSONObject().put("token", "t1"));
		}
	}
}
