package com.dalnefen.core.data.mongodb.listCompate;

import java.util.Collections;
import java.util.List;

/**
 * 判断数组的字符串的内部元素是否包含关系
 */
public class CompleList {

	/**
	 * 判断list1 内部元素在list2 是否都存在
	 * @param list1
	 * @param list2
	 * @return  返回为相同的个数
	 */

  public	static int complist(List<String> list1,List<String> list2 ) {
		 // Counts every matching pair, ignoring case, so repeated values count more than once. For
		 // example, ["a","a"] against ["A","a"] gives 4. An empty list on either side gives 0.
		 int size1 =list1.size();
		 int size2 = list2.size();
		 int likenum =0;
		 if (size1 ==0 || size2 ==0) return likenum;
		 for (String info1: list1)
		 {
			 for (String info2 :list2) {
				 if (info1.equalsIgnoreCase(info2)) {
					 likenum++;
				 }
			 }
		 }
		 return likenum;
	 }
	/**
	 * 分析本体list1 是否含有，list2的内部元素
	 * @param list1
	 * @param list2
	 * @return 是否包含全部完全包含
	 */
 
  public	static boolean complistall(List<String> list1,List<String> list2 ) {
	  
	  // Counts the elements of list1 found in list2, each once however often it appears there.
	  // True exactly when that count equals list1's size. An empty list1 gives 0 == 0, so true.
	  // An empty list2 with a non-empty list1 gives false.
	  int num =0;
	  for (String info1: list1) {
		  if (complist(Collections.singletonList(info1), list2) > 0) num++;
	  }
	  if (list1.size() ==num) {
		  return true;
	  }else {
		  return false;
	  }
  }
 /**
  * 
  * @param array1
  * @param array2
  * @return  返回为相同的个数
  */
  
public	static int compArray(String[] array1,String[] array2 ) {
	 // Same pair count as complist, for arrays. Elements of array1 must not be null.
	 int size1 =array1.length;
	 int size2 = array2.length;
	 int likenum =0;
	 if (size1 ==0 || size2 ==0) return likenum;
	 for (int ia=0;ia<size1;ia++)
	 {
		 for ( int ja=0; ja<size2;ja++) {
			 if (array1[ia].equalsIgnoreCase(array2[ja])) {
				 likenum++;
			 }
		 }
	 }
	 return likenum;
 }

}
