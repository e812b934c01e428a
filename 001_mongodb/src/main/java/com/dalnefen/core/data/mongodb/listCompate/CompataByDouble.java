/*
 * Orders DBObject records by a Double field named by key. orderby 1 sorts ascending; any other
 * value, including the default -1, sorts descending. An empty key makes every pair equal, so
 * Collections.sort, which is stable, keeps the input order.
 */
package com.dalnefen.core.data.mongodb.listCompate;

import com.mongodb.DBObject;

import java.util.Comparator;

/**
 * 
 * 对象自定义排序
 */

public class CompataByDouble implements Comparator<Object> {
	
	public CompataByDouble()
	{
		
	}

	public String key ="";
	public int orderby =-1;
	
	public int compare(Object result1, Object result2) {
	   
		if (key.length()==0) return 0;
		DBObject  obj1 =	(DBObject)result1;
		DBObject   obj2 =	(DBObject)result2;
		int result ;
		// Both values are cast to Double, so both records must hold a Double under key.
		Double result3 =   (Double)obj1.get(key);  
		Double result4 =   (Double)obj2.get(key);
		// Ascending: with 2.5 against 1.0 this returns 1, so the 1.0 record sorts first.
		if (orderby ==1) {
			if (result3 > result4) { 
				result =1;
			}else if ( result3.doubleValue() == result4.doubleValue()) {
				result = 0;
			}else {
				result =-1;
			}
		}else {
			// Signs are swapped here, so larger values sort first.
			if (result3 > result4) { 
				result =-1;
			}else if ( result3.doubleValue() == result4.doubleValue()) {
				result = 0;
			}else {
				result =1;
			}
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
}
