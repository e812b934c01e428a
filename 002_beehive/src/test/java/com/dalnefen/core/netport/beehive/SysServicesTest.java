/*
 * Calls the Sys_ services through ActionAgent.execute and checks what they read from or write to
 * files in the project root directory. These are registerCode, clientInfoNotice.properties (read
 * back through ClientInfoConfig) and dbConfigNotice.properties. Each file a test creates is
 * deleted in a finally block, so later runs start without it.
 */
package com.dalnefen.core.netport.beehive;

import static org.junit.Assert.*;

import com.dalnefen.core.netport.beehive.baseUtil.FileLoader;
import com.dalnefen.core.netport.beehive.controler.ActionAgent;
import com.dalnefen.core.netport.beehive.controler.bean.ClientInfoConfig;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SysServicesTest {

	private static File rootFile(String name) {
		return new File(FileLoader.getProjectRootDir(), name);
	}

	@Test
	public void infoServices() throws Exception {
		File reg = rootFile("registerCode");
		// The file ends in a newline while the expected code has none, so the service must return
		// the value without it.
		Files.write(reg.toPath(), "node-7\n".getBytes());
		try {
			assertEquals("node-7", ActionAgent.execute("Sys_getSubSystemInfo", new JSONObject()).getString("registerCode"));
		} finally {
			reg.delete();
		}
		JSONObject run = ActionAgent.execute("Sys_getRuningInfo", new JSONObject());
		assertTrue(run.getLong("usedMemory") > 0);
		assertTrue(run.getLong("maxMemorySize") >= run.getLong("usedMemory"));
		assertTrue(run.getJSONObject("hourRequest").has("thisNumber"));
		// remoteDemo is called before the info is read; the test then expects its route list under
		// servicejs, with NetTest as the first target.
		ActionAgent.execute("remoteDemo", new JSONObject());
		JSONObject remote = ActionAgent.execute("Sys_getRemoteServiceInfo", new JSONObject());
		assertEquals("NetTest", remote.getJSONObject("servicejs").getJSONArray("remoteDemo").getJSONObject(0).getString("toServiceName"));
	}

	@Test
	public void setClientInfoIsReadByClientInfoConfig() throws Exception {
		File file = rootFile("clientInfoNotice.properties");
		JSONObject row = new JSONObject().put("subsystemCode", "C9").put("password", "p9").put("minaPwd", "m9").put("isMinaGzip", "0");
		try {
			JSONObject out = ActionAgent.execute("Sys_setClientInfo", new JSONObject().put("clientInfoList", new JSONArray().put(row)));
			assertEquals("0", out.getString("resultCode"));
			assertEquals("p9", ClientInfoConfig.getPassword("C9"));
			assertEquals("m9", ClientInfoConfig.getMinaPwd("C9"));
			assertEquals("0", ClientInfoConfig.getIsMinaGzip("C9"));
			assertNull(ClientInfoConfig.getPassword("unknown"));
			// a row changed while running is read on the next look-up
			Thread.sleep(20);
			// row.put changes minaPwd in place, so the second list sends the same row, now with
			// m10.
			ActionAgent.execute("Sys_setClientInfo", new JSONObject().put("clientInfoList", new JSONArray().put(row.put("minaPwd", "m10"))));
			assertEquals("m10", ClientInfoConfig.getMinaPwd("C9"));
		} finally {
			file.delete();
		}
		// After the file is deleted, a request with no clientInfoList must still answer 501 rather
		// than throw.
		assertEquals("501", ActionAgent.execute("Sys_setClientInfo", new JSONObject()).getString("resultCode"));
	}

	@Test
	public void setDatabaseConfigWritesRows() throws Exception {
		File file = rootFile("dbConfigNotice.properties");
		JSONObject row = new JSONObject().put("callName", "main").put("host", "127.0.0.1");
		try {
			ActionAgent.execute("Sys_setDatabaseConfig", new JSONObject().put("databaseConfigList", new JSONArray().put(row)));
			String text = new String(Files.readAllBytes(file.toPath()));
			// The file holds a key=JSON line; everything after the first '=' is parsed as the row.
			assertEquals("127.0.0.1", new JSONObject(text.substring(text.indexOf('=') + 1).trim()).getString("host"));
		} finally {
			file.delete();
		}
	}
}
