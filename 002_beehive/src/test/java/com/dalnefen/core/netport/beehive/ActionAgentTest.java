/*
 * Tests ActionAgent's dispatch, error codes, filters, remote forwarding and async pool, and
 * DistributedServerExcute, with services from the test setup: NetTest answers code 0 with ok, and
 * record stores its input and thread name in TestWorkers.seen. Several tests change static state,
 * the result message map, the remote routes and the thread pool, and clear or drain it afterward.
 */
package com.dalnefen.core.netport.beehive;

import static org.junit.Assert.*;

import com.dalnefen.core.netport.beehive.controler.ActionAgent;
import com.dalnefen.core.netport.beehive.controler.DistributedServerExcute;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.core.netport.beehive.controler.bean.RemoteServiceConfig;
import com.dalnefen.core.netport.beehive.controler.bean.ThreadPoolService;
import com.dalnefen.core.netport.beehive.baseUtil.MyException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;

public class ActionAgentTest {

	private static DataCar run(String service, JSONObject head) {
		DataCar car = new DataCar();
		if (head != null) car.setHead(head);
		ActionAgent.executAction(service, car);
		return car;
	}

	@Test
	public void runsNamedServiceAndAppliesResultMessageMap() {
		JSONObject out = ActionAgent.execute("NetTest", new JSONObject());
		assertEquals("0", out.getString("resultCode"));
		assertEquals("ok", out.getString("resultMessage"));
		// A resultMessageMap entry keyed service.code replaces the message, here for code 501 from
		// Sys_setClientInfo without its list.
		ActionAgent.resultMessageMap.put("Sys_setClientInfo.501", "list missing");
		try {
			assertEquals("list missing", ActionAgent.execute("Sys_setClientInfo", new JSONObject()).getString("resultMessage"));
		} finally {
			ActionAgent.resultMessageMap.clear();
		}
	}

	@Test
	public void errorCodes() {
		DataCar car = run("NetTest", null);
		// The same service twice on one car gives 2010.
		ActionAgent.executAction("NetTest", car);
		assertEquals("2010", car.getCode());
		assertEquals("2005", run("noSuchService", null).getCode());
		// An unknown name gives 2005, or 2015 when the head marks the call remote.
		assertEquals("2015", run("noSuchService", new JSONObject().put("isRemote", "yes")).getCode());
		assertEquals("2006", run("remoteNone", null).getCode());
		assertEquals("2001", run("zero", null).getCode());
		JSONObject badRow = new JSONObject().put("clientInfoList", new org.json.JSONArray().put("notAnObject"));
		// A list entry that is not an object ends in 2000.
		assertEquals("2000", ActionAgent.execute("Sys_setClientInfo", badRow).getString("resultCode"));
	}

	@Test
	public void filtersRunBeforeAndAfterSkippingOwnName() throws Exception {
		TestWorkers.seen.remove("record");
		DataCar car = new DataCar();
		car.getIn().put("k", "v");
		ActionAgent.executAction("filtered", car);
		assertEquals("0", car.getCode());
		assertEquals("ok", car.getOut().getString("resultMessage"));
		assertTrue(car.getOut().has("registerCode"));
		// record runs asynchronously, so the test polls up to 200 × 10 ms for its entry.
		for (int i = 0; i < 200 && !TestWorkers.seen.containsKey("record"); i++) Thread.sleep(10);
		JSONObject async = TestWorkers.seen.get("record");
		assertEquals("v", async.getString("k"));
		assertNotEquals(Thread.currentThread().getName(), async.getString("thread"));
	}

	@Test
	public void forwardsRoutedServiceAndMergesSession() {
		DataCar car = new DataCar();
		car.getSession().put("mine", "1");
		car.getIn().put("a", 1);
		ActionAgent.executAction("remoteDemo", car);
		// The fake client's answer fills out, and its session token joins the session without
		// dropping mine.
		assertEquals("NetTest", car.getOut().getString("remote"));
		assertEquals("t1", car.getSession().getString("token"));
		assertEquals("1", car.getSession().getString("mine"));
		JSONObject sent = TestWorkers.FakeClient.last;
		// The forwarded request holds the route's port and type, a head marked isRemote=yes and
		// the original body.
		assertEquals(9000, sent.getInt("port"));
		assertEquals("test", sent.getString("type"));
		assertEquals("yes", sent.getJSONObject("request").getJSONObject("head").getString("isRemote"));
		assertEquals(1, sent.getJSONObject("request").getJSONObject("body").getInt("a"));

		// a second routed action on the same car is forwarded too
		ActionAgent.executAction("remoteDown", car);
		// remoteDown times out with -1000, and its route's runTime is at least the timeout in
		// milliseconds.
		assertEquals("-1000", car.getCode());
		long runTime = RemoteServiceConfig.getRemoteService("remoteDown").getLong("runTime");
		assertTrue(runTime >= RemoteServiceConfig.timeOutSecond * 1000L);
	}

