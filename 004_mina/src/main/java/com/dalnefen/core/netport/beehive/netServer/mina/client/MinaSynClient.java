/*
 * Standalone test program that sends one JSON request to a local server through an Apache MINA
 * connector and waits for the reply synchronously. The codec filter turns strings into UTF-8 bytes
 * on the way out and back into strings on the way in. Synchronous reads are enabled on the session
 * config, so session.read() can hand back a future. The program prints the request, the reply or a
 * timeout notice, and the total elapsed milliseconds.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.client;

import com.dalnefen.core.netport.beehive.netServer.mina.codec.ByteDecoder;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.ByteEncoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONObject;

public class MinaSynClient {
	public static void main(String[] args) throws IOException {
		long starttime = System.currentTimeMillis();
		NioSocketConnector connector = new NioSocketConnector();

		int timeOut = 10;// 设置接入超时时间
		// timeOut is in seconds. It is multiplied by 1000 here for the connect timeout, but is
		// passed as seconds to the idle time and to the read wait.
		connector.setConnectTimeoutMillis(timeOut * 1000L);

		// 为接收器设置过滤器
		ProtocolCodecFilter filter = new ProtocolCodecFilter(
				new ByteEncoder(StandardCharsets.UTF_8), new ByteDecoder(StandardCharsets.UTF_8));
		connector.getFilterChain().addLast("codec", filter);

		// 启用同步读取并设置空闲时间
		SocketSessionConfig cfg = connector.getSessionConfig();
		// Without this setting, session.read() does not deliver incoming messages to a ReadFuture.
		cfg.setUseReadOperation(true);
		cfg.setIdleTime(IdleStatus.BOTH_IDLE, timeOut);

		SocketAddress address = new InetSocketAddress("127.0.0.1", 9203);

		// This plain NIO channel to the same address is separate from the MINA session. It is
		// closed in the finally block.
		SocketChannel socketChannelip = SocketChannel.open(address);
		socketChannelip.configureBlocking(false);

		JSONObject headjs = new JSONObject();
		headjs.put("serviceName", "servicetest2");

		JSONObject injson = new JSONObject();
		injson.put("head", headjs);
		// The request has the head/body shape that the TCP clients build: head carries
		// serviceName, and body is empty here.
		injson.put("body", new JSONObject());

		// awaitUninterruptibly一直等待，直到连接过程结束，然后获取会话
		IoSession session = connector.connect(address)
				.awaitUninterruptibly()
				.getSession();

		try {
			session.write(injson.toString()).awaitUninterruptibly();// 写入消息
			System.out.println("write:" + injson);
			
			ReadFuture readFuture = session.read();// 读取消息
			System.out.println("readFuture:" + readFuture.getMessage());
			// This returns false when no message arrives within timeOut seconds, in which case
			// only "timeOut..." is printed.
			if (readFuture.awaitUninterruptibly(timeOut, TimeUnit.SECONDS)) {
				String msg = (String) readFuture.getMessage();// msg为服务端返回数据
				System.out.println("out msg:" + msg);
			} else {
				System.out.println("timeOut...");
			}
		} finally {
			session.close(true); //关闭会话与连接	
			socketChannelip.close();
			// Disposing the connector after the session is closed releases its I/O threads, so the
			// program can exit.
			session.getService().dispose(); //释放连接器资源
		}
		long endtime = System.currentTimeMillis();
		System.out.println("time:" + (endtime - starttime));
	}
}
