/*
 * Wraps one MongoDB collection, chosen by database name and collection name at construction, with
 * helpers for saving, updating, deleting and querying documents through the legacy DBCollection
 * API. Small builder methods return operator objects such as {$gt: v} or {$regex: p}. Callers nest
 * these under field names and pass them back into the find, update and delete methods. Inserts
 * stamp addTime and updates stamp updateTime with a "yyyy-MM-dd HH:mm:ss" string from getNow, and
 * paged reads compute skip as (page - 1) * size. A separate "sequenceid" collection in the same
 * database holds named counters that getObjid and getObjidstr increment to hand out numeric ids.
 */
package com.dalnefen.core.data.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.MapReduceCommand;
import com.mongodb.MapReduceOutput;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;

public class DbAgent {
	/**
	 * Static, so every DbAgent shares this one instance for looking up collections.
	 */
	public static Mongodbtools dbtools=new Mongodbtools();
	/**
	 * Looked up once in the constructor; only getDBColl looks it up again if it has been cleared.
	 */
	private DBCollection dbcollection=null;
	private String callName="carpooling";
	public String dbname="default";
	/**
	 * Rows per page for the paged findBysort, which resets it to 10 when it is zero.
	 */
	public int pageSize=10;
	public int pageNum=1;
	
	/**
	 * Clears the collection and both names; methods that use dbcollection directly have no
	 * collection to work on afterwards.
	 */
	public void destory(){
		dbcollection=null;
		callName=null;
		dbname=null;
	}
	
	/**
	 * callname names the collection and dbname the database; both are kept for later lookups.
	 */
	public DbAgent(String dbname,String callname){
		this.callName=callname;
		this.dbname=dbname;
		dbcollection=dbtools.getDBCollection(dbname, callname);
	}
	
	/**
	 * 获取一个field的DBOBJ,用来构建query
	 * @param key
	 * @param value
	 * @return
	 */
	public DBObject getDBObj(String key,String value){
		
		DBObject reobj=new BasicDBObject();
		// A null key or value gives an empty object, which as a query matches every document.
		if(key==null||value==null)return reobj;
		reobj.put(key, value);
		return reobj;
	}
	
	/**
	 * 大于
	 * @param value
	 * @return
	 */
	public DBObject getgt(Object value){
		// Each comparison builder returns only the operator part, e.g. getgt(5) gives {$gt: 5};
		// the caller puts it under a field name, as in {age: {$gt: 5}}.
		DBObject gt=new BasicDBObject();
		gt.put("$gt", value);
		return gt;
	}
	
	/**
	 * 大于或等于
	 * @param value
	 * @return
	 */
	public DBObject getgte(Object value){
		DBObject gt=new BasicDBObject();
		gt.put("$gte", value);
		return gt;
	}
	
	/**
	 * 小于
	 * @param value
	 * @return
	 */
	public DBObject getlt(Object value){
		DBObject gt=new BasicDBObject();
		gt.put("$lt", value);
		return gt;
	}
	
	/**
	 * 小于或等于
	 * @param value
	 * @return
	 */
	public DBObject getlte(Object value){
		DBObject gt=new BasicDBObject();
		gt.put("$lte", value);
		return gt;
	}
	
	/**
	 * 不等于
	 * @param value
	 * @return
	 */
	public DBObject getne(Object value){
		DBObject gt=new BasicDBObject();
		gt.put("$ne", value);
		return gt;
	}
	
	/**
	 * 在其中
	 * @param value
	 * @return
	 */
	public DBObject getin(List<Object> value){
		DBObject gt=new BasicDBObject();
		gt.put("$in", value);
		return gt;
	}
	
