/*
 * Converts between org.json objects, strings and maps. map2String joins sorted, non-empty entries
 * into one string. JsonKey2LowerCase walks a parsed object to learn its key names and rewrites
 * them in a separate copy of the text. Json2Map flattens nested objects into slash-joined keys,
 * and Json2HashMap and the one-argument Json2Map are its entry points. Several helpers swallow
 * exceptions and return partial, empty or null results.
 */
package com.dalnefen.core.netport.beehive.baseUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * json工具类
 *
 */
public class JsonTools {

    // MAP转 String
    public static String map2String(HashMap<String, String> inmap) {
        String instr = "";
        if (inmap == null) {
            return "";
        }
        // Keys are sorted so the output order is fixed. Example: {b=2, a=1, c=""} gives "a=1,b=2";
        // c is skipped because its value is empty.
        Object[] key = inmap.keySet().toArray();
        Arrays.sort(key);
        for (int i = 0; i < key.length; i++) {
            String values = inmap.get(key[i]);
            if (values == null || "".equals(values)) {
                continue;
            }
            instr = instr + key[i].toString() + "=" + inmap.get(key[i]) + ",";
        }
        // Removes the comma left after the last entry.
        if (!"".equals(instr) && instr.length() > 2) {
            instr = instr.substring(0, instr.length() - 1);
        }

        return instr;
    }

    /**
     * 将value放入对应的key中
     *
     * @param jsonObject
     * @param key
     * @param obj
     */
    public static void putValues(JSONObject jsonObject, String key, Object obj) {
        if (jsonObject == null) {
            return;
        }

        // If put throws a JSONException, the object is left unchanged and nothing is reported.
        try {
            jsonObject.put(key, obj);
        } catch (JSONException e) {

        }
    }

    /**
     *
     *
     * 递归调用，将json字符串中的所有key转换成小写格式
     *
     * @param jsonstring
     * @return
     */
    public static String JsonKey2LowerCase(JSONObject injson, String jsonstring) {
        // Returns the text unchanged when either input is missing or the text is empty.
        if (injson == null || jsonstring == null || jsonstring.length() == 0) {
            return jsonstring;
        }
        try {
            // injson is only read, to learn key names. All changes go to the string jsonstring,
            // which is passed through each recursive call and returned.
            Iterator keys = injson.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();

                // Nested objects and arrays are recognised by their type; a string that only looks
                // like one is treated as a plain value.
                if (injson.optJSONObject(key) != null) {
                    jsonstring = JsonKey2LowerCase(injson.getJSONObject(key), jsonstring);
                } else if (injson.optJSONArray(key) != null) {
                    JSONArray jsonArray = injson.getJSONArray(key);
                    if (jsonArray.length() > 0) {
                        // Only the first element is walked. In [{"A":1},{"B":2}], "A" is lowered
                        // but "B" keeps its case unless it also occurs elsewhere. A first element
                        // that is not an object gives null, and the recursive call returns at
                        // once.
                        JSONObject json = jsonArray.optJSONObject(0); // 只处理第一个
                        jsonstring = JsonKey2LowerCase(json, jsonstring);
                    }
                }
                // The key itself, whatever its value. Replaces every quoted occurrence, including
                // string values that equal a key name.
                jsonstring = jsonstring.replace("\"" + key + "\"", "\"" + key.toLowerCase() + "\"");

            }

        } catch (Exception e) {

        }
        // An exception stops the loop, and the text rewritten up to that point is returned.
        return jsonstring;
    }

    /**
     * 将json2的内容 添加到 json1中
     *
     * @param mainjs
     * @param newjs
     */
    public static void addjson(JSONObject mainjs, JSONObject newjs) {
        if (mainjs == null) {
            return;
        }
        if (newjs == null) {
            return;
        }
        Iterator keys = newjs.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = newjs.get(key);
            // A key that already exists in mainjs is overwritten by the value from newjs.
            mainjs.put(key, value);
        }
    }

    /**
     * 将Json 字符串转成 hashmap 内容
     *
     * @param jsonString
     * @return
     */
    public static HashMap<String, String> Json2HashMap(String jsonString) {

        HashMap<String, String> jmap = new HashMap();

        // Json2Map stores each value's toString form, so this map holds only strings.
        Json2Map(jsonString, jmap, null);

        return jmap;
    }

    /**
     * 将json内容转换成map
     *
     * @param jsonString
     * @return
     */
    public static Map<String, Object> Json2Map(String jsonString) {

        Map<String, Object> jmap = new HashMap<String, Object>();

        // Values are strings here too, despite the Object type.
        Json2Map(jsonString, jmap, null);

        return jmap;
    }

    /**
     * json 内容转换为 Map 内容
     *
     * @param jsonString
     * @param map
     */
    public static void Json2Map(String jsonString, Map map, String root) {
        try {
            JSONObject json = new JSONObject(jsonString);
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();

                // Nesting is judged from the value's text. A string value that begins with { and
                // ends with } is also parsed as an object; if it does not parse, the recursive
                // call prints the error and that key adds nothing.
                String value = json.get(key).toString();
                if (value.startsWith("{") && value.endsWith("}")) {
                    if (root != null && root.length() > 0) {
                        // The path grows by one segment at each level. Example:
                        // {"a":{"b":1,"c":{"d":2}}} gives "a/b"="1" and "a/c/d"="2".
                        Json2Map(value, map, root + key + "/");
                    } else {
                        Json2Map(value, map, key + "/");
                    }
                } else if (value.startsWith("[") && value.endsWith("]")) {
                    if (root != null && root.length() > 0) {
                        // Arrays are not flattened. {"x":[1,2]} gives "x"="[1,2]".
                        map.put(root + key, value);
                    } else {
                        map.put(key, value);
                    }
                } else {
                    if (root != null && root.length() > 0) {
                        // A JSON null is stored as the string "null".
                        map.put(root + key, value);
                    } else {
                        map.put(key, value);
                    }
                }

            }

        } catch (Exception e) {
            // If the text does not parse, the error is printed and the map keeps whatever it
            // already held.
            e.printStackTrace();
        }

    }

    /**
     * 将map 转换成 json
     *
     * @param map
     * @return
     */
    public static JSONObject Map2Json(Map<String, Object> map) {
        JSONObject jsobj = new JSONObject();

        Object[] key = map.keySet().toArray();
        for (int i = 0; i < key.length; i++) {
            String k = (String) key[i];
            Object value = map.get(k);
            // Each map value is put as it is, with no conversion.
            jsobj.put(k, value);
        }
        return jsobj;
    }

    /**
     * 字符串转json
     *
     * @param s
     * @return
     */
    public static JSONObject string2Json(String s) {
        try {
            // Any failure to parse gives null instead of an exception.
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 去掉json中的null值
     *
     * @param json 参数json
     * @return JSONObject 返回json
     */
    public static JSONObject removeNull(JSONObject json)
            throws JSONException {
        JSONObject outjs = new JSONObject();
        // Null or empty input gives a new empty object, not null.
        if (json == null || json.length() == 0) {
            return outjs;
        }
        Iterator keys = json.keys();
        while (keys.hasNext()) {
            String keytemp = (String) keys.next();

            Object v = json.get(keytemp);
            if (v == null) {
                continue;
            }
            // Drops JSON nulls and also string values equal to "null" in any case. Example:
            // {"a":null,"b":"NULL","c":"x"} gives {"c":"x"}.
            if ("null".equalsIgnoreCase(v.toString())) {
                continue;
            }
            outjs.put(keytemp, v);
        }

        return outjs;
    }

}
