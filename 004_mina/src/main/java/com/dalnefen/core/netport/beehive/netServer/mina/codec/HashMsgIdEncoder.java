/*
 * Turns an outgoing JSON object into one binary frame: a 24-byte message id, an 8-byte client
 * code, a 16-byte hash field, a 4-byte length and the gzip-compressed body. encode reads the
 * fields from the JSON and hands them to encodMsg, which appends each part in that order to an
 * auto-expanding buffer. encode then flips the buffer and writes it to the MINA output. The
 * charset chosen at construction encodes the client code, the hash field and the body.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.json.JSONObject;

/** 
 * @ClassName: HashMsgIdEncoder 
 * @Description:  
 *    消息结构 msgid（24）+  clientcode(8) +  hashcode(16) + 长度(4) + mgzip
 */
public class HashMsgIdEncoder extends ProtocolEncoderAdapter {
	
	
	/**
	 * Fixed at construction. setCharsetName changes only charsetName, so encoding keeps using this
	 * Charset.
	 */
	private final Charset charset;
	private String charsetName;
	
	public HashMsgIdEncoder(String charSet) {
		this.charset = Charset.forName(charSet);
		this.charsetName = charSet;
	}
	
	public HashMsgIdEncoder() {
		this.charset = Charset.forName("UTF-8");
		this.charsetName = "UTF-8";
	}

	@Override
	public void encode(IoSession session, Object msgjs,
			ProtocolEncoderOutput out) throws Exception {
		// The message must be a JSONObject, or the cast throws ClassCastException. Any missing key
		// comes back as an empty string from optString.
		JSONObject outjs = (JSONObject) msgjs;
		String outcontent = outjs.optString("resultMsg");
		String clientcode = outjs.optString("clientCode","");
		String pwd = outjs.optString("password","");
		String msgId = outjs.optString("msgId","");
		// An empty id becomes 24 '0' characters, which fill the id field exactly.
		if(msgId.length()==0){
			msgId ="000000000000000000000000";
		}
		//组装报文
		IoBuffer buffer = encodMsg(outcontent,clientcode,pwd,msgId);
		// After encodMsg the position sits at the end of the frame. flip moves it back to 0 and
		// sets the limit to the frame length, so only the frame bytes are written.
		buffer.flip();
		//输出
		out.write(buffer);
		
		buffer.free();
	}
	
	/**
	 * Returns the buffer with its position after the last byte written, so the caller must flip it
	 * before writing. A null client code becomes "UDP001" and a null password becomes "".
	 */
	public IoBuffer encodMsg(String outcontent,String clientcode,String pwd,String msgId){
		//生成报文对象
		IoBuffer buffer = IoBuffer.allocate(1024).setAutoExpand(true);
		
		if(clientcode==null){
			clientcode="UDP001";
		}
		
		if(pwd==null){
			pwd="";
		}
		//msgid 24 个字节, 补齐截取
		msgId = (msgId + "                        ").substring(0, 24);
		byte[] msgidbyte = msgId.getBytes();
		buffer.put(msgidbyte);
		
		// clientcode 补齐截取为8个字节
		String scode = clientcode + "                     ";
		// "UDP001" becomes "UDP001  ", and a longer code keeps its first 8 characters. The hash
		// below still uses the full, uncut code.
		scode = scode.substring(0, 8);
		byte[] sgbyte = scode.getBytes(charset);
		
		//放进去 8个字节
		buffer.put(sgbyte);
		
		// hashcode = 明文+appcode+apppwd 组合生成hashcode值(16个字节)
		String hashcodestr = outcontent + clientcode + pwd;
		// String.hashCode gives an int of at most 11 characters ("-2147483648"), so the padding
		// always reaches 16. For example, 12345 becomes "12345" followed by 11 spaces.
		String hashcode = hashcodestr.hashCode() + "                     ";
		hashcode = hashcode.substring(0, 16);
		byte[] hashcodebyte = hashcode.getBytes(charset);
		
		//放进去 16个字节
		buffer.put(hashcodebyte);
		
		//明文压缩后放进去   
		byte[] sendmsgbyte = ByteTools.gZip(outcontent.getBytes(charset));
		//压缩后长度转为4个字节
		byte[] sendlengb = ByteTools.intToByte(sendmsgbyte.length);

		//放4个长度字节
		buffer.put(sendlengb);
		
		// The length written just before this counts compressed bytes, so a reader knows where the
		// body ends.
		buffer.put(sendmsgbyte);
		return buffer;
	}
	

	public String getCharsetName() {
		return charsetName;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public Charset getCharset() {
		return charset;
	}

}