	/**
	 * Splits a comma-separated string into a $in list of strings without trimming, so "a,b, c"
	 * yields ["a", "b", " c"]; a null or empty string gives an empty object.
	 */
	public DBObject getin(String instr){
		DBObject in=new BasicDBObject();
		if(instr==null||instr.length()==0)return in;
		String [] instrrray=instr.split(",");
		List<Object> value=new ArrayList<Object>();
		for (int i = 0; i < instrrray.length; i++) {
			value.add(instrrray[i]);
		}
		in.put("$in", value);
		return in;
	}
	
	
	/**
	 * 不在其中
	 * @param value
	 * @return
	 */
	public DBObject getnin(List<Object> value){
		DBObject gt=new BasicDBObject();
		gt.put("$nin", value);
		return gt;
	}
	
	/**
	 * 新增obj的时候默认添加addTime
	 * @param newobj
	 */
	public int add(DBObject newobj){
		// Null input saves nothing and returns 0; otherwise 1 is returned once save returns.
		if(newobj==null)return 0;
		// An existing addTime is kept, so saving a document again does not change when it was
		// first added.
		if(newobj.get("addTime")==null)
			newobj.put("addTime",getNow());
		// save inserts, or replaces the stored document when newobj already carries an _id.
		dbcollection.save(newobj);
		return 1;
	}
	
	
	/**
	 * Converts the JSON object and passes it to the DBObject overload, so addTime is stamped the
	 * same way.
	 */
	public int add(JSONObject newobj){
		if(newobj==null)return 0;
		return add(Mongodbtools.JSONObject2DBObject(newobj));
	}
	
	public int delete(DBObject where){
		// Returns the number of removed documents, as reported by the write result.
		return dbcollection.remove(where).getN();
	}
	
	/**
	 * 删除整个list
	 */
	public void drop(){
		dbcollection.drop();
	}
	
	public int deleteById(String id){
		// new ObjectId throws IllegalArgumentException when id is not a valid 24-character hex id,
		// so nothing is removed then.
		ObjectId oid=new ObjectId(id);
		DBObject where=new BasicDBObject();
		where.put("_id", oid);
		return dbcollection.remove(where).getN();
	}
	
	/**
	 * newobj is sent as a whole replacement document, not under $set, with upsert on and multi
	 * off. Only the first match is replaced, fields absent from newobj are gone from it, and when
	 * nothing matches newobj is inserted.
	 */
	public int updateall(DBObject where,DBObject newobj){
		newobj.put("updateTime",getNow());
		return dbcollection.update(where, newobj,true,false).getN();
	}
	
	/**
	 * 修改数据
	 * @param where
	 * @param newobj
	 * @return
	 */
	public int update(DBObject where,DBObject newobj){
		if(newobj.get("updateTime")==null)
			newobj.put("updateTime",getNow());
		// Wrapping in $set changes only the listed fields and keeps the rest. multi is true, so
		// every match is updated; upsert is false, so no match means 0.
		DBObject seter=new BasicDBObject();
		seter.put("$set", newobj);
		return dbcollection.update(where, seter,false, true).getN();
	}
	
	public DBObject findAndUpdate(DBObject where,DBObject newobj){
		if(newobj.get("updateTime")==null)
			newobj.put("updateTime",getNow());
		DBObject seter=new BasicDBObject();
		seter.put("$set", newobj);
		// The two-argument findAndModify returns the matched document as it was before the $set,
		// or null when nothing matches.
		return dbcollection.findAndModify(where, seter);
	}
	
	/**
	 * Goes through update, so updateTime is stamped and at most the single document with this _id
	 * changes.
	 */
	public int updateById(String id,DBObject newobj){
		ObjectId oid=new ObjectId(id);
		DBObject where=new BasicDBObject();
		where.put("_id", oid);
		return update(where, newobj);
	}
	
	public String getDateTimeById(String _id,String format){
		if(format==null)
			format="yyyy-MM-dd HH:mm:ss";
		ObjectId objid=new ObjectId(_id);
		// An ObjectId carries its creation time in whole seconds, so the result is when the id was
		// generated, formatted in the default time zone.
		Date date=new Date(objid.getTime());
		SimpleDateFormat formater=new SimpleDateFormat(format);
		return formater.format(date);
	}
	
