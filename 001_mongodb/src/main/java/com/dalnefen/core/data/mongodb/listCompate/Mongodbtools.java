/*
 * Caches one MongoDB client and one DB handle per config name in two static maps, and converts
 * records between DBObject and org.json forms. A request goes getDBCollection, then the dbpool
 * cache, then getDbpool, then getMg. getMg closes any old client before it builds a new one from
 * Dbconfig. Several of the converters rewrite fields of the records they are given in place. Their
 * output is built by serializing with the driver's JSON class and parsing the text into a
 * JSONObject.
 */
package com.dalnefen.core.data.mongodb.listCompate;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.mongodb.util.JSON;
import com.dalnefen.core.data.mongodb.Dbconfig;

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
 * 
 * mongodb 连接池
 */

public class Mongodbtools {
	
	/**
	 * Shared static caches keyed by config name. dbpool holds the DB handle, and mgpool holds the
	 * client it came from. destory removes both entries together. The methods that read or change
	 * them lock the class, so all instances and direct callers take turns.
	 */
	public static HashMap<String,DB> dbpool = new HashMap<String,DB> ();
	public static HashMap<String,Mongo> mgpool = new HashMap<String,Mongo> ();
	/**
	 * 
	 * @param odbname 配置文件下dbconfig的名称
	 * @param CollName  集合collection名称
	 * @return
	 */
	public static synchronized DBCollection getDBCollection(String odbname,String CollName) {
		
		// The cached handle is tried first, so a config name is resolved through getDbpool only on
		// a cache miss.
		DB 	odbDb = dbpool.get(odbname);
		if (odbDb==null) {
			odbDb = getDbpool(odbname);
		}
		if (odbDb==null) {
			// Reached when no client could be built for the name, for example when getMg hit a bad
			// port.
			throw new MongoException("data config error,configname=" + odbname);
		}
		return	odbDb.getCollection(CollName);
	}
	public static synchronized DB getDbpool(String odbname) {
		Mongo mo = mgpool.get(odbname);
		if (mo == null) {
			// getMg rebuilds both cache entries for this name. The client is then read back from
			// mgpool.
			getMg(odbname);  //重启创建连接池
			mo = mgpool.get(odbname);
		}
		  if (mo != null) {
			  DB 	dbt = dbpool.get(odbname);
				// A client can exist without a DB handle. The handle is then made from the
				// config's dbname and cached.
				if (dbt ==null) {
					Dbconfig dbconf = Dbconfig.getConfig(odbname);
					dbt = mo.getDB(dbconf.getDbname());
				   dbpool.put(odbname, dbt);
				}
		    	return dbt;
		    	
		}else {
			// No client could be made, so any leftover entries for the name are cleared before
			// returning null.
			Mongodbtools.destory(odbname);
			return null;
		}
		
	}
	
	public static synchronized DB getMg(String configname){
		try {
			// Closes and drops any client already cached under this name, so a rebuild leaves at
			// most one open client per name.
			Mongodbtools.destory(configname);
		   Dbconfig dbconf = Dbconfig.getConfig(configname);
		      String host = dbconf.getHost();
		      String post =dbconf.getPort();
		      String thisdbname =dbconf.getDbname();
			  String password =dbconf.getPassword();
		      System.out.println("db conf:host=" + host + ",post = " + post + ",dbname = " +thisdbname );
              // The port is kept as a string in the config. A non-numeric value throws
              // NumberFormatException, which is caught below and gives null.
              ServerAddress dbserver = new ServerAddress(host,Integer.parseInt(post));
              List<ServerAddress> seeds = new ArrayList<ServerAddress>();
              seeds.add(dbserver);
              // The credential is checked against the configured database, which is also the
              // database opened below.
              MongoCredential  credentials = MongoCredential.createCredential(
				   dbconf.getUsername(),  //登录账号
				   dbconf.getDbname(),    //数据库源
				   password.toCharArray()	    );    //密码
              
              List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
              credentialsList.add(credentials);
              // A single seed server with a single credential.
              MongoClient mg = new MongoClient(seeds, credentialsList);

		   DB db = mg.getDB(dbconf.getDbname());
		   dbpool.put( configname, db);
		   mgpool.put( configname, mg);
		   return db;
		} catch (MongoException e) {
			System.out.println("data config error,configname=" + configname);
			e.printStackTrace();
		}   catch (NumberFormatException e) {
			System.out.println("data config error,configname=" + configname);
			e.printStackTrace();
		}
		// null tells getDbpool that building failed.
		return null;
	}

	/**
	 * Closes the client if there is one and removes both map entries. When the name is not cached,
	 * only the removals run.
	 */
	public static synchronized void destory(String dbname) {
			Mongo tmg = mgpool.get(dbname);
			if (tmg !=null) {
				tmg.close();
			}
			dbpool.remove(dbname);  //删除原有链接
			mgpool.remove(dbname);  //删除原有链接
	}
	
