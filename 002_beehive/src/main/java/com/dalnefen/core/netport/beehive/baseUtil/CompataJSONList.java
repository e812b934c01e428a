/*
 * Sorts JSON objects by one field when used as a Comparator. The public fields are set before
 * sorting: key names the field, keyType "int" compares the field as numbers and any other value
 * compares it as strings ignoring case, and sorttype "desc" reverses the order. compare picks the
 * direction and compobject does the comparing, returning only -1, 0 or 1.
 */
package com.dalnefen.core.netport.beehive.baseUtil;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * JSON 数组 排序帮助类
 */
public class CompataJSONList implements Comparator<JSONObject> {
    public String key = "";
    public String keyType = "int"; // 默认为int 可以设置为字符（String）类型
    public String sorttype = "desc"; // 默认为降序

    @Override
    public int compare(JSONObject o1, JSONObject o2) {
        // With an empty key every pair compares as equal, so sorting leaves the order unchanged.
        if (key.length() == 0) {
            return 0;
        }
        if ("desc".equals(sorttype)) {

            int num = compobject(o1, o2);
            // compobject returns only -1, 0 or 1, so negating it cannot overflow. Example: o1 has
            // 5 and o2 has 3; compobject gives 1, this returns -1, and o1 sorts first.
            return 0 - num;

        } else {
            return compobject(o1, o2);
        }

    }

    /**
     * 对象对比
     *
     * @param obj1
     * @param obj2
     * @return
     */
    public int compobject(JSONObject obj1, JSONObject obj2) {
        if ("int".equals(keyType)) {
            // optInt gives 0 for a missing or non-numeric field, so {"a":"x"} sorts as if it held
            // 0 and comes after {"a":-1} in ascending order.
            int num1 = obj1.optInt(key);
            int num2 = obj2.optInt(key);
            if (num1 > num2) {
                return 1;
            } else if (num1 == num2) {
                return 0;
            } else {
                return -1;
            }
        } else {
            // A missing field reads as "", which sorts before any non-empty string in ascending
            // order.
            String string1 = obj1.optString(key, "");
            String string2 = obj2.optString(key, "");
            int num = string1.compareToIgnoreCase(string2);
            if (num > 0) {
                return 1;
            } else if (num == 0) {
                return 0;
            } else {
                return -1;
            }

        }

    }

    /**
     * 得到key
     *
     * @return
     */
    public String getKey() {
        return key;
    }

    /**
     * 设置key
     *
     * @param key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * 获取排序类型 （desc:降序；其他：升序）
     *
     * @return
     */
    public String getSorttype() {
        return sorttype;
    }

    /**
     * 设置排序类型 （desc:降序；其他：升序）
     *
     * @param sorttype
     */
    public void setSorttype(String sorttype) {
        this.sorttype = sorttype;
    }

}
