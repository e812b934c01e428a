/*
 * Integration tests for DbAgent and Mongodbtools against a local MongoServer started once for the
 * class on port 0, with the real port read back and a beehive:pw login. start stores four named
 * config rows before any test runs, and every DbAgent is built from one of those names plus a
 * collection name, so the rows must exist first. Tests that need known contents drop their
 * collection first, and testdbChecksOneServer writes the four rows back when it ends.
 */
package com.dalnefen.core.data.mongodb;

import static org.junit.Assert.*;

import com.dalnefen.core.netport.beehive.controler.bean.DataCar;
import com.dalnefen.core.netport.beehive.sys.Sys_setDatabaseConfig;
import com.dalnefen.stubs.mongodb.MongoStandIn;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoException;

import de.bwaldvogel.mongo.MongoServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class DbAgentTest {
	static MongoServer server;
	static int port;

	/**
	 * The port is stored as a string; dbname and username are beehive for every row.
	 */
	private static JSONObject row(String name, int port, String password) {
		return new JSONObject().put("callName", name).put("host", "127.0.0.1").put("port", "" + port)
				.put("dbname", "beehive").put("username", "beehive").put("password", password);
	}

	/** Writes the config rows the way the system service does. */
	private static void writeConfig(JSONObject... rows) throws Exception {
		DataCar car = new DataCar();
		car.getIn().put("databaseConfigList", new JSONArray(Arrays.asList(rows)));
		new Sys_setDatabaseConfig().execute(car);
	}

	@BeforeClass
	public static void start() throws Exception {
		server = MongoStandIn.start(0, "beehive:pw");
		port = server.getLocalAddress().getPort();
		// t1 and beehive log in correctly, bad carries a wrong password, and pooled names port 1
		// as its own port but lists the real server under poolsAddrs, so queries through it
		// succeed only if the pool list is used.
		writeConfig(row("t1", port, "pw"), row("bad", port, "nope"), row("pooled", 1, "pw").put("poolsAddrs", "127.0.0.1:" + port),
				row("beehive", port, "pw"));
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	private static DBObject doc(Object... kv) {
		BasicDBObject o = new BasicDBObject();
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	@Test
	public void connectsByConfigNameWithCredentialsAndPool() {
		// The pooled agent opens the same beehive database and conn collection, so it counts the
		// one document t1 just inserted.
		assertEquals(1, new DbAgent("t1", "conn").add(new JSONObject().put("a", 1)));
		assertEquals(1, new DbAgent("pooled", "conn").findByCount());
		// destory removes t1's cached client, so the next agent has to connect again from its
		// config row.
		Mongodbtools.destory("t1");
		assertNull(Mongodbtools.mgpool.get("t1"));
		assertEquals(1, new DbAgent("t1", "conn").findByCount(new JSONObject().put("a", 1)));
		try {
			new DbAgent("bad", "conn").findByCount();
			fail("wrong password accepted");
		} catch (MongoException e) {
			// The cause must mention 18, MongoDB's AuthenticationFailed code.
			assertTrue(String.valueOf(e.getCause()), String.valueOf(e.getCause()).contains("18"));
		}
	}

	@Test
	public void crudAndQueries() {
		DbAgent db = new DbAgent("t1", "crud");
		db.drop();
		// Twelve rows, n from 1 to 12, six odd and six even, fix the counts asserted below.
		for (int i = 1; i <= 12; i++) db.add(doc("n", i, "name", "user" + i, "kind", i % 2 == 0 ? "even" : "odd"));
		DBObject first = db.find(db.getDBObj("name", "user1")).get(0);
		assertNotNull(first.get("addTime"));
		String id = first.get("_id").toString();
		assertEquals(1, db.updateById(id, doc("name", "renamed")));
		assertEquals("renamed", db.findByid(id).get(0).get("name"));
		// update changes all six odd rows and keeps their other fields, which the later lookups by
		// n rely on.
		assertEquals(6, db.update(doc("kind", "odd"), doc("flag", true)));
		assertEquals(6, db.findByCount(doc("flag", true)));
		// findAndUpdate returns the document as it was before the change.
		DBObject before = db.findAndUpdate(doc("n", 2), doc("name", "two"));
		assertEquals("user2", before.get("name"));
		// updateall replaces the whole matched document, so the n=4 row loses its name.
		db.updateall(doc("n", 4), doc("n", 4, "only", "this"));
		assertNull(db.find(doc("n", 4)).get(0).get("name"));
		// user1 was renamed above, so only user10, user11 and user12 match; the JSON form takes a
		// regex, here matching user10 and user11.
		assertEquals(3, db.findByLike("name", "user1").size());
		assertEquals(2, db.findByLike(new JSONObject().put("name", "user1[01]")).size());
		assertEquals(4, db.find(db.getOr(Arrays.asList(doc("n", 1), doc("n", db.getin(Arrays.asList((Object) 5, 6, 7)))))).size());
		db.pageSize = 5;
		// Five per page sorted by n ascending puts n=11 and n=12 on page 3, so pages count from 1.
		List<DBObject> page3 = db.findBysort(new BasicDBObject(), doc("n", 1), 3);
		assertEquals(2, page3.size());
		assertEquals(11, page3.get(0).get("n"));
		assertEquals(1, db.deleteById(id));
		assertEquals(11, db.findByCount());
	}

	@Test
	public void regexBuildersMatchAsMongoDbDoes() {
		DbAgent db = new DbAgent("t1", "regex");
		db.drop();
		for (String name : new String[] { "annie", "nnx", "xnn", "bob", "a\nnnb" }) db.add(doc("name", name));
		// multiline: ^ and $ also match at the line break of "a\nnnb"
		assertEquals(4, db.findByCount(doc("name", db.getLikeStr("nn"))));
		// Starting with nn matches nnx and the second line of "a\nnnb"; ending with nn matches
		// only xnn.
		assertEquals(2, db.findByCount(doc("name", db.startWithStr("nn"))));
		assertEquals(1, db.findByCount(doc("name", db.endWithStr("nn"))));
	}

	@Test
	public void sequenceIds() throws Exception {
		DbAgent db = new DbAgent("t1", "seq");
		String name = "order" + System.nanoTime();
		// A new name starts at 10000001 and each call adds one; the string form draws from the
		// same counter. nanoTime in the name keeps reruns from meeting an existing counter.
		assertEquals(10000001L, db.getObjid(name));
		assertEquals(10000002L, db.getObjid(name));
		assertEquals("10000003", db.getObjidstr(name));

		// agents that ask for a new name at the same time each get their own id
		final String shared = "shared" + System.nanoTime();
		final List<Long> ids = java.util.Collections.synchronizedList(new ArrayList<Long>());
		// Each thread waits twice at the barrier: once to open connections together, once so all
		// twelve ask for the same new name at the same moment.
		final java.util.concurrent.CyclicBarrier start = new java.util.concurrent.CyclicBarrier(12);
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < 12; i++) {
			final boolean asText = i % 2 == 0;
			Thread t = new Thread(() -> {
				try {
					DbAgent agent = new DbAgent("t1", "seq");
					start.await();
					agent.findByCount(); // together, so each thread has its own connection
					start.await();
					ids.add(asText ? Long.parseLong(agent.getObjidstr(shared)) : agent.getObjid(shared));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			t.start();
			threads.add(t);
		}
		for (Thread t : threads) t.join();
		// Twelve distinct ids topped by 10000012 mean every thread got its own number from one
		// counter.
		assertEquals(12, new java.util.TreeSet<Long>(ids).size());
		assertEquals(10000012L, (long) java.util.Collections.max(ids));
	}

	@Test
	public void arrayUpdates() {
		DbAgent db = new DbAgent("t1", "arrays");
		db.drop();
		db.add(doc("k", "a", "tags", new ArrayList<Object>(Arrays.asList("x"))));
		DBObject where = doc("k", "a");
		db.arrayPush(where, "tags", "x");
		db.arrayAddToSet(where, "tags", "x");
		db.arrayAddToSetList(where, "tags", Arrays.asList((Object) "y", "z", "x"));
		// push appends the duplicate x, while both set forms skip values already present: x, x, y,
		// z.
		assertEquals(Arrays.asList("x", "x", "y", "z"), db.find(where).get(0).get("tags"));
		db.arrayPopEnd(where, "tags");
		db.arrayPopStarts(where, "tags");
		// Popping the end drops z and popping the start drops the first x.
		assertEquals(Arrays.asList("x", "y"), db.find(where).get(0).get("tags"));
		db.arrayDelete(where, "tags", "y");
		// With y removed one tag is left, so size 1 finds the row and size 2 finds none.
		assertEquals(1, db.arrayFindBySize(null, "tags", 1, doc("k", 1)).size());
		assertEquals(0, db.arrayFindBySize(null, "tags", 2, null).size());
	}

	@Test
	public void groupAndMapReduce() {
		DbAgent db = new DbAgent("t1", "sales");
		db.drop();
		// Rows 0 to 2 are north with amounts 1, 2, 3 and rows 3 and 4 south with 4 and 5, giving
		// counts 3 and 2 and sums 6 and 9.
		for (int i = 0; i < 5; i++) db.add(doc("shop", i < 3 ? "north" : "south", "amount", i + 1));
		List<DBObject> groups = db.group(doc("shop", true), new BasicDBObject(), null, null, null);
		assertEquals(2, groups.size());
		for (DBObject g : groups) {
			assertEquals("north".equals(g.get("shop")) ? 3 : 2, ((Number) g.get("count")).intValue());
		}
		List<DBObject> sums = db.mapReduce("function() { emit(this.shop, this.amount); }",
				"function(key, values) { return values.reduce(function(a, b) { return a + b; }, 0); }");
		for (DBObject s : sums) {
			assertEquals("north".equals(s.get("_id")) ? 6 : 9, ((Number) s.get("value")).intValue());
		}
		assertEquals(2, sums.size());
		DBObject one = db.mapReduce("function() { emit(this._id, 1); }", "function(key, values) { return 1; }").get(0);
		// mapReduce hands _id back as a string, so it is turned into an ObjectId before the
		// lookup.
		assertEquals(1, db.findByCount(doc("_id", new ObjectId((String) one.get("_id")))));
	}

	@Test
	public void objListWithTotalsAndView() {
		DbAgent db = new DbAgent("t1", "objlist");
		db.drop();
		for (int i = 0; i < 7; i++) db.add(doc("n", i, "secret", "s" + i));
		JSONObject out = new JSONObject();
		DBObject where = doc("pageNum", 2);
		// Seven rows in pages of three make three pages; page 2 in n order holds 3, 4, 5, without
		// the secret field.
		List<DBObject> page = db.getObjList(db, where, doc("n", 1), "secret", 0, new JSONObject().put("pageNum", 2).put("pageSize", 3), out);
		assertEquals(7, out.getInt("totalCount"));
		assertEquals(3, out.getInt("totalPages"));
		assertEquals(Arrays.asList((Object) 3, 4, 5), db.getKeyList(page, "n"));
		assertFalse(page.get(0).containsField("secret"));
		assertEquals(1, db.getView("n", 1).get("n"));
		assertEquals(10, db.addDBlist(page, db.find(new BasicDBObject())).size());
	}

	@Test
	public void conversions() {
		ObjectId id = new ObjectId();
		Date date = new Date(0);
		List<DBObject> list = new ArrayList<DBObject>(Arrays.asList(doc("_id", id, "when", date, "v", 1)));
		// Each converter writes an ObjectId _id as its hex string and leaves a string _id as it
		// is.
		assertEquals(id.toString(), Mongodbtools.DBlist2JSONArrayRepId(list).getJSONObject(0).getString("_id"));
		list.set(0, doc("_id", id, "when", date));
		JSONObject repDate = Mongodbtools.DBlist2JSONArrayRepDate(list).getJSONObject(0);
		// Dates are formatted in the JVM's default time zone, so the expected text is built the
		// same way.
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date), repDate.getString("when"));
		HashMap<String, String> askey = new HashMap<String, String>();
		askey.put("_id", "id");
		list.set(0, doc("_id", id, "v", 2));
		// The askey map renames _id to id, and the old key is not kept.
		JSONObject renamed = Mongodbtools.DBlist2JSONArrayAsKey(list, askey).getJSONObject(0);
		assertEquals(id.toString(), renamed.getString("id"));
		assertFalse(renamed.has("_id"));
		list.set(0, doc("_id", id));
		assertEquals(id.toString(), com.dalnefen.core.data.mongodb.listCompate.Mongodbtools.DBlist2JSONArrayRepId(list).getJSONObject(0).getString("_id"));
		list.set(0, doc("_id", "s1"));
		assertEquals("s1", Mongodbtools.DBlist2JSONArrayRepId(list).getJSONObject(0).getString("_id"));
		assertEquals("s1", com.dalnefen.core.data.mongodb.listCompate.Mongodbtools.DBlist2JSONArrayRepId(list).getJSONObject(0).getString("_id"));

		HashMap<String, String> form = new HashMap<String, String>();
		form.put("name", "n");
		form.put("Submit2", "x");
		assertEquals(doc("name", "n"), new Mongodbtools().map2Dbobject(form));
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("added", 5);
		extra.put("skip", null);
		List<DBObject> rows = new ArrayList<DBObject>(Arrays.asList(doc("a", 1), doc("b", 2)));
		Mongodbtools.intoObject2DBList(rows, extra);
		assertEquals(Arrays.asList((Object) 5, 5), Mongodbtools.getObjectList(rows, "added"));
		assertEquals(Arrays.asList((Object) 1, null), Mongodbtools.getObjectList(rows, "a"));
		assertEquals(1, Mongodbtools.JSONObject2DBObject(new JSONObject().put("o", new JSONObject().put("i", 1))).get("o") instanceof DBObject ? 1 : 0);
	}

	@Test
	public void dbAgentMainExampleWritesItsRow() {
		DbAgent.main(new String[0]);
		// main stores a row with userId 100001 and age 8 through the beehive config.
		assertEquals(8, new DbAgent("beehive", "tabletest").find(doc("userId", "100001")).get(0).get("age"));
	}

	@Test
	public void testdbChecksOneServer() throws Exception {
		// Binding 27017 probes whether the port is free; if it is taken the test is skipped, not
		// failed.
		try (ServerSocket probe = new ServerSocket(27017, 1, InetAddress.getByName("127.0.0.1"))) {
		} catch (Exception busy) {
			Assume.assumeNoException(busy);
		}
		MongoServer standard = MongoStandIn.start(27017, "beehive:<password>");
		System.setProperty("mongo.host", "127.0.0.1");
		try {
			// mongo.host is set first; Testdb.main must leave a users document with userName u0,
			// which the std row then counts.
			Testdb.main(new String[0]);
			writeConfig(row("std", 27017, "<password>"));
			assertEquals(1, new DbAgent("std", "users").findByCount(doc("userName", "u0")));
		} finally {
			standard.shutdownNow();
			// Writing the four shared rows back lets later tests connect whatever the std write
			// changed.
			writeConfig(row("t1", port, "pw"), row("bad", port, "nope"), row("pooled", 1, "pw").put("poolsAddrs", "127.0.0.1:" + port),
					row("beehive", port, "pw"));
		}
	}
}
