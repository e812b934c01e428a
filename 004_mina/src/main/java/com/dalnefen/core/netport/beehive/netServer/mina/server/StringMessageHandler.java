/*
 * Receives decoded messages and passes each one to the control server, together with the client's
 * "host:port" string and its clientCode session attribute. The returned JSON is written back as a
 * string. When isSessionMap is 1, the session is stored in ClientSessionInfo.tcpSessionMap on
 * every message and removed on close, which lets the push workers reach TCP clients. Exceptions
 * and idle time close the session at once.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.server;

import com.dalnefen.core.netport.beehive.controler.baseinterface.IcontrolServer;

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

public class StringMessageHandler extends IoHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(StringMessageHandler.class);
	private IcontrolServer control = null;
	/**
	 * Only the value 1 turns on session registration; the default 0 leaves the map untouched.
	 */
	private int isSessionMap = 0;
	
	public StringMessageHandler(IcontrolServer control){
		this.control = control;
	}
	
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		if(log.isWarnEnabled()){
			log.warn("StringMessageHandler.exceptionCaught:"+cause.toString());
		}
		// close(true) closes at once without waiting for pending writes.
		session.close(true);
	}

	public void messageReceived(IoSession session, Object message)
			throws Exception {
		InetSocketAddress remoteAddress =  (InetSocketAddress) session.getRemoteAddress(); 
		String clientIp = remoteAddress.getAddress().getHostAddress();
		// This is null when nothing has set the attribute, and control receives it as is.
		String clientCode = (String)session.getAttribute("clientCode");
		int port = remoteAddress.getPort();
		clientIp = clientIp+":"+port;
		if(this.isSessionMap==1){
			// Runs on every message, and the same key simply overwrites the earlier entry.
			ClientSessionInfo.tcpSessionMap.put(clientIp, session);
		}
		//交给控制类处理
		if(control!=null){
			JSONObject remsg = control.execute(message, clientIp,clientCode);
			//返回给主叫方
			session.write(remsg.toString());
		}else{
			log.error("controlServer is not find");
			// Without a control object the client still gets a plain-text reply.
			session.write("the server not find controlService");
		}
				
	}

	public void sessionClosed(IoSession session) throws Exception {
		if(this.isSessionMap==1){
			// The key is rebuilt exactly as in messageReceived, so the same entry is removed.
			InetSocketAddress remoteAddress =  (InetSocketAddress) session.getRemoteAddress(); 
			String clientIp = remoteAddress.getAddress().getHostAddress();
			int port = remoteAddress.getPort();
			clientIp = clientIp+":"+port;
			ClientSessionInfo.tcpSessionMap.remove(clientIp);
		}
		
		CloseFuture closeFuture = session.close(true);
		closeFuture.addListener(new IoFutureListener<IoFuture>() {
			@Override
			public void operationComplete(IoFuture future) {
				if (future instanceof CloseFuture) {
					((CloseFuture) future).setClosed();
				}
			}
		});
		
	}

	public void messageSent(IoSession session, Object message) throws Exception {

	}

	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		// Any idle status closes the session. The idle time comes from the server's session
		// config.
		session.close(true);
	}

	public void sessionOpened(IoSession session) throws Exception {
		if (log.isDebugEnabled()) {
			// The session count is only computed when debug logging is on.
			int cont = session.getService().getManagedSessionCount();
			log.debug("session num:"+cont+",idleCount:"+session.getBothIdleCount());
		}
	}

	public IcontrolServer getControl() {
		return control;
	}

	public void setControl(IcontrolServer control) {
		this.control = control;
	}

	public int getIsSessionMap() {
		return isSessionMap;
	}

	public void setIsSessionMap(int isSessionMap) {
		this.isSessionMap = isSessionMap;
	}

	
	
}
