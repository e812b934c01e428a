/*
 * Caches one MongoDB client and its database handle per config name, building both from Dbconfig
 * on first use, and converts between driver DBObjects and org.json values. getDBCollection is the
 * entry point: it asks getDbpool, which falls back to getMg to close any old client, read the
 * config, build the seed list, credential and pool options, and store the new pair. When getMg
 * fails it prints the error and returns null, and getDBCollection turns that into a
 * MongoException. Several JSON helpers edit the input documents in place, turning ObjectId or Date
 * values into strings or renaming keys, before serializing.
 */
package com.dalnefen.core.data.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.util.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All instances share the same static caches. Both maps are keyed by the config name, and each
 * name maps to one client and the DB handle taken from it. The methods that read or change them
 * lock the class, so all instances and direct callers take turns.
 */
public class Mongodbtools {
	/**
	 * Config name to DB handle; an entry is only added when a client for the same name is in
	 * mgpool.
	 */
	public static HashMap<String, DB> dbpool = new HashMap<String, DB>();
	public static HashMap<String, Mongo> mgpool = new HashMap<String, Mongo>();

	/**
	 * Mongodbtools. Description:获取数据库资源
	 */
	public static synchronized DBCollection getDBCollection(String odbname, String CollName) {
		// A DB handle is built on the first request for a config name and reused after that.
		DB odbDb = dbpool.get(odbname);
		if (odbDb == null) {
			odbDb = getDbpool(odbname);
		}
		// getDbpool returns null when no client could be built, so a bad config surfaces here as
		// an exception instead of a null collection.
		if (odbDb == null) {
			throw new MongoException("data config error,configname=" + odbname);
		}
		return odbDb.getCollection(CollName);
	}

	public static synchronized DB getDbpool(String odbname) {
		Mongo mo = mgpool.get(odbname);
		// A missing client causes a full rebuild through getMg, which also replaces any cached DB
		// handle under this name.
		if (mo == null) {
			getMg(odbname);
			mo = mgpool.get(odbname);
		}
		if (mo != null) {
			DB dbt = dbpool.get(odbname);
			// Reached when a client exists but its DB handle was removed; the handle is taken
			// again from the configured database name without rebuilding the client.
			if (dbt == null) {
				Dbconfig dbconf = Dbconfig.getConfig(odbname);
				dbt = mo.getDB(dbconf.getDbname());
				dbpool.put(odbname, dbt);
			}
			return dbt;
		} else {
			// No client could be made, so both entries are cleared and the next call tries to
			// build again.
			destory(odbname);
			return null;
		}
	}

	public static synchronized DB getMg(String configname) {
		try {
			// Any earlier client for this name is closed and forgotten first, so each call leaves
			// exactly one fresh client cached.
			destory(configname);
			Dbconfig dbconf = Dbconfig.getConfig(configname);
			String host = dbconf.getHost();
			String post = dbconf.getPort();
			String password = dbconf.getPassword();
			int ispools = 0;

			// The single configured host and port are parsed even when a pool list is given; a
			// non-numeric port throws NumberFormatException, caught below.
			ServerAddress serverAddressdef = new ServerAddress(host, Integer.parseInt(post));
			List<ServerAddress> seeds = new ArrayList<ServerAddress>();

			String poolsAddrs = dbconf.getPoolsAddrs();
			// poolsAddrs is parsed into entries with "ip" and "port"; each entry becomes a seed,
			// e.g. two entries give two seeds and the single address is left out.
			if (poolsAddrs != null && poolsAddrs.length() > 0) {
				JSONArray confjs = Dbconfig.getPoolsAddrsInfo(poolsAddrs);

				if (confjs != null && confjs.length() > 0) {
					for (int i = 0; i < confjs.length(); i++) {
						JSONObject oneipinfo = confjs.optJSONObject(i);
						ServerAddress serverAddress = new ServerAddress(oneipinfo.optString("ip"),
								oneipinfo.optInt("port"));
						seeds.add(serverAddress);
						ispools++;
					}

				}
			}
			// The single configured address is used only when no pool entries were read.
			if (ispools == 0) {
				seeds.add(serverAddressdef);
			}
			// 验证数据库的登陆信息
			MongoCredential credentials = MongoCredential.createCredential(dbconf.getUsername(), dbconf.getDbname(),
					password.toCharArray());
			// One credential is used for all seeds, authenticating against the configured database
			// itself.
			List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
			credentialsList.add(credentials);

			MongoClientOptions.Builder build = new MongoClientOptions.Builder();
			// With a multiplier of 20, up to 20 times the configured pool size of threads may wait
			// for a connection, e.g. a pool size of 10 allows 200 waiters, each for at most 120000
			// ms.
			build.connectionsPerHost(dbconf.getPoolsize());
			build.threadsAllowedToBlockForConnectionMultiplier(20);
			build.connectTimeout(60000);
			build.maxWaitTime(120000);
			MongoClientOptions options = build.build();

			// 创建客户端对象
			MongoClient client = new MongoClient(seeds, credentialsList, options);

			// 选择连接数据库
			DB db = client.getDB(dbconf.getDbname());
			// Both maps are written only after the client is built; on an exception the name stays
			// absent from both, since destory ran first.
			dbpool.put(configname, db);
			mgpool.put(configname, client);
			return db;
		} catch (MongoException e) {
			// Only these two exception types are handled here; any other runtime exception reaches
			// the caller.
			System.out.println("data config error,configname=" + configname);
			e.printStackTrace();
		} catch (NumberFormatException e) {
			System.out.println("data config error,configname=" + configname);
			e.printStackTrace();
		}
		return null;
	}

