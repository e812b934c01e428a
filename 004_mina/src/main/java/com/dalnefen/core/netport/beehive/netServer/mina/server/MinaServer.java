/*
 * Starts a MINA TCP server when Spring calls afterPropertiesSet. It builds an NIO socket acceptor
 * and applies the read buffer and idle settings. It adds the codec filter and then a thread-pool
 * executor filter, attaches the handler and binds the port. The constructors take codec, handler
 * and port, with optional idle time, read buffer size and processor count, and setters can change
 * these before startup. stop disposes the acceptor.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.springframework.beans.factory.InitializingBean;

public class MinaServer implements InitializingBean {
	private ProtocolCodecFactory codecFactory;
	private IoHandler handler;
	private int port;
	/**
	 * 1800 seconds, applied as the both-directions idle time.
	 */
	private int idleseconds = 30 * 60;
	/**
	 * 102400 bytes.
	 */
	private int readBufferSize = 1024 * 100;
	private IoAcceptor acceptor = null;
	//IO处理器数量, 默认为CPU核数+1
	private int processorPoolSize = Runtime.getRuntime().availableProcessors() + 1;
	
	/**
	 * Keeps the default processor count of CPU cores plus one.
	 */
	public MinaServer(ProtocolCodecFactory codecFactory,IoHandler handler,int port,int idleseconds,int readBufferSize){
		this.codecFactory = codecFactory;
		this.handler = handler;
		this.port = port;
		this.idleseconds = idleseconds;
		this.readBufferSize = readBufferSize;
	}
	public MinaServer(ProtocolCodecFactory codecFactory,IoHandler handler,int port,int idleseconds,int readBufferSize,int processorPoolSize){
		this.codecFactory = codecFactory;
		this.handler = handler;
		this.port = port;
		this.idleseconds = idleseconds;
		this.readBufferSize = readBufferSize;
		this.processorPoolSize = processorPoolSize;
	}
	
	
	
	/**
	 * Keeps the 1800-second idle time, the 102400-byte read buffer and the default processor
	 * count.
	 */
	public MinaServer(ProtocolCodecFactory codecFactory,IoHandler handler,int port){
		this.codecFactory = codecFactory;
		this.handler = handler;
		this.port = port;

	}
	
	/**
	 * Does nothing if afterPropertiesSet never created an acceptor.
	 */
	public void stop(){
		if(acceptor!=null){
			acceptor.dispose();
			System.out.println("mina server stoped");
		}
	}

	/**
	 * The acceptor is created before the null checks. A missing codec or handler therefore returns
	 * with an acceptor that is unbound but still disposed by stop.
	 */
	public void afterPropertiesSet() throws Exception {
		if(acceptor==null){
			acceptor = new NioSocketAcceptor( processorPoolSize );
		}
		
		if(codecFactory==null){
			System.out.println("ProtocolCodecFilter not find");
			return;
		}
		
		if(handler==null){
			System.out.println("IoHandler not find");
			return;
		}
		
		((NioSocketAcceptor)acceptor).setReuseAddress( true );
		
		// These settings apply to every session this acceptor opens.
		acceptor.getSessionConfig().setReadBufferSize(readBufferSize);
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, idleseconds);
		
		// The codec comes before the ThreadPool filter, so bytes are decoded on the I/O processor
		// threads. The handler then receives decoded messages on pool threads. Reversing the order
		// would hand raw buffers to the pool first.
		acceptor.getFilterChain().addLast( "codec", new ProtocolCodecFilter(codecFactory));
		
		//加入多线程处理模式
		acceptor.getFilterChain().addLast( "ThreadPool", new ExecutorFilter( Executors.newCachedThreadPool() ) );  
		acceptor.setHandler(handler);
		
		try {
			// A bind failure is rethrown, so Spring fails this bean's initialization instead of
			// running without a listener.
			acceptor.bind(new InetSocketAddress(port));
			System.out.println("tcp server start,port:"+port);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public ProtocolCodecFactory getCodecder() {
		return codecFactory;
	}
	public void setCodecder(ProtocolCodecFactory codecFactory) {
		this.codecFactory = codecFactory;
	}
	public IoHandler getHandler() {
		return handler;
	}
	public void setHandler(IoHandler handler) {
		this.handler = handler;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	public int getIdleseconds() {
		return idleseconds;
	}

	public void setIdleseconds(int idleseconds) {
		this.idleseconds = idleseconds;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}
	public int getProcessorPoolSize() {
		return processorPoolSize;
	}
	public void setProcessorPoolSize(int processorPoolSize) {
		this.processorPoolSize = processorPoolSize;
	}
	
	
}
