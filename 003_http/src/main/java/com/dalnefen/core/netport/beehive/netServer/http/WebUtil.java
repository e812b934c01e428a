/*
 * Helpers that turn a servlet request and its URL into the shapes the dispatch code uses.
 * getRequestData gathers the User-Agent, every session attribute and every request parameter into
 * one JSON object with head, body and session parts. Parameter values that look like a JSON object
 * or array are stored parsed. getClassPath and getActionName derive a class name or an action name
 * from the request path.
 */
package com.dalnefen.core.netport.beehive.netServer.http;

import com.dalnefen.core.netport.beehive.baseUtil.JsonTools;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebUtil {

    public static JSONObject getRequestData(HttpServletRequest request) {
        JSONObject requestjs = new JSONObject();
        JSONObject head = new JSONObject();
        head.put("userAgent", request.getHeader("User-Agent"));

        JSONObject session = new JSONObject();
        // request.getSession() creates a session when none exists, so this call always has a
        // session to read from.
        Enumeration e = request.getSession().getAttributeNames();
        while (e.hasMoreElements()) {
            String requestkey = (String) e.nextElement();
            Object value = request.getSession().getAttribute(requestkey);
            session.put(requestkey, value);
        }

        JSONObject body = new JSONObject();
        Map map = request.getParameterMap();
        Object[] key = map.keySet().toArray();
        for (int i = 0; i < key.length; i++) {
            String requestkey = (String) key[i];
            // getParameter returns only the first value of a repeated parameter.
            String value = request.getParameter(requestkey);
            if (value != null) {
                // When string2Json yields null, or JSONArray rejects the value, the value falls
                // through and is stored as a plain string.
                if (value.startsWith("{") && value.endsWith("}")) {
                    JSONObject jstemp = JsonTools.string2Json(value);
                    if (jstemp != null) {
                        body.put(requestkey, jstemp);
                        continue;
                    }
                } else if (value.startsWith("[") && value.endsWith("]")) {
                    try {
                        JSONArray json = new JSONArray(value);
                        body.put(requestkey, json);
                        continue;
                    } catch (Exception e1) {
                        System.out.println(e1);
                    }
                }
                body.put(requestkey, value);
            }
        }
        requestjs.put("head", head);
        requestjs.put("body", body);
        requestjs.put("session", session);
        return requestjs;
    }

    public static JSONObject getHttpHead(HttpServletRequest request) {
        JSONObject requestjs = new JSONObject();
        String ip = request.getRemoteAddr();
        requestjs.put("clientIp", ip);
        return requestjs;
    }

    /**
     * @param baseUrl:该项目发布地址
     * @param basePackage:转为实际类名的包名
     */
    public static String getClassPath(String requestUrl, String baseUrl, String basePackage) {
        if (baseUrl == null) {
            baseUrl = "";
        }
        if (basePackage == null) {
            basePackage = "com.server.imp";
        }
        // Worked example: user/userinfo.json with an empty baseUrl and a null package becomes
        // user,userinfo. That splits into user and userinfo and gives
        // com.server.imp.user.Userinfo. Directory segments are lowercased, and only the first
        // letter of the last segment is capitalised.
        String path = requestUrl.replace(baseUrl, "").replace(".json", "");
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        path = path.replace("/", ",");
        String[] str = path.split(",");
        int lastchar = str.length - 1;
        String className = str[lastchar];
        // An empty path splits into one empty segment, and substring(0, 1) then throws.
        className = className.substring(0, 1).toUpperCase() + className.substring(1);
        String classPath = basePackage;
        for (int i = 0; i < lastchar; i++) {
            classPath += "." + str[i].toLowerCase();
        }
        classPath += "." + className;

        return classPath;

    }

    public static String getActionName(String requestUrl, String baseUrl) {

        // replace removes every occurrence of baseUrl and .json, not only the prefix and suffix.
        String path = requestUrl.replace(baseUrl, "").replace(".json", "");
        String[] p = path.split("/");
        return p[p.length - 1];
    }


    // 单元测试函数
    public static void main(String[] args) {
        System.out.println(getClassPath("user/userinfo.json", "", null));
    }

}
