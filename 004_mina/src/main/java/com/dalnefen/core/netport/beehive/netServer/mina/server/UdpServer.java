/*
 * Starts a MINA UDP server when Spring calls afterPropertiesSet. It attaches the handler and adds
 * an optional logging filter, the codec and a thread-pool executor, in that order. It then sets
 * fixed datagram session values and binds the port. Codec and handler must both be present, or
 * startup returns without binding. stop disposes the acceptor.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.server;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.springframework.beans.factory.InitializingBean;

public class UdpServer implements InitializingBean {
	private ProtocolCodecFactory codecFactory;
	/**
	 * All three constructors overwrite this default.
	 */
	private int port = 10002;
	private IoHandler handler;
	private NioDatagramAcceptor acceptor = null;
	/**
	 * "1" adds the LoggingFilter; any other value leaves it out.
	 */
	private String isLoggingFilter = "1";
	
	/**
	 * Leaves handler null, so setHandler must be called before afterPropertiesSet, or the server
	 * never binds.
	 */
	public UdpServer(ProtocolCodecFactory codecFactory,int port){
		this.codecFactory = codecFactory;
		this.port = port;
	}
	
	public UdpServer(ProtocolCodecFactory codecFactory,IoHandler handler,int port){
		this.codecFactory = codecFactory;
		this.handler = handler;
		this.port = port;
	}
	public UdpServer(ProtocolCodecFactory codecFactory,IoHandler handler,int port,String isLoggingFilter){
		this.codecFactory = codecFactory;
		this.handler = handler;
		this.port = port;
		this.isLoggingFilter = isLoggingFilter;
	}
	
	public void stop(){
		if(acceptor!=null){
			acceptor.dispose();
			System.out.println("mina server stoped");
		}
	}

	public void afterPropertiesSet() throws Exception {
		// Created before the null checks, so stop can still dispose an acceptor that never bound.
		if(acceptor==null){
			acceptor = new NioDatagramAcceptor();
		}
		
		if(codecFactory==null){
			System.out.println("ProtocolCodecFilter not find");
			return;
		}
		
		if(handler==null){
			System.out.println("IoHandler not find");
			return;
		}
		
		acceptor.setHandler(handler);
		// 定义线程池 
        Executor threadPool = Executors.newCachedThreadPool(); 
        // 获得过滤器链 
        DefaultIoFilterChainBuilder chain = acceptor.getFilterChain(); 
        // 设置日志记录器 
        if("1".equals(this.isLoggingFilter)){
        	// Added ahead of the codec, so it logs the raw buffers and not decoded messages.
        	chain.addLast("logger", new LoggingFilter());
        }
        // 设置编码过滤器 
        chain.addLast("codec", new ProtocolCodecFilter(codecFactory)); 
        // 设置线程池 
        chain.addLast("threadPool", new ExecutorFilter(threadPool)); 
        // 设置会话参数 
         DatagramSessionConfig dcfg = acceptor.getSessionConfig(); 
         //定义空闲超时(秒)
         dcfg.setIdleTime(IdleStatus.BOTH_IDLE, 5);
         //定义接收的缓冲大小
         dcfg.setReadBufferSize(1024 * 4);         
         //定义接收缓冲区的最大长度
         dcfg.setMaxReadBufferSize(1024 * 64);
         //定义socket接收缓冲区大小
         dcfg.setReceiveBufferSize(1024);
         //定义socket发送缓冲区大小
         dcfg.setSendBufferSize(1024);
         // The session values above are fixed here: a 5-second idle time, a 4096-byte read buffer
         // allowed to grow to 65536, and 1024-byte socket send and receive buffers. Reusing the
         // address lets a restarted server rebind the port.
         dcfg.setReuseAddress( true );
        // 绑定端口 
         acceptor.bind(new InetSocketAddress(port));
        // Printed only after bind succeeds. A bind exception is not caught, so it reaches Spring.
        System.out.println("UDPServer listening on port " + port);

	}
	
	
	public ProtocolCodecFactory getCodecder() {
		return codecFactory;
	}
	public void setCodecder(ProtocolCodecFactory codecFactory) {
		this.codecFactory = codecFactory;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	public IoHandler getHandler() {
		return handler;
	}

	public void setHandler(IoHandler handler) {
		this.handler = handler;
	}

	public String getIsLoggingFilter() {
		return isLoggingFilter;
	}

	public void setIsLoggingFilter(String isLoggingFilter) {
		this.isLoggingFilter = isLoggingFilter;
	}

}