	/**
	 * Returns a list with one document or an empty list, since _id is unique.
	 */
	public List<DBObject> findByid(String id){
		ObjectId oid=new ObjectId(id);
		DBObject where=new BasicDBObject();
		where.put("_id", oid);
		return find(where);
	}
	
	
	
	public List<DBObject> findBysort(DBObject where,DBObject orderby){
		List<DBObject> list;
		if(where==null){
			list = dbcollection.find().sort(orderby).toArray();
		}else{
			list = dbcollection.find(where).sort(orderby).toArray();
		}
		return list;
	}
	
	
	/**
	 * The pageNum parameter decides the page; the field of the same name is not read here. Page 3
	 * with pageSize 10 gives skip 20 and limit 10, so rows 21 to 30 in sort order; a page of 0 or
	 * less is treated as page 1.
	 */
	public List<DBObject> findBysort(DBObject where,DBObject orderby,int pageNum){
		//	分页查询需要设置默认查询行数
		if(pageSize==0)
			pageSize=10;
		if(pageNum<=0)
			pageNum=1;
		int skip = (pageNum - 1)*pageSize;
		int limit = pageSize;
		return dbcollection.find(where).sort(orderby).skip(skip).limit(limit).toArray();
	}
	
	public int findByCount(DBObject where){
		return dbcollection.find(where).count();
	}
	
	public int findByCount(){
		return dbcollection.find().count();
	}
	
	public int findByCount(JSONObject where){
		return dbcollection.find(Mongodbtools.JSONObject2DBObject(where)).count();
	}
	
	public List<DBObject> find(DBObject where){
		return findBysort(where, null);
	}
	
	/**
	 * 支持内键值查询,keys 要显示或不显示的键
	 * @param where DBObject.put("id", new ObjectId("xxxx"));
	 * @param keys DBObject.put("name", 1); DBObject.put("size", 0);
	 * @return List<DBObject>
	 */
	public List<DBObject> find(DBObject where,DBObject keys){
		// keys is a projection: 1 includes a field and 0 excludes it.
		return dbcollection.find(where, keys).toArray();
	}
	
	public List<DBObject> findByIn(String findkey,Object [] inobj ){
		// A null or empty array returns an empty list without querying the collection.
		if(inobj==null||inobj.length==0)
			return new ArrayList<DBObject>();
		DBObject in_data = new BasicDBObject("$in", inobj);
		DBObject in_query = new BasicDBObject();
		in_query.put(findkey, in_data);
		return find(in_query);
	}
	
	public List<DBObject> findByLike(String findkey,String keyWord){
		// 模糊查询
		DBObject fuzzy_query = new BasicDBObject();
		// keyWord is compiled as a regular expression, not escaped, so characters such as . or *
		// act as regex syntax, and an unanchored pattern matches anywhere in the field.
		Pattern pattern = Pattern.compile(keyWord);
		fuzzy_query.put(findkey, pattern);
		//	下面是几种比较常用的正则表达式匹配，其它的可根据需要修改
		/*
		 * "^.*" + regxKeyWord + ".*$" 模糊匹查找包含关键字的数据
		 * regxKeyWord + "$" 后缀查找
		 * "^" + regxKeyWord 前缀查找
		 */
		return find(fuzzy_query);
	}
	
	/**
	 * Each non-empty string value becomes a regex condition on its key, and all conditions must
	 * hold. Empty or missing values are skipped, so {"name":"li","city":""} filters on name only.
	 * If every value is skipped, the query is empty and matches all documents; results are then
	 * paged by findBysort.
	 */
	public List<DBObject> findByLike(JSONObject where,int pagenums){
		if(where==null)return new ArrayList<DBObject>();
		DBObject fuzzy_query = new BasicDBObject();
		Iterator keys=where.keys();
		while(keys.hasNext()){
			String findkey=(String)keys.next();
			String keyword=where.optString(findkey, null);
			if(keyword==null||keyword.length()<=0)continue;
			Pattern pattern = Pattern.compile(keyword);
			fuzzy_query.put(findkey, pattern);
		}
		return findBysort(fuzzy_query, null,pagenums);
	}
	
