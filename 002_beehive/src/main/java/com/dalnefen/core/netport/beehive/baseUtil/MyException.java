/*
 * Checked exception that carries a result code and message for error replies. The two-argument
 * constructor sets both the exception message and resultMessage. The one-argument constructor sets
 * only the exception message, so getMsg then returns "". The static helpers turn any exception
 * into its message plus stack trace, and build a head/body JSON reply.
 */
package com.dalnefen.core.netport.beehive.baseUtil;

import org.json.JSONObject;

/**
 * 自定义错误异常处理对象，主要有功能为，携带错误返回代码等
 *
 */
public class MyException extends Exception {

    // 返回代码
    private String resultCode = "";
    // 返回内容
    private String resultMessage = "";

    public MyException() {

    }

    /**
     * Only the exception message is set here; resultCode and resultMessage stay "".
     */
    public MyException(String msg) {
        super(msg);

    }

    public MyException(String code, String msg) {
        super(msg);
        this.resultCode = code;
        this.resultMessage = msg;

    }

    public String getCode() {
        return resultCode;
    }

    public void setCode(String code) {
        this.resultCode = code;
    }

    public String getMsg() {
        return resultMessage;
    }

    public void setMsg(String msg) {
        this.resultMessage = msg;
    }

    /**
     * 获取Exception中的详细错误信息
     *
     * @return
     */
    public static String getErrorMsg(Exception e) {
        if (e == null) {
            return "";
        }
        StackTraceElement stacke[] = e.getStackTrace();
        String msg = e.getMessage();
        // With no message, toString supplies the class name.
        if (msg == null) {
            msg = e.toString();
        }
        for (int i = 0; i < stacke.length; i++) {
            StackTraceElement tempstack = stacke[i];
            // Each stack frame is added on its own line below the message.
            msg = msg + "\n" + tempstack.toString();

        }
        return msg;
    }

    /**
     * 通过输入的错误代码和错误信息，返回具体的Response 内容JSON字符串
     */
    public static JSONObject getResponseJSON(String resultCode, String errerMessage) {
        JSONObject responsejs = new JSONObject();
        JSONObject head = new JSONObject();
        JSONObject body = new JSONObject();

        // The reply has the shape
        // {"head":{"serverTime":millis},"body":{"resultCode":...,"resultMessage":...}}.
        head.put("serverTime", System.currentTimeMillis());

        body.put("resultCode", resultCode);
        body.put("resultMessage", errerMessage);
        responsejs.put("head", head);
        responsejs.put("body", body);
        return responsejs;
    }

}
