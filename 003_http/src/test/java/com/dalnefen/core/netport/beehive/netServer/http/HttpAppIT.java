/*
 * Deploys the packaged war from target into an embedded Jetty on a free port and calls it over
 * HTTP. Covered are JsonServerServlet by URL path, DataReceiveServlet through HttpRequest and
 * hand-built forms, and a routed service forwarded over http by ActionAgent. The server and base
 * URL are static, set once in startWebApp. A default CookieManager keeps the servlet session
 * between calls.
 */
package com.dalnefen.core.netport.beehive.netServer.http;

import static org.junit.Assert.*;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;
import com.dalnefen.core.netport.beehive.baseUtil.DateUtil;
import com.dalnefen.core.netport.beehive.baseUtil.MD5v2;
import com.dalnefen.core.netport.beehive.baseUtil.StringUtil;
import com.dalnefen.core.netport.beehive.controler.ActionAgent;
import com.dalnefen.core.netport.beehive.controler.BaseWorker;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.core.netport.beehive.controler.bean.RemoteServiceConfig;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the built war in Jetty, with the test classes (SessionSet) added to its classpath. */
public class HttpAppIT {
	static Server server;
	static String base;

	/** Puts the body's name into the session. */
	public static class SessionSet extends BaseWorker {
		/**
		 * Stores the name parameter in the session; the next call to the same servlet shows it in
		 * the reply's session.
		 */
		public void impExecute(DataCar car) {
			car.getSession().put("user", car.getInString("name"));
		}
	}

	@BeforeClass
	public static void startWebApp() throws Exception {
		// Port 0 lets Jetty pick a free port; the real one is read from the first connector after
		// start.
		server = new Server(0);
		// Adds annotation scanning before JettyWebXmlConfiguration so servlets declared by
		// annotation in the war are found.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext app = new WebAppContext();
		app.setContextPath("/");
		// Takes the first .war in target, so the war must already be built; if none is there, wars
		// is null or empty and startup fails.
		File[] wars = new File("target").listFiles((d, n) -> n.endsWith(".war"));
		app.setWar(wars[0].getAbsolutePath());
		app.setExtraClasspath(new File("target/test-classes").getAbsolutePath());
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*servlet-api-[^/]*\\.jar$");
		server.setHandler(app);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		// Every later HttpURLConnection uses this cookie store, so the session cookie set by the
		// servlet is sent back.
		CookieHandler.setDefault(new CookieManager());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * GETs path when form is null, otherwise POSTs the form, since setDoOutput turns the request
	 * into a POST; returns the reply as UTF-8 text.
	 */
	private static String fetch(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		if (form != null) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes("UTF-8"));
			}
		}
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Both gzip flags follow one value; the tests use true for S001 and false for S002.
	 */
	private static HttpRequest client(String code, String pwd, boolean gzip) {
		HttpRequest req = new HttpRequest(base + "/DataReceiveServlet");
		req.setClientCode(code);
		req.setPassword(pwd);
		req.setRequestIsGzip(gzip);
		req.setResponseIsGzip(gzip);
		return req;
	}

	private static String code(JSONObject resp) {
		return resp.getJSONObject("body").getString("resultCode");
	}

	@Test
	public void jsonServerServletRunsServiceAndKeepsSession() throws Exception {
		JSONObject first = new JSONObject(fetch("/JsonServerServlet/NetTest.json", null));
		assertEquals("ok", first.getJSONObject("body").getString("resultMessage"));
		fetch("/JsonServerServlet/SessionSet.json?name=bob", null);
		JSONObject next = new JSONObject(fetch("/JsonServerServlet/NetTest.json", null));
		assertEquals("bob", next.getJSONObject("session").getString("user"));
	}

	@Test
	public void dataReceiveServletChecksSignatureTimeAndFields() throws Exception {
		assertEquals("0", code(client("S001", "S001-change-me", true).sendMsg("NetTest", new JSONObject())));
		assertEquals("2010", code(client("S001", "wrong", true).sendMsg("NetTest", new JSONObject())));
		assertEquals("0", code(client("S002", "S002-change-me", false).sendMsg("NetTest", new JSONObject())));

		// A correctly signed form with a time far in the past, so only the time check can fail.
		String data = StringUtil.base64ecoder(ByteTools.gZip("{\"head\":{\"serviceName\":\"NetTest\"}}".getBytes()));
		String stale = "20000101000000";
		String form = "clientCode=S001&time=" + stale + "&data=" + URLEncoder.encode(data, "UTF-8") + "&key="
				+ MD5v2.md532(data + "S001-change-me" + stale);
		assertEquals("2010", code(decode(fetch("/DataReceiveServlet", form))));
		// A form without data and key gives 2011; servlet replies here come back gzipped and
		// Base64-encoded, hence decode.
		assertEquals("2011", code(decode(fetch("/DataReceiveServlet", "clientCode=S001&time=" + DateUtil.getNow("yyyyMMddHHmmss")))));
	}

	private static JSONObject decode(String reply) {
		return new JSONObject(new String(ByteTools.unGZip(StringUtil.base64Decoder2byte(reply))));
	}

	@Test
	public void routedServiceIsForwardedOverHttp() {
		// For serverType http the route's toServerIp carries the whole servlet URL, and the call
		// is sent on as Sys_getSubSystemInfo.
		JSONObject route = new JSONObject().put("toServerIp", base + "/DataReceiveServlet").put("toServerPort", "0")
				.put("toServiceName", "Sys_getSubSystemInfo").put("serverType", "http").put("runTime", 0);
		List<JSONObject> list = new ArrayList<JSONObject>();
		list.add(route);
		// Sets the static loaded flag and puts the route straight into zkServiceMap under
		// remoteInfo, the name executed next.
		RemoteServiceConfig.isLoadSucceed = true;
		RemoteServiceConfig.zkServiceMap.put("remoteInfo", list);
		JSONObject out = ActionAgent.execute("remoteInfo", new JSONObject());
		assertEquals("0", out.getString("resultCode"));
		assertTrue(out.has("registerCode"));
	}

	@Test
	public void classPathFromUrl() {
		// A path such as user/userinfo.json maps to a class name with its last segment capitalized
		// under com.server.imp.
		assertEquals("com.server.imp.user.Userinfo", WebUtil.getClassPath("user/userinfo.json", "", null));
	}
}