	/**
	 * Same filter as the overload above, with orderby applied before paging.
	 */
	public List<DBObject> findByLike(JSONObject where,DBObject orderby,int pagenums){
		if(where==null)return new ArrayList<DBObject>();
		DBObject fuzzy_query = new BasicDBObject();
		Iterator keys=where.keys();
		while(keys.hasNext()){
			String findkey=(String)keys.next();
			String keyword=where.optString(findkey, null);
			if(keyword==null||keyword.length()<=0)continue;
			Pattern pattern = Pattern.compile(keyword);
			fuzzy_query.put(findkey, pattern);
		}
		return findBysort(fuzzy_query, orderby,pagenums);
	}
	
	
	/**
	 * Same filter, unpaged and unsorted.
	 */
	public List<DBObject> findByLike(JSONObject where){
		if(where==null)return new ArrayList<DBObject>();
		DBObject fuzzy_query = new BasicDBObject();
		Iterator keys=where.keys();
		while(keys.hasNext()){
			String findkey=(String)keys.next();
			String keyword=where.optString(findkey, null);
			if(keyword==null||keyword.length()<=0)continue;
			Pattern pattern = Pattern.compile(keyword);
			fuzzy_query.put(findkey, pattern);
		}
		return findBysort(fuzzy_query, null);
	}
	
	/**
	 * Same filter, unpaged, with the JSON sort order converted to a DBObject.
	 */
	public List<DBObject> findByLike(JSONObject where,JSONObject orderby){
		if(where==null)return new ArrayList<DBObject>();
		DBObject fuzzy_query = new BasicDBObject();
		Iterator keys=where.keys();
		while(keys.hasNext()){
			String findkey=(String)keys.next();
			String keyword=where.optString(findkey, null);
			if(keyword==null||keyword.length()<=0)continue;
			Pattern pattern = Pattern.compile(keyword);
			fuzzy_query.put(findkey, pattern);
		}
		return findBysort(fuzzy_query, Mongodbtools.JSONObject2DBObject(orderby));
	}
	
	public List<DBObject> findByLike(String findkey,Pattern pattern){
		// 模糊查询
		if(pattern==null||findkey==null)return new ArrayList<DBObject>();
		DBObject fuzzy_query = new BasicDBObject();
		fuzzy_query.put(findkey, pattern);
		return find(fuzzy_query);
	}
	
	public DBObject queryFirstRecord() {
		return dbcollection.findOne();
	}
	
	public DBCollection getDBColl() {
		// Fetches the collection again, using the current dbname and callName, when the field is
		// null.
		if(dbcollection==null)dbcollection=dbtools.getDBCollection(dbname, callName);
		return dbcollection;
	}
	
	public String getCallName() {
		return callName;
	}
	
	public void setCallName(String callName) {
		this.callName = callName;
	}
	