	/**
	 * 
	 * @param inmap 表单数据转成dbbojec
	 * @return
	 */
	public DBObject map2Dbobject(HashMap<String ,String> inmap ) {
		// Null or empty input gives null, not an empty object.
		if (inmap ==null || inmap.size()==0) {
			return null;
		}
		 DBObject jsobject =new BasicDBObject();
		 Object key[]= inmap.keySet().toArray();
		 for (int i =0;i<key.length;i++) {
			 String k = key[i].toString();
			  // Keys containing "submit" or "formup" in any case, such as "btnSubmit", are not
			  // copied.
			  if (k.toLowerCase().indexOf("submit")  != -1 || k.toLowerCase().indexOf("formup")		  != -1) {
				  continue;
			  }
			  jsobject.put(k, inmap.get(k));
		 }
	  
		return jsobject;
	}

	/**
	 * If the serialized text cannot be parsed, an empty JSONObject is returned instead of an
	 * exception.
	 */
	public static JSONObject DBObject2JSON(DBObject indb) {
		JSONObject out =new JSONObject();
		try {
			out =  new JSONObject( JSON.serialize(indb));
		} catch (JSONException e) {
			
			return out;
		}
		return out;
	}

	public static DBObject JSONObject2DBObject(JSONObject injson) {
		
		if (injson == null)  return null;
		// The conversion goes through the JSON text, so the result is a new object built from that
		// text.
		return (DBObject) JSON.parse(injson.toString());
	
  }
	
/**
 * 
 * @param jsa 数据经过json化处理
 * @return
 */
	public static List<DBObject> JSONArray2DBList(JSONArray jsa) {
		List<DBObject> dbList = new ArrayList<DBObject>();
		if (jsa==null || jsa.length()==0) return dbList;
		
		for(int i=0;i<jsa.length();i++) {
			// optString turns each element into text, which is then parsed into a DBObject.
			String injson = jsa.optString(i);
			DBObject dbbject =  (DBObject) JSON.parse(injson);
			dbList.add(dbbject);
		}
		return dbList;
	}
	/**
	 * 
	 * @param dblist 数据库查询的数据
	 * @return
	 */

	public static JSONArray DBlist2JSONArray(List<DBObject> dblist) {
		// Null input gives an empty array.
		if (dblist == null ) {
			return new JSONArray();
		}
		JSONArray outarray = new JSONArray();
		for (DBObject dbobj:dblist) {
		   // A record that fails to convert becomes an empty object in the array.
		   JSONObject jsobj = DBObject2JSON(dbobj);
		   outarray.put(jsobj);
		}
		return outarray;
		
	}
	/***
	 * 进行jsonarray处理只要自定义去除 默认的_id 各种内容的特殊字符,同时_id 在jsonarray中错误
	 * @param dblist 数据库查询的数据
	 * @return
	 */

	public static JSONArray DBlist2JSONArrayRepId(List<DBObject> dblist) {
		if (dblist == null ) {
			return new JSONArray();
		}
		JSONArray outarray = new JSONArray();
		for (DBObject dbobj:dblist) {
			// An ObjectId _id is removed from the record itself, so the caller's object changes.
			// It is added back to the JSON as its hex string instead of the driver's
			// {"$oid": ...} form. Any other _id is left as it is.
			Object rawId =dbobj.get("_id");
			ObjectId id =rawId instanceof ObjectId ? (ObjectId)rawId : null;
			if (id != null) {
				dbobj.removeField("_id");
				String _id =id.toString();
				JSONObject jsobj = DBObject2JSON(dbobj);
				jsobj.put("_id", _id);
				outarray.put(jsobj);
				
			}else
			{
			   JSONObject jsobj = DBObject2JSON(dbobj);
			   outarray.put(jsobj);
			}
		}
		return outarray;
		
	}
	/***
	 * 把所有objectid ,和date 替换成字符串，进行jsonarray处理
	 * @param dblist 数据库查询的数据
	 * @return
	 */

