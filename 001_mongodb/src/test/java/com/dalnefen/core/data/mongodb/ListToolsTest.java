/*
 * Unit tests for the list helpers: Limitlist paging and sorting, the CompataByDouble comparator
 * and CompleList's matching. rows wraps each value in a document under v and values reads them
 * back, so results compare as plain lists.
 */
package com.dalnefen.core.data.mongodb;

import static org.junit.Assert.*;

import com.dalnefen.core.data.mongodb.listCompate.CompataByDouble;
import com.dalnefen.core.data.mongodb.listCompate.CompleList;
import com.dalnefen.core.data.mongodb.listCompate.Limitlist;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ListToolsTest {

	private static List<DBObject> rows(Object... values) {
		List<DBObject> list = new ArrayList<DBObject>();
		for (Object v : values) list.add(new BasicDBObject("v", v));
		return list;
	}

	private static List<Object> values(List<DBObject> list) {
		List<Object> out = new ArrayList<Object>();
		for (DBObject o : list) out.add(o.get("v"));
		return out;
	}

	@Test
	public void limitPagesFromOne() {
		List<DBObject> list = rows(1, 2, 3, 4, 5);
		assertEquals(Arrays.asList((Object) 1, 2), values(Limitlist.limit(list, 0, 2)));
		// Pages count from 1: page 3 of size 2 is item 5, page 4 is past the end, and page 0 acts
		// as page 1.
		assertEquals(Arrays.asList((Object) 5), values(Limitlist.limit(list, 3, 2)));
		assertTrue(Limitlist.limit(list, 4, 2).isEmpty());
		assertEquals(Arrays.asList("c"), Limitlist.limitByStringlist(Arrays.asList("a", "b", "c"), 2, 2));
		List<DBObject> joined = Limitlist.addDbList(rows(1), rows(2), new HashMap<String, Object>(Collections.singletonMap("tag", "x")));
		assertEquals("x", joined.get(1).get("tag"));
	}

	@Test
	public void comparatorOrders() {
		List<DBObject> ints = rows(2, 9, 5);
		ints.get(0).put("updateTime", "b");
		ints.add(new BasicDBObject("v", 2).append("updateTime", "a"));
		Limitlist.sortList(ints, "v");
		// sortList orders v descending and keeps ties in their existing order, so the row marked b
		// stays ahead of a.
		assertEquals(Arrays.asList((Object) 9, 5, 2, 2), values(ints));
		assertEquals("b", ints.get(2).get("updateTime"));
		List<DBObject> strings = rows("b", "C", "a");
		Limitlist.sortListbyString(strings, "v");
		// Comparison ignores case, so C sorts after b.
		assertEquals(Arrays.asList((Object) "a", "b", "C"), values(strings));
		List<DBObject> doubles = rows(1.5, 3.5, 2.5);
		CompataByDouble byDouble = new CompataByDouble();
		byDouble.setKey("v");
		Collections.sort(doubles, byDouble);
		assertEquals(Arrays.asList((Object) 3.5, 2.5, 1.5), values(doubles));
		// CompataByDouble sorts descending by default; setOrderby(1) makes it ascending.
		byDouble.setOrderby(1);
		Collections.sort(doubles, byDouble);
		assertEquals(1.5, doubles.get(0).get("v"));
	}

	@Test
	public void compleListCountsPairs() {
		// Every case-insensitive pair counts: each a on the left matches both A and a, 2 × 2 = 4.
		assertEquals(4, CompleList.complist(Arrays.asList("a", "a"), Arrays.asList("A", "a")));
		assertTrue(CompleList.complistall(Arrays.asList("x", "y"), Arrays.asList("Y", "X", "z")));
		assertFalse(CompleList.complistall(Arrays.asList("x", "q"), Arrays.asList("x")));
		// Each left item needs a case-insensitive match; q has none.
		assertFalse(CompleList.complistall(Arrays.asList("x", "q"), Arrays.asList("X", "x")));
		assertEquals(1, CompleList.compArray(new String[] { "a", "b" }, new String[] { "B" }));
	}
}