	/**
	 * The lock is on this DbAgent instance only; other instances and processes are kept apart by
	 * the unique index on name, so only one of them stores the first id, 10000001, and returns it.
	 * The others get a duplicate key error and take the next id.
	 */
	public synchronized long getObjid(String objname){
		// Counters live in the "sequenceid" collection of this agent's database, one {name, id}
		// document per objname.
		DBCollection dbcoll=dbtools.getDBCollection(dbname, "sequenceid");
		DBObject jsobj=new BasicDBObject();
		jsobj.put("name", objname);
		List<DBObject> qids=dbcoll.find(jsobj).toArray();
		if(qids.size()==0){
			// The unique index is created before the first save, so a second first-time save of
			// the same name fails with DuplicateKeyException instead of adding a second counter.
			dbcoll.createIndex(new BasicDBObject("name", 1), new BasicDBObject("unique", true));
			jsobj.put("id", new Long(10000001));
			try {
				dbcoll.save(jsobj);
				return 10000001;
			} catch (DuplicateKeyException e) {
				// save gave jsobj an _id; removing it and id leaves the plain {name} filter that
				// the $inc below needs to find the counter another writer saved.
				jsobj.removeField("id");
				jsobj.removeField("_id");
			}
		}
		
		DBObject updateid=new BasicDBObject();
		updateid.put("$inc", new BasicDBObject("id",1));
		// findAndModify returns the document before the $inc, so adding 1 gives the new value. A
		// stored 10000001 becomes 10000002 in the collection, and 10000002 is returned.
		DBObject objid=dbcoll.findAndModify(jsobj,updateid);
		Object onum=objid.get("id");
		
		// id is stored as a Long, so Object2Double parses its string form: 10000001 becomes
		// 1.0000001E7, and longValue gives 10000001 back.
		long  num=Object2Double(onum).longValue();
		long rnum=num+1;
		
		return rnum;
	}
	
	
	/**
	 * Same counter steps as getObjid, returning the id as a decimal string.
	 */
	public synchronized String getObjidstr(String objname){
		DBCollection dbcoll=dbtools.getDBCollection(dbname, "sequenceid");
		DBObject jsobj=new BasicDBObject();
		jsobj.put("name", objname);
		List<DBObject> qids=dbcoll.find(jsobj).toArray();
		if(qids.size()==0){
			dbcoll.createIndex(new BasicDBObject("name", 1), new BasicDBObject("unique", true));
			jsobj.put("id", new Long(10000001));
			try {
				dbcoll.save(jsobj);
				return "10000001";
			} catch (DuplicateKeyException e) {
				jsobj.removeField("id");
				jsobj.removeField("_id");
			}
		}
		
		DBObject updateid=new BasicDBObject();
		updateid.put("$inc", new BasicDBObject("id",1));
		DBObject objid=dbcoll.findAndModify(jsobj,updateid);
		Object onum=objid.get("id");
		long  num=Object2Double(onum).longValue();
		long rnum=num+1;
		
		return rnum+"";
	}
	
	
	
	
	/**
	 * Returns 0 for null, for a value whose string form is empty, and for any value that does not
	 * parse as a number, printing the exception in that last case. A Double is returned as it is.
	 */
	public static Double Object2Double(Object d){
		if(d==null||d.toString().length()==0)return new Double(0);
		try{
			String objtype=d.getClass().getName();
			if("java.lang.Double".equals(objtype))return (Double)d;
			String s=d.toString();
			return Double.valueOf(s).doubleValue();
		}catch(Exception e){
			System.out.println(e);
			return new Double(0);
		}
	}
	
	/**
	 * 模糊不限查询
	 * @param findStr
	 * @return
	 */
	public BasicDBObject getLikeStr(String findStr){
		// findStr is not escaped, so regex syntax in it takes effect. MULTILINE lets ^ and $ match
		// at each line break, so a match on any line of a multi-line value counts. The caller puts
		// the {$regex: pattern} object under a field name.
		Pattern pattern = Pattern.compile("^.*" + findStr + ".*$", Pattern.MULTILINE);// 全部相似
		return new BasicDBObject("$regex" , pattern);  
	}
	
	public DBObject endWithStr(String findStr){
		// Suffix match; with MULTILINE, the end of any line counts.
		Pattern pattern = Pattern.compile(findStr + "$", Pattern.MULTILINE);// 后缀查找
		return new BasicDBObject("$regex" , pattern);  
	}
	
	public DBObject startWithStr(String findStr){
		// Prefix match; with MULTILINE, the start of any line counts.
		Pattern pattern = Pattern.compile("^" + findStr, Pattern.MULTILINE);// 前缀查找
		return new BasicDBObject("$regex" , pattern);  
	}
	
	/**
	 * Sets $and on where, replacing any $and it held; where itself is changed and returned.
	 */
	public DBObject getAnd(DBObject where,List<DBObject> and){
		if(where==null)where=new BasicDBObject();
		where.put("$and", and);
		return where;
	}
	
	public DBObject getAnd(List<DBObject> and){
		DBObject where=new BasicDBObject();
		where.put("$and", and);
		return where;
	}
	