	public static JSONArray DBlist2JSONArrayRepDate(List<DBObject> dblist) {
		if (dblist == null ) {
			return new JSONArray();
		}
		JSONArray outarray = new JSONArray();
		for (DBObject dbobj:dblist) {
			// Each record's ObjectId and Date fields are rewritten in place before serializing.
			JSONObject  jsobj = DBObj2JSONObjRepDate(dbobj);
			outarray.put(jsobj);
		}
		return outarray;
		
	}
	/**
	 * 
	 * @param dbobj 数据库查询单条记录的json数据
	 * @return
	 */
	public static  JSONObject   DBObj2JSONObjRepDate (DBObject dbobj) {
		// Null input returns null. The other methods here return empty objects instead.
		if (dbobj == null ) { return null;}
		// The keys are copied into an array first, so the removals and puts below do not change
		// the key set during the loop.
		Object key[] = dbobj.keySet().toArray();
		for(int i=0;i<key.length;i++) {
			String k = (String)key[i];
			Object objinfo=dbobj.get(k);
			if (objinfo != null ) {
				 String objname = objinfo.getClass().getName();
				 // Matches by class name, for example "org.bson.types.ObjectId". Only top-level
				 // fields are rewritten; nested documents keep their types.
				 if (objname.indexOf("ObjectId" ) >0) {
					 ObjectId id =(ObjectId)objinfo;
					 String _id =id.toString();
					 dbobj.removeField(k);
					 dbobj.put(k, _id);
				 }else if (objname.indexOf("Date" )>0) {
					 Date datetemp =(Date)objinfo;
					 // Formats in the JVM's default time zone, to second precision, for example
					 // "yyyy-MM-dd HH:mm:ss".
					 SimpleDateFormat time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
					 String sdate = time.format(datetemp); 
					 dbobj.removeField(k);
					 dbobj.put(k, sdate);
				 }
			}
		}
		 JSONObject out = new JSONObject();
		try {
			out =  new JSONObject( JSON.serialize(dbobj));
		} catch (JSONException e) {
			return out;
		}
		return out;
	}
	
	/***
	 * 进行jsonarray处理,同时_id 在jsonarray中错误
	 * @param dblist 数据库查询的数据
	 * @param askey: key:数据库内对应的key字段,value:实际返回的key字段
	 * @return
	 */

	public static JSONArray DBlist2JSONArrayAsKey(List<DBObject> dblist,HashMap<String,String> askey) {
		if (dblist == null ) {
			return new JSONArray();
		}
		Object keys[] = null;
		// Without a mapping, only an ObjectId _id is turned into a string.
		if (askey != null && askey.size() >0) {
			keys = askey.keySet().toArray(); //替换key值集合
		}
		JSONArray outarray = new JSONArray();
		for (DBObject dbobj:dblist) {
			if (keys != null) {
				for (int i = 0;i<keys.length;i++) {
					// Each mapped field is moved to its new name. Example: with {"_id":"id"}, an
					// ObjectId _id becomes "id" holding its hex string.
					String key =(String)keys[i];
					String newkey = askey.get(key);
					Object temp =dbobj.get(key);
					// Mapped keys that are missing from a record are skipped.
					if (temp != null)  {
						  if (key.equals("_id") && temp.getClass().getName().indexOf("ObjectId") >0)  { //处理objectid的 类型，不然jsonarray 无法识别
							ObjectId _id =(ObjectId)temp;
							dbobj.removeField("_id");
							String sid =_id.toString();
							dbobj.put(newkey, sid);
						  }else {
							dbobj.removeField(key);
							dbobj.put(newkey, temp);
						  }
					}
				}
			}else {
				// The ObjectId _id is replaced in place by its hex string, under the same name.
				Object temp =dbobj.get("_id");
				if (temp != null) {
					if ( temp.getClass().getName().indexOf("ObjectId") >0) {
						ObjectId _id =(ObjectId)temp;
						dbobj.removeField("_id");
						String sid =_id.toString();
						dbobj.put("_id",sid);
					}
				}
			}
		   JSONObject jsobj = DBObject2JSON(dbobj);
		   outarray.put(jsobj);
		}
		return outarray;
		
	}
	/**
	 * 把用户的参数侵入到list，在查询的时候对list的元素进行自身业务操作
	 * @param list
	 * @param map
	 */
	public static void intoObject2DBList(List<DBObject> list,HashMap<String,Object> map) {
		// With a null or empty list or map, nothing is changed.
		if (list ==null || list.size()==0) return;
		if (map ==null || map.size()==0) return;
		for (DBObject  o:list) {
			 Object []keys = map.keySet().toArray();
			 for (int i =0;i<keys.length;i++) {
				 String key =(String)keys[i];
				 Object newobj = map.get(key);
				 // Null map values are skipped, so they never clear an existing field.
				 if (newobj !=null)  o.put(key, map.get(key));
			 }
		}
		
	}
	
	/***
	 * 获取list 内部元素某个key 的值集合，进行后续业务处理
	 * @param list
	 * @param key
	 * @return
	 */
	public static List<Object> getObjectList(List<DBObject> list,String key){
		// The result has one entry per record, with null where the key is missing, so positions
		// match the input list.
		List<Object> keylist = new ArrayList<Object>();
		// A null list or key gives an empty list.
		if (list ==null || key ==null) return keylist;
		for (DBObject o:list) {
			Object value = o.get(key);
			if (o !=null) keylist.add(value);
		}
		return keylist;
	}

	/**
	 * Converts a one-field JSONObject to a DBObject and prints it.
	 */
	public static void main(String[] args) {
		DBObject jsobject =new BasicDBObject();
		JSONObject orderby = new JSONObject();
		try {
			orderby.put("msg","你好");
			jsobject = Mongodbtools.JSONObject2DBObject(orderby);
			System.out.println(jsobject.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