	@Test
	public void picksLeastUsedServer() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		list.add(new JSONObject().put("toServerIp", "busy").put("runTime", 500));
		list.add(new JSONObject().put("toServerIp", "idle").put("runTime", 3));
		RemoteServiceConfig.zkServiceMap.put("pickTest", list);
		// The route with the smallest runTime is chosen and counted: the list is sorted in place,
		// so idle moves to the front, and its runTime goes from 3 to 4.
		assertEquals("idle", RemoteServiceConfig.getRemoteService("pickTest").getString("toServerIp"));
		assertEquals(4, list.get(0).getLong("runTime"));
		assertEquals("127.0.0.1", RemoteServiceConfig.getRemoteService("remoteDemo").getString("toServerIp"));
	}

	@Test
	public void asyncRunsInPoolAndFallsBackWhenRefused() throws Exception {
		assertFalse(ActionAgent.addAsyncServer(null, new JSONObject()));
		final CountDownLatch hold = new CountDownLatch(1);
		Runnable blocker = () -> {
			try { hold.await(); } catch (InterruptedException e) { }
		};
		try {
			// tasks of earlier tests may still end and free a place: fill again once they have
			for (int round = 0; round < 3; round++) {
				// addRunnable returns false once no thread or queue place is left.
				while (ThreadPoolService.addRunnable(blocker)) { }
				Thread.sleep(100);
			}
			while (ThreadPoolService.addRunnable(blocker)) { }
			TestWorkers.seen.remove("record");
			ActionAgent.executeAsynServer("record", new JSONObject().put("x", 1));
			// With the pool full, record runs on the calling thread.
			assertEquals(Thread.currentThread().getName(), TestWorkers.seen.get("record").getString("thread"));
		} finally {
			// Releasing the latch ends every blocker, and the wait for an empty queue leaves the
			// pool free for later tests.
			hold.countDown();
			while (ThreadPoolService.getQueueSize() > 0) Thread.sleep(10);
		}
	}

	@Test
	public void distributedGathersResultsWithinTimeout() throws Exception {
		DistributedServerExcute dis = new DistributedServerExcute();
		dis.addExcuteServer("NetTest", new JSONObject(), "a");
		dis.addExcuteServer("NetTest", new JSONObject(), "b");
		// A 3000 ms sleep cannot finish within the 500 ms timeout set below.
		dis.addExcuteServer("sleep", new JSONObject().put("sleep", 3000), "slow");
		try {
			// A repeated name is refused with code 901.
			dis.addExcuteServer("NetTest", new JSONObject(), "a");
			fail();
		} catch (MyException e) {
			assertEquals("901", e.getCode());
		}
		dis.setTimeout(500);
		JSONObject gathered = dis.excuteServerList(map -> {
			JSONObject o = new JSONObject();
			map.forEach(o::put);
			return o;
		});
		assertEquals("ok", gathered.getJSONObject("a").getString("resultMessage"));
		assertTrue(gathered.has("b"));
		// Only results in before the timeout reach the callback: a and b, not slow.
		assertFalse(gathered.has("slow"));
	}

	@Test
	public void distributedKeepsEveryResultOfManyTasksEndingTogether() throws Exception {
		// more tasks than the pool and its queue take: the rest run on this thread
		for (int round = 0; round < 8; round++) {
			DistributedServerExcute dis = new DistributedServerExcute();
			dis.setTimeout(20000);
			for (int i = 0; i < 600; i++) dis.addExcuteServer("NetTest", new JSONObject(), "k" + i);
			// Each round the callback must see all 600 names, so no result is lost when many
			// finish at once.
			assertEquals(600, dis.excuteServerList(map -> new JSONObject().put("n", map.size())).getInt("n"));
		}
	}
}