	/**
	 * Sets $or on where, with the list parameter holding the alternatives, and replaces any
	 * earlier $or.
	 */
	public BasicDBObject getOr(BasicDBObject where,List<DBObject> and){
		if(where==null)where=new BasicDBObject();
		where.put("$or", and);
		return where;
	}
	
	public BasicDBObject getOr(List<DBObject> and){
		BasicDBObject where=new BasicDBObject();
		where.put("$or", and);
		return where;
	}
	
	
	/**
	 * Example Input
	 * db.job_guide_group.group({key:{jobtitle:true},initial:{records:[]},reduce:function(doc,prev){prev.records.push(doc.name)},cond:{}})  
	 * Example Output
	 * [ {"jobtitle" : "csi", "records" : ["opsboy", "student1", "student2", "student22"]},{"jobtitle" : "ooa", "records" : ["opsboy", "student1", "opsroy"]}]
	 *
	 * 
	 * @param key Constructor: key:<your json> (ex: {j_id:true}), if your want to group by doc level 1, if you want to group by doc level 3 (field can be virtual field) {j_id.comment_id:true}
	 * @param initial Constructor:initial:<your json> (ex:{'time':0}), is to initialize some fields before grouping
	 * @param reduce Constructor:reduce:<functional string> (ex:function(doc, out){out.time += doc.j_id.fee;}), this is the statement to qualify your groupby
	 * @param finalize Aggregate function , ex: function(out) {out.timeAvg  = out.time/out.count}
	 * @param cond cond:<your json> (ex:{'status':'deleted'}), limit your matching doc, sql equivalent of where clause.
	 * return List<DBObject>
	 */
	public List<DBObject> group(DBObject key, DBObject cond, DBObject initial, String reduce, String finalize){
		// Without initial and reduce, the result counts documents per key: each group starts at
		// {count: 0} and the reduce adds 1 per document.
		if(initial==null){
			initial = new BasicDBObject();
			initial.put("count", 0);
		}
		if(reduce==null||reduce.length()==0){
			reduce = "function (doc, out) {" +
					" out.count+=1;" +	"}";
		}
		// A finalize string that lacks the word function is dropped rather than sent.
		if(finalize!=null&&finalize.indexOf("function")<0)finalize=null;
		
		// The group result holds one document per key value, and the raw cast exposes it as that
		// list.
		return (List) dbcollection.group(key, cond, initial, reduce, finalize);
	}
	
	public List<DBObject> mapReduce(String map,String reduce){
		MapReduceCommand cmd = 
				new MapReduceCommand(dbcollection, map, reduce,null, MapReduceCommand.OutputType.INLINE, null);
		MapReduceOutput out = dbcollection.mapReduce(cmd); 
		List<DBObject> list=new ArrayList<DBObject>();
		for(DBObject o:out.results()){
			list.add(o);
		}
		
		return list;
	}
	
	/**
	 * A fresh SimpleDateFormat per call keeps formatter state from being shared between threads.
	 * The fixed-width format makes string order match time order, so addTime and updateTime sort
	 * chronologically.
	 */
	public static String getNow(){
		String pattern="yyyy-MM-dd HH:mm:ss";
		Calendar now=Calendar.getInstance();
		Date nowdate=new Date(now.getTimeInMillis());
		SimpleDateFormat format= new SimpleDateFormat(pattern);
		return format.format(nowdate);
	}
	
