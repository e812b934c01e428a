/*
 * Orders DBObject records by a String field named by key, ignoring case. compobject does the
 * ascending comparison. compare negates it when orderby is -1, the default, and uses it unchanged
 * for any other value. Limitlist.sortListbyString sets orderby to 1 for ascending order.
 */
package com.dalnefen.core.data.mongodb.listCompate;

import com.mongodb.DBObject;

import java.util.Comparator;

/**
 * 
 * 对象自定义排序
 */

public class CompataByString implements Comparator<Object> {
	
	public CompataByString()
	{
		
	}

	public String key ="";
	public int orderby =-1;
	
	public int compare(Object result1, Object result2) {
	   
		int ret ;
		// An empty key makes every pair equal.
		if (key.length()==0) return 0;
		if (orderby ==-1) {
			DBObject  obj1 =	(DBObject)result1;
			DBObject   obj2 =	(DBObject)result2;
			 ret = compobject(obj1,obj2);
			 // Negating gives descending order: "b" against "a" yields -1, so "b" sorts first.
			 ret = 0 -ret;
		}else {
			DBObject  obj1 =	(DBObject)result1;
			DBObject   obj2 =	(DBObject)result2;
			 ret = compobject(obj1,obj2);
		}
		return ret;
	}
	
  public int compobject(DBObject  obj1,DBObject obj2) {
	  int result;
		String result3 =   (String)obj1.get(key);  
		  String result4 =   (String)obj2.get(key);
		  
		  // compareToIgnoreCase can return any int. It is reduced to -1, 0 or 1 below.
		  int noreal =	result3.compareToIgnoreCase(result4);
		  if (noreal >0) {
			  result = 1;
		  }else if (noreal ==0){
			  result = 0;
		  }else {
			  result =-1;
		  }

	  return result;
  }

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getOrderby() {
		return orderby;
	}

	public void setOrderby(int orderby) {
		this.orderby = orderby;
	}
	public static void main(String[] args) {
	
		
		
	}
}
