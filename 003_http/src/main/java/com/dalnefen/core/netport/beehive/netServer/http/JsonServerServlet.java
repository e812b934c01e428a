/*
 * Runs a named action for any URL under /JsonServerServlet/ and renders its JSON result through a
 * JSP. The action name comes from the last path segment. WebUtil packs request parameters, session
 * attributes and the User-Agent into a DataCar, and ActionAgent runs the action on that car.
 * Afterwards any session entries in the car's response are written back to the HTTP session, and
 * the whole response is forwarded to /WEB-INF/json.jsp as the outJson attribute.
 */
package com.dalnefen.core.netport.beehive.netServer.http;

import com.dalnefen.core.netport.beehive.controler.ActionAgent;
import com.dalnefen.core.netport.beehive.controler.bean.DataCar;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * 使用datacar封装请求数据Servlet类继承自HttpServlet
 */
@WebServlet("/JsonServerServlet/*")
public class JsonServerServlet extends HttpServlet {

    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 1L;

    private String baseUrl = "";
    private String viewFile = "/WEB-INF/json.jsp";

    /**
     * doGet()方法,用于接收并处理客户端的doGet请求
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    /**
     * doPost()方法,用于接收并处理客户端的doPost请求
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String requestUrl = request.getRequestURI();
        // With baseUrl empty, /JsonServerServlet/user/login.json gives the action name login.
        String actionName = WebUtil.getActionName(requestUrl, baseUrl);
        String ip = request.getRemoteAddr();
        JSONObject injs = WebUtil.getRequestData(request);
        DataCar car = new DataCar(); // 装请求数据的车子
        car.setIn(injs.optJSONObject("body")); // 把body加入车子
        car.setAction(actionName); // 把 action加入车子
        car.setHead(injs.optJSONObject("head")); // 把head消息头加入车子
        // The caller's address is added to the head so the action can read it as clientIp.
        car.getHead().put("clientIp", ip);
        car.setSession(injs.optJSONObject("session"));
        /// 执行业务代码
        ActionAgent.executAction(actionName, car);
        /// 装载响应数据
        JSONObject responsejs = car.getResponsjs();
        HttpSession session = request.getSession();
        // isNull is true when the key is absent or JSON null. getJSONObject throws if session
        // holds something other than an object, and each key found overwrites the matching session
        // attribute.
        if (!responsejs.isNull("session")) {
            JSONObject sessionjs = responsejs.getJSONObject("session");
            if (sessionjs != null) {
                for (String sessionKey : sessionjs.keySet()) { // 消息头
                    session.setAttribute(sessionKey, sessionjs.get(sessionKey));
                }
            }
        }
        request.setAttribute("outJson", responsejs); // 把响应数据加入request对象类
        RequestDispatcher dispatcher = request.getRequestDispatcher(viewFile); ////使用转发显示页面
        dispatcher.forward(request, response);
    }


}