	/**
	 * @descript 获取Object dabase List.
	 * @param dbcall DBAgent或collecion(collection get dbname)
	 * @param where DB查询条件
	 * @param viewkeys null不过滤,"key1,key2"具体字段过滤,viewflag为1才取这些字段，为0就是除了这些字段
	 * @param vflag {@link #getView(String, int)}
	 * @return List<DBObject>
	 * @throws JSONException
	 */
	public List<DBObject> getObjList(DbAgent dbcall,DBObject where,DBObject orderby,String viewkeys,int vflag,
			JSONObject injs,JSONObject outjs) throws JSONException{
		// pageNum and pageSize can arrive mixed into the filter, and they are removed so that they
		// are not matched as document fields.
		if(where!=null){
			where.removeField("pageNum");
			where.removeField("pageSize");
		}

		// Paging comes from injs, defaulting to page 1 of 50 rows; dbcall, not this agent,
		// supplies the count and the collection.
		int pageNum=injs.optInt("pageNum", 1);
		int pageSize=injs.optInt("pageSize", 50);// 默认 50;
		if(pageNum<=0)pageNum=1;
		if(pageSize<=0)pageSize=50;
		int skip = (pageNum - 1)*pageSize;
		int limit = pageSize;
		
		int totalCount=dbcall.findByCount(where);
		// Example: 101 matches at 50 per page give ceil(2.02) = 3 pages, and 0 matches give 0
		// pages.
		int totalPages=(int) Math.ceil((double)totalCount/pageSize);
		outjs.put("totalCount", totalCount);
		outjs.put("totalPages", totalPages);
		
		DBObject view=new BasicDBObject();
		
		// null viewkeys returns whole documents. Otherwise each listed key gets vflag: 1 to
		// include only those fields, 0 to exclude them.
		if(viewkeys==null)
			view=null;
		else{
			String [ ]keys=viewkeys.split(",");
			for (int i = 0; i < keys.length; i++) {
				view.put(keys[i], vflag);
			}
		}
		
		return dbcall.getDBColl().find(where,view).sort(orderby).skip(skip).limit(limit).toArray();
	}
	
	/**
	 * @param viewkeys null不过滤,"key1,key2"具体字段过滤,viewflag为1才取这些字段，为0就是除了这些字段
	 * @param vflag 1 取 0 过滤掉
	 * @return
	 */
	public DBObject getView(String viewkeys,int vflag){
		// Same projection building as in getObjList; "name,age" with vflag 1 gives {name: 1, age:
		// 1}.
		DBObject view=new BasicDBObject();
		if(viewkeys==null)
			view=null;
		else{
			String [ ]keys=viewkeys.split(",");
			for (int i = 0; i < keys.length; i++) {
				view.put(keys[i], vflag);
			}
		}
		return view;
	}
	
	/**
	 * @descript 获取DBlist中的keyname的值
	 * @param list
	 */
	public List<Object> getKeyList(List<DBObject> list,String keyname){
		// Keeps one entry per row and adds null where a row lacks keyname, so positions line up
		// with list.
		List<Object> rlist=new ArrayList<Object>();
		if(list==null||list.size()==0)return rlist;
		for(DBObject row:list){
			rlist.add(row.get(keyname));
		}
		return rlist;
	}
	
	
	/**
	 * @param themelist
	 * @param prolist
	 * @return
	 */
	public List<DBObject> addDBlist(List<DBObject> themelist,List<DBObject> prolist){
		// Returns a new list with themelist rows first, then prolist rows; either list may be
		// null.
		List<DBObject> newlist=new ArrayList<DBObject>();
		if(themelist!=null)
			for(DBObject row:themelist){
				newlist.add(row);
			}
		if(prolist!=null)
			for(DBObject row:prolist){
				newlist.add(row);
			}
		return newlist;
	}
	
	/**
	 * 数组增加数据
	 * @param where
	 * @param arrayKey
	 * @param obj 
	 * @return 
	 */
	public int  arrayPush(DBObject where, String arrayKey, Object obj){
		if(obj==null)return 0;
		DBObject newobj=new BasicDBObject();
		newobj.put(arrayKey, obj);
		DBObject newArrayobj=new BasicDBObject();
		newArrayobj.put("$push", newobj);
		// update without flags changes only the first matching document, never inserts, and
		// returns the count updated.
		return dbcollection.update(where, newArrayobj).getN();
	}
	
	/**
	 * 数组增加数据 不会重复 用于set类型数据
	 * @param where
	 * @param arrayKey
	 * @param obj
	 */
	public int  arrayAddToSet(DBObject where, String arrayKey, Object obj){
		if(obj==null)return 0;
		DBObject newobj=new BasicDBObject();
		newobj.put(arrayKey, obj);
		DBObject newArrayobj=new BasicDBObject();
		// $addToSet adds obj only when the array does not already hold an equal value.
		newArrayobj.put("$addToSet", newobj);
		return dbcollection.update(where, newArrayobj).getN();
	}
	
