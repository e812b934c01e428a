/*
 * Sends one JSON request per call over a fresh blocking TCP socket and returns the parsed JSON
 * reply. The frame has a 16-character client code, then a 16-character hash code taken from
 * String.hashCode over the JSON text, client code and password, then a length and the gzip
 * payload. The reply uses the same 36-byte header layout. readbyte reads that header but discards
 * the code and hash and only decodes the gzip body. Failures inside sendMsg come back as a JSON
 * object with a netError text. zipString and unzipString are standalone helpers that the send path
 * does not call.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.client;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class TcpSocketHashCodeClient {
	private String ip;

	private int port;

	/**
	 * This value is in milliseconds and is used both as the connect timeout and as the
	 * blocking-read timeout.
	 */
	private int timeout = 20000;

	private String charset = "UTF-8";

	private String clientCode = "M001";

	/**
	 * The password is only mixed into the hash input and is never written to the socket. With the
	 * empty default, the hash covers just the JSON text and the client code.
	 */
	private String password = "";

	public TcpSocketHashCodeClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Concatenates the two arrays into a new one, for example {1,2} and {3} give {1,2,3}. A null
	 * argument throws NullPointerException.
	 */
	public byte[] addArrayByte(byte[] byte1, byte[] byte2) {
		byte[] newbyte = new byte[byte1.length + byte2.length];
		System.arraycopy(byte1, 0, newbyte, 0, byte1.length);
		System.arraycopy(byte2, 0, newbyte, byte1.length, byte2.length);
		return newbyte;
	}

	/**
	 * A null input returns null rather than a netError object.
	 */
	public JSONObject sendExcute(String serviceName, JSONObject injs) {
		String requestString = "";
		if (injs == null)
			return null;
		// A request without a head is wrapped as the body of a new envelope. Otherwise the
		// caller's head object is changed in place so that serviceName is set.
		if (injs.optJSONObject("head") == null) {
			JSONObject requestjs = new JSONObject();
			JSONObject head = new JSONObject();
			head.put("serviceName", serviceName);
			requestjs.put("head", head);
			requestjs.put("body", injs);
			requestString = requestjs.toString();
		} else {
			injs.optJSONObject("head").put("serviceName", serviceName);
			requestString = injs.toString();
		}
		return sendMsg(requestString);
	}

	public JSONObject sendMsg(String sendJs) {
		JSONObject outjs = new JSONObject();
		String result = null;
		OutputStream out = null;
		BufferedInputStream input = null;
		Socket socket = null;
		try {
			socket = new Socket();
			InetSocketAddress addr = new InetSocketAddress(this.ip, this.port);
			socket.connect(addr, this.timeout);
			socket.setSoTimeout(this.timeout);

			out = socket.getOutputStream();

			// 报文: 客户端编码(16字节) + 哈希码(16字节) + 数据长度(4字节) + gzip数据
			String scode = this.clientCode + "                     ";

			// The 21 padding spaces guarantee the cut to 16 characters always succeeds. For
			// example "M001" becomes "M001" followed by 12 spaces. Unlike the MD5 client, the code
			// is not lowercased.
			scode = scode.substring(0, 16);

			// The hash is computed on the uncompressed JSON text, so the receiver must decompress
			// the payload before it can check the hash.
			String hashstr = sendJs + this.clientCode + this.password;
			// An int printed in decimal is at most 11 characters, for example -2147483648, so
			// padding then cutting to 16 always yields a fixed-width field.
			String hashcodestr = hashstr.hashCode() + "                     ";
			String hashcode = hashcodestr.substring(0, 16);

			byte[] sgbyte = scode.getBytes(this.charset);
			byte[] hashcodebytes = hashcode.getBytes(this.charset);

			byte[] msgbytes = ByteTools.gZip(sendJs
					.getBytes(this.charset));

			// The length field counts compressed bytes, which tells the receiver how many bytes of
			// gzip data follow.
			byte[] sendlengb = ByteTools.intToByte(msgbytes.length);

			out.write(sgbyte);
			out.write(hashcodebytes);
			out.write(sendlengb);
			out.write(msgbytes);
			out.flush();

			input = new BufferedInputStream(socket.getInputStream());
			result = readbyte(input);

			// These closes handle the normal path. The finally block covers paths where an
			// exception skipped them.
			input.close();
			out.close();
			socket.close();

			// A null result means a truncated header or an empty body. Text that is not valid JSON
			// throws and is reported through the catch block as netError.
			if (result == null)
				outjs.put("netError", "result byte is error");
			else
				outjs = new JSONObject(result);
		} catch (Exception e) {
			outjs.put("netError", "socket connect to " + this.ip + ":"
					+ this.port + " is error:" + e.toString());
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				out = null;
			}
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				input = null;
			}
			if (null != socket) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
		}
		return outjs;
	}

	/**
	 * Reads the 16-byte code, the 16-byte hash and the 4-byte length in that order. It returns
	 * null as soon as any field comes up short. The code and hash are read only to move past them
	 * and are not checked.
	 */
	private String readbyte(BufferedInputStream input)
			throws IOException {
		byte[] clientcodebyte = new byte[16];
		byte[] hashcodebyte = new byte[16];
		byte[] datalengthbyte = new byte[4];
		int length = input.readNBytes(clientcodebyte, 0, 16);
		if (length < 16) {
			return null;
		}
		length = input.readNBytes(hashcodebyte, 0, 16);
		if (length < 16) {
			return null;
		}
		length = input.readNBytes(datalengthbyte, 0, 4);
		if (length < 4) {
			return null;
		}

		int contentleng = ByteTools.bytesToInt(datalengthbyte);

		// If the stream ends before the announced length, the partial bytes are still passed to
		// unGZip. Any resulting failure surfaces in sendMsg's catch block.
		byte[] gzipcontentbuffer = readBytes(input, contentleng);
		if (gzipcontentbuffer.length == 0) {
			return null;
		}
		byte[] contentbuffer = ByteTools.unGZip(gzipcontentbuffer);
		return new String(contentbuffer, this.charset);
	}

	/**
	 * The method reads in chunks of at most 1024 bytes until length is reached or the stream ends.
	 * For example, 2500 bytes take at least three reads. The result may be shorter than length,
	 * and a length of zero or less gives an empty array.
	 */
	public static byte[] readBytes(BufferedInputStream in, long length)
			throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read = 0;
		while (read < length) {
			int cur = in.read(buffer, 0, (int) Math.min(1024L, length - read));
			if (cur < 0)
				break;
			read += cur;
			bo.write(buffer, 0, cur);
		}
		return bo.toByteArray();
	}

	/**
	 * Null or empty text is returned unchanged, and any failure returns the input. The text is
	 * encoded with the platform default charset.
	 */
	public static String zipString(String text) {
		if ((text == null) || (text.length() == 0)) {
			return text;
		}
		try {
			ByteArrayOutputStream out = null;
			GZIPOutputStream gos = null;
			byte[] bs = null;
			try {
				out = new ByteArrayOutputStream();
				gos = new GZIPOutputStream(out);
				gos.write(text.getBytes());
				gos.close();
				out.close();

				bs = out.toByteArray();
				// ISO-8859-1 maps every byte to one char, so the gzip bytes survive the round trip
				// through a String.
				return new String(bs, "iso-8859-1");
			} finally {
				bs = null;
				out = null;
				gos = null;
			}
		} catch (Exception ex) {
			return text;
		}
	}

	/**
	 * Reverses zipString using the platform default charset. On any exception, such as null input
	 * or data that is not gzip, it returns the input unchanged.
	 */
	public static String unzipString(String text) {
		ByteArrayInputStream bin = null;
		ByteArrayOutputStream bout = null;
		GZIPInputStream in = null;
		byte[] buf = null;
		try {
			bin = new ByteArrayInputStream(text.getBytes("ISO-8859-1"));
			bout = new ByteArrayOutputStream();
			in = new GZIPInputStream(bin);
			buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				bout.write(buf, 0, len);
			}
			in.close();
			bin.close();
			bout.close();
			return new String(bout.toByteArray());
		} catch (Exception ex) {
			return text;
		} finally {
			bin = null;
			bout = null;
			in = null;
			buf = null;
		}
	}

	public String getIp() {
		return this.ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getCharset() {
		return this.charset;
	}

	/**
	 * This charset is used for the client code, the hash text, the JSON payload and the decoded
	 * reply.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getClientCode() {
		return this.clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}
}
