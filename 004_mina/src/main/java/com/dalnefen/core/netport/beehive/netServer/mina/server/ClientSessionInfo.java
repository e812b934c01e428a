/*
 * Process-wide concurrent maps from client address strings to live MINA sessions, one for TCP and
 * one for UDP. Handlers register sessions here, and push workers look them up.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.server;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

public class ClientSessionInfo {
	/**
	 * Tcp连接的客户端记录缓冲器
	 */
	public static ConcurrentHashMap<String, IoSession> tcpSessionMap = new ConcurrentHashMap<String, IoSession> ();
	/**
	 * UDP传输的客户端记录缓冲器
	 */
	public static ConcurrentHashMap<String, IoSession> udpSessionMap = new ConcurrentHashMap<String, IoSession> ();
}
