/*
 * Holds one connection's read state for the hashcode protocol. Incoming bytes collect in an
 * auto-expanding 8192-byte buffer and bufferlength counts them. getbyte moves them out into a
 * field and advances readStep. The parsed header values and data are kept in the private fields.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * hashcode 协议的会话读取状态
 */
public class HashCodeMsg {
	//客户端标识
	private String clientCode = "";
	//消息ID
	private String msgId = "";
	//数据长度
	private int dataLeng = 0;
	//数据内容
	private String data = null;
	//hashcode 校验值（去掉补齐的空格）
	private String hashCodeStr = "";

	public int readStep = 0;
	public int bufferlength = 0;

	/**
	 * 接收缓冲区
	 */
	public IoBuffer buffer = IoBuffer.allocate(8192).setAutoExpand(true);

	/**
	 * Flips the buffer to read mode, copies byteContent.length bytes from its start, then clears
	 * it; bytes past that length are dropped, so byteContent must be sized to the buffered amount.
	 */
	public void getbyte(byte[] byteContent) {
		buffer.flip();
		buffer.get(byteContent);
		bufferlength = 0;
		buffer.clear();
		readStep++;
	}

	public static byte[] gZip(byte[] data) {
		return ByteTools.gZip(data);
	}

	public static byte[] unGZip(byte[] data) {
		return ByteTools.unGZip(data);
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getDataLeng() {
		return dataLeng;
	}

	public void setDataLeng(int dataLeng) {
		this.dataLeng = dataLeng;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getHashCodeStr() {
		return hashCodeStr;
	}

	public void setHashCodeStr(String hashCodeStr) {
		this.hashCodeStr = hashCodeStr.trim();
	}
}
