/*
 * Cuts one page out of a list, using a 1-based page number and a page size. There are three copies
 * of this code, for DBObject, String and Object lists. The two sort helpers sort the caller's list
 * in place, one through CompataByInt (descending) and one through CompataByString (ascending).
 * addDbList appends rows after stamping extra fields onto them.
 */
package com.dalnefen.core.data.mongodb.listCompate;

import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 数组list分页
 */

public class Limitlist {
	
/**
 * 
 * @param inlist 传递但数据list
 * @param page 页数
 * @param pagesize 每页记录个数
 * @return
 */
	public static List<DBObject> limit(List<DBObject> inlist,int page,int pagesize ) {
		// Page numbers below 1 are treated as the first page.
		if (page <1) page =1;
		// Example: page 3 with pagesize 10 gives start 20 and end 30. A 25-element list clamps end
		// to 25 and returns 5 items. A 20-element list returns an empty list.
		int pagep=(page -1) * pagesize;
		int pages=pagesize;
		if (pagep<0) pagep =0;
		
		List<DBObject> newlist = new ArrayList<DBObject>();
		
		int size=inlist.size();
		int start=pagep;
		int end=pagep + pages;
		
		if (size <= start) 
			return newlist;
		if (start <=0)
			start =0;
		if(size < end)
			end =size;
		
		// The result is a new list. The input list is not changed.
		for (int i = start; i < end; i++) {
			newlist.add(inlist.get(i));
		}
	    inlist =null;
		return newlist;
	}
	/**
	 * Same slicing rules as limit, applied to a String list.
	 */
	public static List<String> limitByStringlist (List<String> inlist,int page,int pagesize ) {
		if (page <1) page =1;
		int pagep=(page -1) * pagesize;
		int pages=pagesize;
		if (pagep<0) pagep =0;
		
		List<String> newlist = new ArrayList<String>();
		
		int size=inlist.size();
		int start=pagep;
		int end=pagep + pages;
		
		if (size <= start) 
			return newlist;
		if (start <=0)
			start =0;
		if(size < end)
			end =size;
		
		for (int i = start; i < end; i++) {
			newlist.add(inlist.get(i));
		}
	    
		return newlist;
	}
	/**
	 * Same slicing rules as limit, applied to an Object list.
	 */
	public static List<Object> limitByObjectlist (List<Object> inlist,int page,int pagesize ) {
		if (page <1) page =1;
		int pagep=(page -1) * pagesize;
		int pages=pagesize;
		if (pagep<0) pagep =0;
		
		List<Object> newlist = new ArrayList<Object>();
		
		int size=inlist.size();
		int start=pagep;
		int end=pagep + pages;
		
		if (size <= start) 
			return newlist;
		if (start <=0)
			start =0;
		if(size < end)
			end =size;
		
		for (int i = start; i < end; i++) {
			newlist.add(inlist.get(i));
		}
	    
		return newlist;
	}
	/**
	 * Sorts the caller's list in place, in descending order, because CompataByInt defaults to
	 * "desc".
	 */
	public static void sortList( List<DBObject> indblist,String key1) {
		if (indblist.size()==0) return ;
		CompataByInt comp = new CompataByInt();
		comp.setKey(key1);
		Collections.sort(indblist,comp);
	}
	public static void sortListbyString( List<DBObject> indblist,String key1) {
		if (indblist.size()==0) return ;
		CompataByString comp = new CompataByString();
		comp.setKey(key1);
		// orderby 1 selects ascending, case-insensitive order.
		comp.setOrderby(1);
		Collections.sort(indblist,comp);
	}
/**
 * 添加数组到list，以及可以添加动态添加信息
 * @param list1
 * @param list2
 * @param inmap
 * @return
 */
	public static List<DBObject> addDbList(List<DBObject> list1 , List<DBObject> list2,HashMap<String,Object> inmap) {
		// When list1 is null or empty, list2 itself is returned and no rows are stamped, even if
		// inmap is given.
		if (list1 == null || list1.size() ==0) {
			return list1= list2;
		}
		if (inmap ==null) {
			for (DBObject row2:list2) {
				list1.add(row2);
			}
		}
		else {
			// Each map entry is put into each list2 row, overwriting any field of the same name.
			// The rows are changed in place and then appended to list1.
			Object key[]= inmap.keySet().toArray();
			for (DBObject row2:list2) {
				for (int i =0;i<key.length;i++) {
					String dbkey = (String)key[i];
					row2.put(dbkey, inmap.get(dbkey));
				}
				list1.add(row2);
			}
		}
		
		// The result is list1 itself, now extended, not a copy.
		return list1;
	}
	

}
