/*
 * Answers UDP requests received through Apache MINA, where each decoded message is a JSON object.
 * The sender's "ip:port" key is stored in the shared ClientSessionInfo.udpSessionMap. The
 * request's hashCode field is checked against a hash of the message, the client code and that
 * client's configured password. If it matches, the message goes to the control server. The reply
 * is added to the same JSON object and written back on the session. sessionClosed removes the map
 * entry under the same key format.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.server;

import com.dalnefen.core.netport.beehive.controler.baseinterface.IcontrolServer;
import com.dalnefen.core.netport.beehive.controler.bean.ClientInfoConfig;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpServerHandler extends IoHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(UdpServerHandler.class);
    /**
     * May be null, in which case every request that passes the hash check is answered with result
     * code 1021.
     */
    private IcontrolServer control = null;

    public UdpServerHandler(IcontrolServer control) {
        this.control = control;
    }

    /**
     * 读取mina接收内容并业务的上分发
     *
     * @param session
     * @param msgjs
     * @throws Exception
     */
    public void messageReceived(final IoSession session, Object msgjs) throws Exception {
        InetSocketAddress remoteAddress = (InetSocketAddress) session.getRemoteAddress();
        String clientIp = remoteAddress.getAddress().getHostAddress(); // 只获取IP地址，不包含端口
        int port = remoteAddress.getPort(); // 只获取端口
        clientIp = clientIp + ":" + port;
        ClientSessionInfo.udpSessionMap.put(clientIp, session);

        JSONObject injs = (JSONObject) msgjs;
        String message = injs.optString("msg");
        // The incoming object is reused as the response, so "msg" is taken out before other fields
        // are added.
        injs.remove("msg");
        String clientCode = injs.optString("clientCode", "");
        String hashCode = injs.optString("hashCode", "");
        String pwd = ClientInfoConfig.getPassword(clientCode);//接口校验HashCode值用
        // An unknown client code yields an empty password, so the expected hash then covers only
        // message plus client code.
        if (pwd == null) pwd = "";

        String resultmsg = ""; //业务应答内容
        session.setAttribute("password", pwd);//增加一个发送hashcode判断用的密钥
        session.setAttribute("clientCode", clientCode);

        String resulthashstr = message + clientCode + pwd;
        // Uses Java String.hashCode as decimal text, e.g. "ab" gives 97*31+98 = 3105, so the
        // client must send "3105"; results can be negative.
        String resulthashcodestr = resulthashstr.hashCode() + "";

        // On mismatch the control server is never called and the body carries result code 1020.
        if (!resulthashcodestr.equalsIgnoreCase(hashCode)) {
            log.error("hashcode error,request:" + hashCode + ",new:" + resulthashcodestr);
            JSONObject outjs = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("resultCode", "1020");
            body.put("resultMessage", "摘要验证错误！，请检查客户编号和密码");
            outjs.put("body", body);
            resultmsg = outjs.toString();
        } else if (control != null) {
            // The control server receives the "ip:port" key, not the bare IP.
            JSONObject remsg = control.execute(message, clientIp, clientCode);
            resultmsg = remsg.toString();
        } else {
            log.error("controlServer is not find");
            JSONObject outjs = new JSONObject();
            JSONObject body = new JSONObject();
            body.put("resultCode", "1021");
            body.put("resultMessage", "the server not find controlService");
            outjs.put("body", body);
            resultmsg = outjs.toString();
        }
        // The reply keeps every original field except "msg", plus resultMsg and the password.
        injs.put("resultMsg", resultmsg);
        injs.put("password", pwd);
        session.write(injs);
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        // Not Implement
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        // Closes on any idle status at once, without waiting for pending writes.
        session.close(true);
    }

    @Override
    public void sessionClosed(IoSession session) throws Exception {
        InetSocketAddress remoteAddress = (InetSocketAddress) session.getRemoteAddress();
        String clientIp = remoteAddress.getAddress().getHostAddress(); // 只获取IP地址，不包含端口
        int port = remoteAddress.getPort(); // 只获取端口
        String clientkey = clientIp + ":" + port;
        // Must build the key exactly as messageReceived does, or the entry stays in the map.
        ClientSessionInfo.udpSessionMap.remove(clientkey);
        log.info("sessionMap remove:" + clientkey);
        CloseFuture closeFuture = session.close(true);
        // The listener marks the close future as closed once the close completes and logs the
        // session id.
        closeFuture.addListener(new IoFutureListener<IoFuture>() {
            @Override
            public void operationComplete(IoFuture future) {
                if (future instanceof CloseFuture) {
                    ((CloseFuture) future).setClosed();
                    log.info("sessionClosed CloseFuture setClosed-->{},", future.getSession().getId());
                }
            }
        });
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        // The trace goes to standard error, not to the logger, before the session is closed.
        cause.printStackTrace();
        session.close(true);
    }

}
