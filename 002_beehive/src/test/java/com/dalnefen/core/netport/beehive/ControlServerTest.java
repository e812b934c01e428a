/*
 * Runs requests through ControlServerImp.execute and checks the reply envelope. For a failed call
 * it also checks the static counters in StatisticsTools and the record that the Record worker
 * keeps in TestWorkers.seen. It also covers code 2011 for text that is not JSON, and LogInit
 * reloading the log config from the classpath.
 */
package com.dalnefen.core.netport.beehive;

import static org.junit.Assert.*;

import com.dalnefen.core.netport.beehive.controler.baseinterface.baseimp.ControlServerImp;
import com.dalnefen.core.netport.beehive.log.LogInit;
import com.dalnefen.core.netport.beehive.log.StatisticsTools;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.junit.Test;

public class ControlServerTest {

	/**
	 * Builds request text in the shape execute parses: head.serviceName picks the worker, and the
	 * session object is expected back unchanged in the reply.
	 */
	private static String request(String service) {
		return new JSONObject().put("head", new JSONObject().put("serviceName", service))
				.put("body", new JSONObject().put("p", 1)).put("session", new JSONObject().put("s", "x")).toString();
	}

	@Test
	public void runsRequestMessageAndReportsToLogServer() throws Exception {
		ControlServerImp control = new ControlServerImp();
		JSONObject resp = control.execute(request("NetTest"), "10.0.0.1", "C1");
		assertEquals("0", resp.getJSONObject("body").getString("resultCode"));
		assertTrue(resp.getJSONObject("head").has("serverTime"));
		assertEquals("x", resp.getJSONObject("session").getString("s"));

		// The counters are static and shared by every test, so they are compared with values read
		// just before the failing call.
		int calls = StatisticsTools.thisNumber;
		int errors = StatisticsTools.thisErrorNumber;
		control.execute(request("noSuchService"), "10.0.0.1", "C1");
		assertEquals(calls + 1, StatisticsTools.thisNumber);
		assertEquals(errors + 1, StatisticsTools.thisErrorNumber);
		assertEquals("2005", StatisticsTools.errorCode);
		assertEquals("noSuchService", StatisticsTools.lastErrorServiceName);
		JSONObject record = null;
		// The record may land after execute returns, so this polls every 10 ms for up to 200
		// rounds, about two seconds, until a noSuchService record appears.
		for (int i = 0; i < 200 && (record == null || !"noSuchService".equals(record.optString("serviceName"))); i++) {
			Thread.sleep(10);
			record = TestWorkers.seen.get("logRecord");
		}
		assertEquals("C1", record.getString("clientCode"));
		assertEquals("10000", record.getString("subsystemCode"));
		assertEquals(request("noSuchService"), record.getString("inString"));
	}

	@Test
	public void textThatIsNotJsonGives2011() {
		JSONObject resp = new ControlServerImp().execute("not json", "ip", "C1");
		assertEquals("2011", resp.getJSONObject("body").getString("resultCode"));
	}

	@Test
	public void logInitLoadsClasspathConfig() {
		// ERROR is set first so that the INFO check shows LogInit.init(null) really applied the
		// classpath config.
		Logger.getRootLogger().setLevel(Level.ERROR);
		LogInit.init(null);
		assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
	}
}
