/*
 * Unit tests for the static helpers: Cached expiry and size cap, JsonTools conversions, DateUtil
 * parsing, CompataJSONList ordering and the standard error reply of MyException. Cached's cap is
 * global, so the old value is restored in finally.
 */
package com.dalnefen.core.netport.beehive;

import static org.junit.Assert.*;

import com.dalnefen.core.netport.beehive.baseUtil.Cached;
import com.dalnefen.core.netport.beehive.baseUtil.CompataJSONList;
import com.dalnefen.core.netport.beehive.baseUtil.DateUtil;
import com.dalnefen.core.netport.beehive.baseUtil.JsonTools;
import com.dalnefen.core.netport.beehive.baseUtil.MyException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class UtilTest {

	@Test
	public void cachedExpiresAndCapsSize() throws Exception {
		// A 50 ms lifetime followed by an 80 ms sleep makes this entry expire before the second
		// get.
		Cached.put("short", "v", 50);
		Cached.put("k", "u", "user1");
		assertEquals("v", Cached.get("short"));
		assertEquals("u", Cached.get("k", "user1"));
		Thread.sleep(80);
		assertNull(Cached.get("short"));
		int size = Cached.getSize();
		// With the cap at 2 and entries already present, c is not kept, so its get returns null.
		Cached.setSize(2);
		try {
			Cached.put("a", 1);
			Cached.put("b", 2);
			Cached.put("c", 3);
			assertNull(Cached.get("c"));
		} finally {
			Cached.setSize(size);
		}
	}

	@Test
	public void jsonToolsAndDates() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("b", "2");
		map.put("a", "1");
		map.put("c", "");
		// The empty value of c is left out and the keys come out sorted, giving a=1,b=2.
		assertEquals("a=1,b=2", JsonTools.map2String(map));
		// Nested keys are flattened into slash paths with string values: {a:{b:1}} gives a/b
		// mapped to "1".
		assertEquals("1", JsonTools.Json2HashMap("{\"a\":{\"b\":1}}").get("a/b"));
		JSONObject main = new JSONObject().put("x", 1);
		JsonTools.addjson(main, new JSONObject().put("x", 2).put("y", 3));
		assertEquals(2, main.getInt("x"));
		assertNull(JsonTools.string2Json("nope"));
		assertFalse(JsonTools.removeNull(new JSONObject().put("n", JSONObject.NULL).put("v", 1)).has("n"));
		String text = "{\"Inner\":{\"Deep\":1},\"List\":[{\"Item\":2}],\"Name\":\"v\"}";
		assertEquals(new JSONObject("{\"inner\":{\"deep\":1},\"list\":[{\"item\":2}],\"name\":\"v\"}").toString(),
				new JSONObject(JsonTools.JsonKey2LowerCase(new JSONObject(text), text)).toString());
		assertNull(DateUtil.String2Date("bad", "yyyyMMdd"));
		assertEquals(8, DateUtil.getNow("yyyyMMdd").length());
	}

	@Test
	public void compataJsonListOrdersByKey() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int n : new int[] { 5, 1, 9 }) list.add(new JSONObject().put("n", n).put("s", "v" + n));
		CompataJSONList c = new CompataJSONList();
		c.key = "n";
		// With only key set the order is descending, so 5,1,9 sorts to 9,5,1.
		Collections.sort(list, c);
		assertEquals(9, list.get(0).getInt("n"));
		// "esc" switches to ascending and keyType string compares s as text, so v1 comes first.
		c.setSorttype("esc");
		c.keyType = "string";
		c.key = "s";
		Collections.sort(list, c);
		assertEquals("v1", list.get(0).getString("s"));
	}

	@Test
	public void myExceptionResponse() {
		JSONObject resp = MyException.getResponseJSON("2011", "bad");
		assertEquals("2011", resp.getJSONObject("body").getString("resultCode"));
		assertTrue(resp.getJSONObject("head").has("serverTime"));
		assertTrue(MyException.getErrorMsg(new IllegalStateException()).startsWith("java.lang.IllegalStateException"));
	}
}