	public static synchronized void destory(String dbname) {
		// Closing before removal releases the client's connections; an unknown name just leads to
		// two no-op removals.
		Mongo tmg = mgpool.get(dbname);
		if (tmg != null) {
			tmg.close();
		}
		dbpool.remove(dbname);
		mgpool.remove(dbname);
	}

	/**
	 * Keys containing "submit" or "formup" in any letter case are dropped, e.g. {name=a,
	 * btnSubmit=x} gives {name: a}; null or empty input returns null, not an empty object.
	 */
	public DBObject map2Dbobject(HashMap<String, String> inmap) {
		if (inmap == null || inmap.size() == 0) {
			return null;
		}
		DBObject jsobject = new BasicDBObject();
		Object keys[] = inmap.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i].toString();
			if (key.toLowerCase().indexOf("submit") == -1 && key.toLowerCase().indexOf("formup") == -1) {
				jsobject.put(key, inmap.get(key));
			}
		}

		return jsobject;
	}

	/**
	 * Serializes with the driver's JSON and re-parses with org.json; a parse failure is ignored
	 * and an empty JSONObject is returned.
	 */
	public static JSONObject DBObject2JSON(DBObject indb) {
		JSONObject out = new JSONObject();
		try {
			out = new JSONObject(JSON.serialize(indb));
		} catch (JSONException e) {
		}
		return out;
	}

	public static DBObject JSONObject2DBObject(JSONObject injson) {

		if (injson == null) {
			return null;
		}
		// The text of a JSONObject always parses to a document, so the cast holds.
		return (DBObject) JSON.parse(injson.toString());
	}

	public static List<DBObject> JSONArray2DBList(JSONArray jsa) {
		List<DBObject> dbList = new ArrayList<DBObject>();
		// Null or empty input gives an empty list; each element is read in its string form and
		// parsed.
		if (jsa == null || jsa.length() == 0) {
			return dbList;
		}
		for (int i = 0; i < jsa.length(); i++) {
			String injson = jsa.optString(i);
			DBObject dbbject = (DBObject) JSON.parse(injson);
			dbList.add(dbbject);
		}

		return dbList;
	}

	public static JSONArray DBlist2JSONArray(List<DBObject> dblist) {
		if (dblist == null) {
			return new JSONArray();
		}
		JSONArray outarray = new JSONArray();
		for (DBObject dbobj : dblist) {
			JSONObject jsobj = DBObject2JSON(dbobj);
			outarray.put(jsobj);
		}
		return outarray;
	}

	/**
	 * Mongodbtools. Description:转为json，主要是将dbobject中的objectId转为String型
	 */
	public static JSONArray DBlist2JSONArrayRepId(List<DBObject> dblist) {
		if (dblist == null) {
			return new JSONArray();
		}
		JSONArray outarray = new JSONArray();
		for (DBObject dbobj : dblist) {
			// The input document is changed: _id is removed and then added to the JSON as its hex
			// string.
			// An _id that is not an ObjectId is left as it is.
			Object rawId = dbobj.get("_id");
			ObjectId id = rawId instanceof ObjectId ? (ObjectId) rawId : null;
			if (id != null) {
				dbobj.removeField("_id");
				String _id = id.toString();
				JSONObject jsobj = DBObject2JSON(dbobj);
				jsobj.put("_id", _id);
				outarray.put(jsobj);

			} else {
				JSONObject jsobj = DBObject2JSON(dbobj);
				outarray.put(jsobj);
			}

		}
		return outarray;
	}

	public static JSONArray DBlist2JSONArrayRepDate(List<DBObject> dblist) {
		if (dblist == null) {
			return new JSONArray();
		}
		JSONArray outarray = new JSONArray();
		for (DBObject dbobj : dblist) {
			JSONObject jsobj = DBObj2JSONObjRepDate(dbobj);
			outarray.put(jsobj);
		}
		return outarray;
	}

	/**
	 * Only top-level values are rewritten; nested documents and arrays keep their original types.
	 */
	public static JSONObject DBObj2JSONObjRepDate(DBObject dbobj) {
		if (dbobj == null) {
			return null;
		}
		// Keys are copied to an array first because the loop removes and re-adds fields while
		// iterating.
		Object[] keys = dbobj.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			String key = (String) keys[i];
			Object value = dbobj.get(key);
			if (value != null) {
				String objname = value.getClass().getName();
				// Matching is on the class name, so any class whose name contains "ObjectId" or
				// "Date" after its first character is treated as that type.
				if (objname.indexOf("ObjectId") > 0) {
					ObjectId id = (ObjectId) value;
					String _id = id.toString();
					dbobj.removeField(key);
					dbobj.put(key, _id);

				} else if (objname.indexOf("Date") > 0) {
					Date datetemp = (Date) value;
					// Formatting uses the JVM default time zone, so the same stored Date prints
					// differently on hosts in different zones.
					SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String sdate = time.format(datetemp);
					dbobj.removeField(key);
					dbobj.put(key, sdate);
				}
			}
		}
		JSONObject out = new JSONObject();
		try {
			out = new JSONObject(JSON.serialize(dbobj));
		} catch (JSONException e) {
		}
		return out;
	}

	/**
	 * askey maps an old key to a new key, e.g. {_id=id} moves an ObjectId _id to "id" as its hex
	 * string; keys missing or null in a document are skipped, and documents are changed in place.
	 */
	public static JSONArray DBlist2JSONArrayAsKey(List<DBObject> dblist, HashMap<String, String> askey) {
		if (dblist == null) {
			return new JSONArray();
		}
		Object[] keys = null;
		if (askey != null && askey.size() > 0) {
			keys = askey.keySet().toArray();

		}
		JSONArray outarray = new JSONArray();
		for (DBObject dbobj : dblist) {
			if (keys != null) {// 如果有键值变换，则处理；
				for (int i = 0; i < keys.length; i++) {
					String key = (String) keys[i];
					String newkey = askey.get(key);
					Object temp = dbobj.get(key);
					if (temp != null) {
						if (key.equals("_id")
								&& (temp.getClass().getName().indexOf("ObjectId") > 0)) {
							ObjectId _id = (ObjectId) temp;
							dbobj.removeField("_id");
							String sid = _id.toString();
							dbobj.put(newkey, sid);
						} else {
							// Removing and then putting moves the value; when newkey equals key
							// the field stays but goes to the end of the document.
							dbobj.removeField(key);
							dbobj.put(newkey, temp);
						}

					}
				}
			} else {// 如果没有变换键值，则只处理_id
				// Without a key map only _id is touched, replaced by its hex string when it is an
				// ObjectId.
				Object temp = dbobj.get("_id");
				if (temp != null) {
					if ((temp.getClass().getName().indexOf("ObjectId") > 0)) {
						ObjectId _id = (ObjectId) temp;
						dbobj.removeField("_id");
						String sid = _id.toString();
						dbobj.put("_id", sid);
					}
				}
			}
			JSONObject jsobj = DBObject2JSON(dbobj);
			outarray.put(jsobj);

		}
		return outarray;
	}

	/**
	 * Mongodbtools. Description:对从mo中查询处理的多条数据，然后向每一条中加入键值
	 */
	public static void intoObject2DBList(List<DBObject> list, HashMap<String, Object> map) {
		if (list == null || list.size() == 0) {
			return;
		}
		if (map == null || map.size() == 0) {
			return;
		}
		for (DBObject o : list) {
			Object keys[] = map.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				String key = (String) keys[i];
				Object newobj = map.get(key);
				// Null map values are skipped, so they never overwrite fields; non-null ones
				// replace any existing value in each document.
				if (newobj != null) {
					o.put(key, map.get(key));
				}
			}
		}
	}

	public static List<Object> getObjectList(List<DBObject> list, String key) {
		List<Object> keylist = new ArrayList<Object>();
		if (list == null || key == null) {
			return keylist;
		}

		// One value per document is added in list order, null where the key is missing, so
		// positions line up with the input list.
		for (DBObject o : list) {
			Object value = o.get(key);
			if (o != null) {
				keylist.add(value);
			}
		}
		return keylist;
	}

	/**
	 * Prints the parsed pool address list for one config name; only JSONException is handled.
	 */
	public static void main(String[] args) {
		try {

			Dbconfig dbconf = Dbconfig.getConfig("beehive");
			System.out.println(Dbconfig.getPoolsAddrsInfo(dbconf.getPoolsAddrs()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
