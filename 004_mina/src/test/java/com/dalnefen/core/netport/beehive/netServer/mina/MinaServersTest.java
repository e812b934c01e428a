/*
 * Starts the MINA servers once through MainStart.main, on free ports passed as system properties.
 * It then talks to them with the project's clients, with hand-built frames over raw sockets, and
 * over UDP. Covered are MD5 signature and gzip handling, the hashcode protocol, the UDP msg-id
 * protocol, several frames in one read, push to a connected client and the client codec pair.
 * Client rows come from clientInfoNotice.properties, loaded before start and restored by the one
 * test that swaps it.
 */
package com.dalnefen.core.netport.beehive.netServer.mina;

import static org.junit.Assert.*;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;
import com.dalnefen.core.netport.beehive.controler.baseinterface.baseimp.ControlServerImp;
import com.dalnefen.core.netport.beehive.controler.bean.ClientInfoConfig;
import com.dalnefen.core.netport.beehive.netServer.mina.client.TcpSocketEncryptClient;
import com.dalnefen.core.netport.beehive.netServer.mina.client.TcpSocketHashCodeClient;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.ByteDecoder;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.ByteEncoder;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.ByteMd5CodeFactory;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashMsgIdCodeFactory;
import com.dalnefen.core.netport.beehive.netServer.mina.codec.HashMsgIdEncoder;
import com.dalnefen.core.netport.beehive.netServer.mina.server.MinaServer;
import com.dalnefen.core.netport.beehive.netServer.mina.server.StringMessageHandler;
import com.dalnefen.core.netport.beehive.netServer.mina.server.UdpServerHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MinaServersTest {
	static int md5Port, hashPort, udpPort;

	/**
	 * Opens and closes a socket on port 0 to learn a port the system reports free.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServers() throws Exception {
		md5Port = freePort();
		hashPort = freePort();
		try (DatagramSocket d = new DatagramSocket(0)) {
			udpPort = d.getLocalPort();
		}
		// Set before MainStart.main so the servers it starts can take these ports.
		System.setProperty("mina.md5Port", "" + md5Port);
		System.setProperty("mina.hashCodePort", "" + hashPort);
		System.setProperty("mina.udpPort", "" + udpPort);
		// Loads the client rows, such as sig1 with secret and hash1 with hp, that the signature
		// checks below depend on.
		ClientInfoConfig.loadNoticConfig("config/clientInfoNotice.properties");
		MainStart.main(new String[0]);
	}

	private static JSONObject md5Call(int port, String code, String pwd, String service) {
		TcpSocketEncryptClient client = new TcpSocketEncryptClient("127.0.0.1", port);
		client.setClientCode(code);
		client.setPassword(pwd);
		client.setTimeout(5000);
		return client.sendExcute(service, new JSONObject().put("clientIp", "").put("x", 1));
	}

	/**
	 * Maps any transport-level failure reply to "net" so tests can assert it like a result code.
	 */
	private static String code(JSONObject resp) {
		return resp.has("netError") ? "net" : resp.getJSONObject("body").getString("resultCode");
	}

	/** MD5 frame: 20-byte client code, 32-byte digest, 4-byte length, data. */
	private static void writeFrame(OutputStream out, String code, byte[] data) throws Exception {
		// Pads or cuts the client code to exactly 20 bytes, e.g. "plain" followed by 15 spaces.
		out.write((code + "                    ").substring(0, 20).getBytes());
		out.write("00000000000000000000000000000000".getBytes());
		out.write(ByteTools.intToByte(data.length));
		out.write(data);
		out.flush();
	}

	private static JSONObject readFrame(DataInputStream in) throws Exception {
		// Replies on the MD5 port are a 4-byte length followed by gzip data, the same layout
		// ByteDecoder reads.
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return new JSONObject(new String(ByteTools.unGZip(data), StandardCharsets.UTF_8));
	}

	@Test
	public void md5ProtocolChecksSignatureAndGzipFlag() throws Exception {
		// M001 is accepted whatever the password; sig1 must sign with secret, and a wrong password
		// gets no answer, reported as net.
		assertEquals("0", code(md5Call(md5Port, "M001", "any", "NetTest")));
		assertEquals("0", code(md5Call(md5Port, "sig1", "secret", "NetTest")));
		assertEquals("net", code(md5Call(md5Port, "sig1", "wrong", "NetTest")));

		ByteMd5CodeFactory auth = new ByteMd5CodeFactory();
		// A second server with isAuth "1" turns away client codes it has no row for, which the
		// shared server does not.
		auth.setIsAuth("1");
		int authPort = freePort();
		MinaServer strict = new MinaServer(auth, new StringMessageHandler(new ControlServerImp()), authPort);
		strict.afterPropertiesSet();
		try {
			assertEquals("net", code(md5Call(authPort, "stranger", "x", "NetTest")));
			assertEquals("0", code(md5Call(authPort, "sig1", "secret", "NetTest")));
		} finally {
			strict.stop();
		}

		try (Socket s = new Socket("127.0.0.1", md5Port)) {
			s.setSoTimeout(5000);
			// Uncompressed JSON with no real digest is still answered on the shared port, and the
			// reply comes back gzipped.
			writeFrame(s.getOutputStream(), "plain", "{\"head\":{\"serviceName\":\"NetTest\"}}".getBytes());
			assertEquals("ok", readFrame(new DataInputStream(s.getInputStream())).getJSONObject("body").getString("resultMessage"));
		}
	}

	/** Two requests that reach the server in one read are both answered, on each protocol. */
	@Test
	public void framesArrivingTogetherAreAllDecoded() throws Exception {
		String request = "{\"head\":{\"serviceName\":\"NetTest\"}}";
		// Two whole frames in one write arrive in one read, so the decoder must keep going until
		// the buffer is used up.
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		writeFrame(two, "plain", request.getBytes());
		writeFrame(two, "plain", request.getBytes());
		try (Socket s = new Socket("127.0.0.1", md5Port)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(two.toByteArray());
			DataInputStream in = new DataInputStream(s.getInputStream());
			assertEquals("0", readFrame(in).getJSONObject("body").getString("resultCode"));
			assertEquals("0", readFrame(in).getJSONObject("body").getString("resultCode"));
		}

		two.reset();
		byte[] gz = ByteTools.gZip(request.getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 2; i++) {
			// Hashcode header: the client code and the String.hashCode of the request with the
			// code appended, each left-justified in 16 characters, e.g. M001 plus 12 spaces.
			two.write(String.format("%-16s%-16s", "M001", (request + "M001").hashCode()).getBytes());
			two.write(ByteTools.intToByte(gz.length));
			two.write(gz);
		}
		try (Socket s = new Socket("127.0.0.1", hashPort)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(two.toByteArray());
			DataInputStream in = new DataInputStream(s.getInputStream());
			for (int i = 0; i < 2; i++) {
				// Each reply starts with a 32-byte header that is skipped before its length and
				// gzip data.
				in.skipNBytes(32);
				assertEquals("0", readFrame(in).getJSONObject("body").getString("resultCode"));
			}
		}

		two.reset();
		two.write(msgIdFrame("A", request, "U1", ""));
		two.write(msgIdFrame("B", request, "U1", ""));
		// the msg-id codec over TCP, where the bytes after a frame wait in the decoder
		int msgIdPort = freePort();
		MinaServer tcp = new MinaServer(new HashMsgIdCodeFactory(), new UdpServerHandler(new ControlServerImp()), msgIdPort);
		tcp.afterPropertiesSet();
		try (Socket s = new Socket("127.0.0.1", msgIdPort)) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(two.toByteArray());
			DataInputStream in = new DataInputStream(s.getInputStream());
			String ids = "";
			for (int i = 0; i < 2; i++) {
				// Each reply begins with the 24-byte msg id and 24 more header bytes; the ids are
				// gathered so that both answers can be checked.
				ids += new String(in.readNBytes(24)).trim();
				in.skipNBytes(24);
				assertEquals("0", readFrame(in).getJSONObject("body").getString("resultCode"));
			}
			assertTrue(ids, ids.equals("AB") || ids.equals("BA")); // answered in either order
		} finally {
			tcp.stop();
		}
	}

	@Test
	public void hashCodeProtocol() {
		TcpSocketHashCodeClient client = new TcpSocketHashCodeClient("127.0.0.1", hashPort);
		client.setTimeout(5000);
		assertEquals("0", code(client.sendExcute("NetTest", new JSONObject())));
		// Without a client code the call succeeds; with hash1 it must be signed with hp, and a bad
		// password gets no answer.
		client.setClientCode("hash1");
		client.setPassword("hp");
		assertEquals("0", code(client.sendExcute("NetTest", new JSONObject())));
		client.setPassword("bad");
		assertEquals("net", code(client.sendExcute("NetTest", new JSONObject())));
	}

	/** One msg-id frame, as HashMsgIdEncoder writes it. */
	private static byte[] msgIdFrame(String msgId, String request, String code, String pwd) {
		// The encoded buffer is flipped so that its written bytes can be copied out from the
		// start.
		IoBuffer buf = new HashMsgIdEncoder().encodMsg(request, code, pwd, msgId);
		buf.flip();
		byte[] frame = new byte[buf.remaining()];
		buf.get(frame);
		return frame;
	}

	/** Sends one msg-id frame; answers the reply body with its msgId, and whether its hash is signed with pwd. */
	private static JSONObject udpCall(DatagramSocket socket, String msgId, String request, String code, String pwd) throws Exception {
		byte[] frame = msgIdFrame(msgId, request, code, pwd);
		socket.send(new DatagramPacket(frame, frame.length, new InetSocketAddress("127.0.0.1", udpPort)));
		// 65535 bytes can hold any datagram.
		DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
		socket.receive(reply);
		ByteBuffer in = ByteBuffer.wrap(reply.getData(), 0, reply.getLength());
		byte[] id = new byte[24];
		in.get(id);
		byte[] hash = new byte[16];
		// Reply layout: a 24-byte msg id, 8 bytes not checked here, a 16-byte hash, then a 4-byte
		// length and gzip data.
		in.position(24 + 8);
		in.get(hash);
		byte[] data = new byte[in.getInt()];
		in.get(data);
		String text = new String(ByteTools.unGZip(data), StandardCharsets.UTF_8);
		JSONObject body = new JSONObject(text).getJSONObject("body");
		// Signed means the hash equals String.hashCode of the reply text plus client code plus
		// password, e.g. text + "hash1" + "hp".
		boolean signed = new String(hash).trim().equals("" + (text + code + pwd).hashCode());
		return body.put("msgId", new String(id)).put("signed", signed);
	}

	@Test
	public void udpMsgIdProtocol() throws Exception {
		String request = "{\"head\":{\"serviceName\":\"NetTest\"}}";
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(5000);
			JSONObject first = udpCall(socket, "MSG000000000000000000001", request, "U1", "");
			assertEquals("MSG000000000000000000001", first.getString("msgId"));
			assertEquals("0", first.getString("resultCode"));
			// a shorter id is padded to its 24 bytes, in the request and in the reply
			assertEquals("M4", udpCall(socket, "M4", request, "U1", "").getString("msgId").trim());
			JSONObject second = udpCall(socket, "MSG000000000000000000002", request, "hash1", "hp");
			assertEquals("MSG000000000000000000002", second.getString("msgId"));
			assertEquals("ok", second.getString("resultMessage"));
			assertTrue(second.getBoolean("signed"));
			// U1 with a non-empty password is answered with 1020 instead of the service's reply.
			assertEquals("1020", udpCall(socket, "MSG000000000000000000003", request, "U1", "wrong").getString("resultCode"));
		}
	}

	@Test
	public void pushReachesConnectedTcpClient() throws Exception {
		try (Socket s = new Socket("127.0.0.1", md5Port)) {
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			// This socket first makes a normal call so the server has an open session for it; that
			// reply is read before the push so the two frames stay apart.
			writeFrame(s.getOutputStream(), "pushc", ByteTools.gZip("{\"head\":{\"serviceName\":\"NetTest\"}}".getBytes()));
			assertEquals("0", readFrame(in).getJSONObject("body").getString("resultCode"));

			TcpSocketEncryptClient pusher = new TcpSocketEncryptClient("127.0.0.1", md5Port);
			// clientIp names the target by the socket's address and local port, as the server sees
			// the connection.
			JSONObject resp = pusher.sendExcute("PushForMsgCodec", new JSONObject().put("clientIp", "127.0.0.1:" + s.getLocalPort()));
			assertEquals("0", code(resp));
			// The pushed frame arrives on the same socket; only its server time is checked.
			assertTrue(readFrame(in).getJSONObject("head").has("serverTime"));
		}
		// 601 when clientIp is empty, 602 when no client is connected at the given address.
		assertEquals("601", code(md5Call(md5Port, "M001", "", "PushForMsgCodec")));
		TcpSocketEncryptClient pusher = new TcpSocketEncryptClient("127.0.0.1", md5Port);
		assertEquals("602", code(pusher.sendExcute("PushForMsgCodec", new JSONObject().put("clientIp", "127.0.0.1:1"))));
	}

	@Test
	public void clientActionAgentReturnsRemoteBody() {
		JSONObject resp = md5Call(md5Port, "M001", "", "ClientActionAgent");
		assertEquals("ok", resp.getJSONObject("body").getString("resultMessage"));
	}

	@Test
	public void synClientCodecRoundTrip() {
		// the client signs with the minaPwd of its row, which the server then checks
		ClientInfoConfig.loadNoticConfig("config/clientInfoM001.properties");
		NioSocketConnector connector = new NioSocketConnector();
		connector.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(new ByteEncoder(StandardCharsets.UTF_8), new ByteDecoder(StandardCharsets.UTF_8)));
		// Lets the test pull the reply with session.read() instead of through a handler.
		connector.getSessionConfig().setUseReadOperation(true);
		IoSession session = connector.connect(new InetSocketAddress("127.0.0.1", md5Port)).awaitUninterruptibly().getSession();
		try {
			session.write("{\"head\":{\"serviceName\":\"servicetest2\"},\"body\":{}}").awaitUninterruptibly();
			ReadFuture read = session.read();
			assertTrue(read.awaitUninterruptibly(5, TimeUnit.SECONDS));
			assertEquals("ok", new JSONObject((String) read.getMessage()).getJSONObject("body").getString("resultMessage"));
		} finally {
			session.closeNow();
			connector.dispose();
			// Restores the shared client config so later tests see the rows they expect.
			ClientInfoConfig.loadNoticConfig("config/clientInfoNotice.properties");
		}
	}
}
