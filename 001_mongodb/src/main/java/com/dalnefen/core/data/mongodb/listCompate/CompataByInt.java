/*
 * Orders DBObject records by the field named by key. compobject does an ascending comparison, and
 * compare negates it when sorttype is "desc", which is the default. Integer fields break ties on
 * the "updateTime" strings, ignoring case. String fields compare ignoring case. Any other type
 * counts as equal. Limitlist.sortList uses this class with the default descending order.
 */
package com.dalnefen.core.data.mongodb.listCompate;

import com.mongodb.DBObject;

import java.util.Comparator;

/**
 * 
 * 对象自定义排序
 */

public class CompataByInt implements Comparator<Object> {
	
	public CompataByInt()
	{
		
		
	}
	public String key ="";
	
	/**
	 * Only the exact string "desc" reverses the order. Any other value sorts ascending.
	 */
	public String sorttype ="desc";
	public int compare(Object result1, Object result2) {
		
	   
		int ret ;
		// With no key every pair is equal, so a sort leaves the list as it was.
		if (key.length()==0) return 0;
		if ("desc".equals(sorttype)) {
			DBObject  obj1 =	(DBObject)result1;
			DBObject   obj2 =	(DBObject)result2;
			 ret = compobject(obj1,obj2);
			 // Negating flips the order. If compobject gives 1 (obj1 larger), compare returns -1,
			 // so obj1 sorts before obj2.
			 ret = 0 -ret;
		}else {
			DBObject  obj1 =	(DBObject)result1;
			DBObject   obj2 =	(DBObject)result2;
			 ret = compobject(obj1,obj2);
		}
		return ret;
	}
	
  public int compobject(DBObject  obj1,DBObject obj2) {
	  // The branch is chosen from obj1's value only, and obj2's value is then cast to that same
	  // type.
	  String classname = obj1.get(key).getClass().getName();
	  int result;
	  if ("java.lang.Integer".equals(classname)){
		  int result3 =   (Integer)obj1.get(key);  
		  int result4 =   (Integer)obj2.get(key);
		  String dataString1 = (String)obj1.get("updateTime");
		  String dataString2 = (String)obj2.get("updateTime");
			if (result3 > result4) { 
				result =1;
			}else if ( result3 == result4) {
				// Tie-break on updateTime: with equal counts, "b" against "a" gives 1. If either
				// record lacks the field, the two compare as equal.
				if (dataString1 != null && dataString2 !=null) {
					int noreal =	dataString1.compareToIgnoreCase(dataString2);
					if (noreal >0) {
						result = 1;
					}else if (noreal ==0){
						result = 0;
					}else {
						result =-1;
					}
				}else {
					result = 0;
				}
			}else {
				result =-1;
			}
		  
	  }else if ("java.lang.String".equals(classname)) {
		  String result3 =   (String)obj1.get(key);  
		  String result4 =   (String)obj2.get(key);
		  int noreal =	result3.compareToIgnoreCase(result4);
		  if (noreal >0) {
			  result = 1;
		  }else if (noreal ==0){
			  result = 0;
		  }else {
			  result =-1;
		  }
	  }else {
		  // Types other than Integer and String, such as Long or Double, give 0 and keep their
		  // relative order.
		  result =0;
	  }
	  
	  return result;
  }

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSorttype() {
		return sorttype;
	}

	public void setSorttype(String sorttype) {
		this.sorttype = sorttype;
	}
}