	/**
	 * 数组增加数据 不会重复 用于set类型数据
	 * @param where
	 * @param arrayKey
	 * @param objlist
	 */
	public int  arrayAddToSetList(DBObject where, String arrayKey, List<Object> objlist){
		if(objlist==null)return 0;
		DBObject each=new BasicDBObject();
		// $each adds the list's elements one by one; without it, the whole list would be added as
		// a single element.
		each.put("$each", objlist);
		DBObject newobj=new BasicDBObject();
		newobj.put(arrayKey, each);
		DBObject newArrayobj=new BasicDBObject();
		newArrayobj.put("$addToSet", newobj);
		return dbcollection.update(where, newArrayobj).getN();
	}
	
	/**
	 * 删除末尾 1个数据
	 * @param where
	 * @param arrayKey
	 * @return
	 */
	public int arrayPopEnd(DBObject where,String arrayKey){
		DBObject popobj=new BasicDBObject();
		popobj.put(arrayKey, 1);//为 1时删除最后一个
		DBObject newobj=new BasicDBObject();
		newobj.put("$pop", popobj);
		return dbcollection.update(where, newobj).getN();
	}
	
	/**
	 * 删除开头 1个数据
	 * @param where
	 * @param arrayKey
	 * @return
	 */
	public int arrayPopStarts(DBObject where,String arrayKey){
		DBObject popobj=new BasicDBObject();
		popobj.put(arrayKey, -1);//为 -1时删除第一个
		DBObject newobj=new BasicDBObject();
		newobj.put("$pop", popobj);
		return dbcollection.update(where, newobj).getN();
	}
	
	/**
	 * 删除指定数据 无论数据重复与否全删除
	 * @param where  {"k1":"v1"}
	 * @param arrayKey 数组名称
	 * @param obj 删除的数据
	 * @return
	 */
	public int arrayDelete(DBObject where,String arrayKey,Object obj){
		DBObject delobj=new BasicDBObject();
		delobj.put(arrayKey, obj);
		DBObject pull=new BasicDBObject();
		// $pull removes every element equal to obj from the array in the first matching document.
		pull.put("$pull", delobj);
		return dbcollection.update(where, pull).getN();
	}
	
	/**
	 * array类型数组大小查找
	 * @param where  {"k1":"v1"}
	 * @param arrayKey 数组名称
	 * @param size 数组大小
	 * @param orderby {k1:1}
	 * @return List<DBObject>
	 */
	public List<DBObject> arrayFindBySize(DBObject where,String arrayKey, int size,DBObject orderby){
		// A negative size is treated as 0, and $size matches only arrays of exactly that length.
		// The condition is written into where, replacing any earlier condition on arrayKey and
		// changing the caller's object.
		if(size<0)size=0;
		if(where==null)where=new BasicDBObject();
		DBObject sizewhere=new BasicDBObject();
		sizewhere.put("$size", size);
		where.put(arrayKey, sizewhere);
		if(orderby==null){
			return dbcollection.find(where).toArray();
		}
		return dbcollection.find(where).sort(orderby).toArray();
	}

	public static void main(String[] args){
		// Sample run against database beehive, collection tabletest: it saves a user, sets age to
		// 8 through $set, then prints how many documents have that userId. Each run saves a new
		// copy without an _id, so the printed count grows.
		DbAgent db=new DbAgent("beehive", "tabletest");
		DBObject newobj=new BasicDBObject();
		newobj.put("userId", "100001");
		newobj.put("name", "小明");
		newobj.put("age", 6);
		db.add(newobj);

		DBObject newobj2=new BasicDBObject();
		newobj2.put("age", 8);
		DBObject where=new BasicDBObject();
		where.put("userId", "100001");
		db.update(where, newobj2);
		List<DBObject> list=db.find(where);
		System.out.println(list.size());
	}
	
}
