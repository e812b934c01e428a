/*
 * Receives signed client data as HTTP parameters, hands it to WebServerAgent for checking and
 * dispatch, and writes back the JSON reply encoded for that client. init loads log, Spring and
 * client settings from servlet init parameters and may set the static
 * WebServerAgent.controlService, which every agent instance then reads. doPost collects
 * clientCode, time, key and data, and any exception becomes a code 2000 reply. The reply text is
 * then gzipped and Base64-encoded, only Base64-encoded, or sent raw, as the client's configuration
 * chooses.
 */
package com.dalnefen.core.netport.beehive.netServer.http;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;
import com.dalnefen.core.netport.beehive.baseUtil.MyException;
import com.dalnefen.core.netport.beehive.baseUtil.StringUtil;
import com.dalnefen.core.netport.beehive.controler.SpringBeanHelper;
import com.dalnefen.core.netport.beehive.controler.bean.ClientInfoConfig;
import com.dalnefen.core.netport.beehive.log.LogInit;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * data path url server
 */

public class DataReceiveServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public String charset = "utf-8";

    public void init(ServletConfig config) throws ServletException {
        // The parameter name spirngConfigPath is read exactly as spelled here, and each path is
        // loaded only when its parameter is present.
        String springConfigPath = config.getInitParameter("spirngConfigPath");
        String logConfigPath = config.getInitParameter("logConfigPath");
        String clientInfoConfigPath = config.getInitParameter("clientInfoConfigPath");
        if (logConfigPath != null) {
            LogInit.init(logConfigPath);
        }
        if (springConfigPath != null) {
            SpringBeanHelper.init(springConfigPath);
        }
        if (clientInfoConfigPath != null) {
            ClientInfoConfig.loadNoticConfig(clientInfoConfigPath);
        }
        String controlService = config.getInitParameter("controlService");
        String charsettemp = config.getInitParameter("charset");
        if (charsettemp != null) {
            this.charset = charsettemp;
        }
        if (controlService != null) {
            // This is a static field, so the setting applies to every WebServerAgent in the JVM,
            // not only to this servlet.
            WebServerAgent.controlService = controlService;
        }

    }

    public void destroy() {
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String clientIp = request.getRemoteAddr();
        String clientCode = request.getParameter("clientCode");
        String time = request.getParameter("time");
        String key = request.getParameter("key");
        String data = request.getParameter("data");
        WebServerAgent webA = new WebServerAgent();
        String respdata = "";
        try {
            JSONObject outjs = webA.executeServer(clientCode, time, key, data, clientIp);
            respdata = outjs.toString();
        } catch (Exception e) {
            respdata = MyException.getResponseJSON("2000", e.toString()).toString();
        }
        // Without a client configuration the reply is always gzipped and Base64-encoded. With one,
        // httpResponseIsGzip defaults to 1 but isBase64ecoder defaults to an empty string, so a
        // client configured with httpResponseIsGzip 0 and no isBase64ecoder gets the raw JSON
        // text.
        String isGZip = "1";
        String isBase64ecoder = "1";
        String outstr = "";
        JSONObject jsconfig = ClientInfoConfig.getClientInfoConfig(clientCode);
        if (jsconfig != null) {
            isGZip = jsconfig.optString("httpResponseIsGzip", "1");
            isBase64ecoder = jsconfig.optString("isBase64ecoder");
        }
        if ("1".equals(isGZip)) {
            byte[] bytetemp = respdata.getBytes(charset);
            byte[] outbyte = ByteTools.gZip(bytetemp);
            outstr = StringUtil.base64ecoder(outbyte);
        } else {
            if ("1".equalsIgnoreCase(isBase64ecoder)) {
                byte[] outbyte = respdata.getBytes(charset);
                outstr = StringUtil.base64ecoder(outbyte);
            } else {
                outstr = respdata;
            }
        }
        response.setHeader("Content-type", "text/html;charset=" + charset);
        // The encoded text is converted with the same charset that the Content-type header names.
        response.getOutputStream().write(outstr.getBytes(charset));
    }
}
