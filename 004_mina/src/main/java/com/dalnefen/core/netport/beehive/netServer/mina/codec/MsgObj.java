/*
 * Holds one incoming frame while its parts are gathered, then verifies and decodes it. buffer,
 * bufferlength and readStep let the parts be collected across reads: getbyte moves one finished
 * part out and advances readStep. checkSignature builds an MD5 over the data followed by the
 * client's configured password and compares it with the received digest text. getDataStr runs that
 * check unless it has already passed. It then gunzips the data when the client's gzip setting is
 * "1" and decodes the bytes with charset.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;
import com.dalnefen.core.netport.beehive.baseUtil.MD5v2;
import com.dalnefen.core.netport.beehive.controler.bean.ClientInfoConfig;

import org.apache.mina.core.buffer.IoBuffer;

public class MsgObj {
	//客户端标识
	private byte[] clientCodeByte = null;
	//客户端标识
	private String clientCode = "";
	//MD5检验
	private byte[] md5Byte = null;
	/**
	 * Text form of md5Byte, filled by setMd5Byte and compared with the computed digest.
	 */
	private String md5ByteStr = "";
	//数据长度
	private int dataLeng = 0;
	//数据内容
	private byte[] data = null;
	//字符集
	private String charset = "UTF-8";
	//是否已经校验过了
	private boolean isCheck = false;
	
	/**
	 * Starts at 1, and each getbyte call adds one, so it counts the parts taken out so far.
	 */
	public int readStep = 1;
	/**
	 * getbyte sets this back to 0 when it empties the buffer.
	 */
	public int bufferlength = 0;
	
	/**
	 * 接收缓冲区
	 */
	 public IoBuffer buffer = IoBuffer.allocate(8192).setAutoExpand(true);
	 
	
	/**
	 * flip makes the gathered bytes readable from the start. get then copies exactly
	 * byteContent.length bytes; with fewer bytes buffered, IoBuffer throws
	 * BufferUnderflowException. clear empties the buffer for the next part.
	 */
	public void getbyte(byte[] byteContent ){
		buffer.flip();
		buffer.get(byteContent);
		bufferlength = 0;
		buffer.clear();
		readStep++;
	}

	/**
	 * Fails fast, in this order, on a missing digest, client code, data length, configured
	 * password or data. Only a digest match sets isCheck.
	 */
	public boolean checkSignature(){
		
		//检查
		if(md5ByteStr.length()==0){
			System.out.println("checkSignature is error,md5ByteStr:"+md5ByteStr);
			return false;
		}
		if(clientCode.length()==0){
			System.out.println("checkSignature is error,signCode:"+clientCode);
			return false;
		}
		
		// A zero length fails the check even when data is set.
		if(dataLeng==0){
			System.out.println("checkSignature is error,dataLeng:"+dataLeng);
			return false;
		}
		String password = ClientInfoConfig.getMinaPwd(clientCode);
		if(password==null){
			System.out.println("checkSignature is error,password not find,signCode:"+clientCode);
			return false;
		}
		if(data==null){
			System.out.println("checkSignature is error,data:"+data);
			return false;
		}
		try{
			byte[] databyte = this.data;
			byte[] passwordbyte = password.getBytes(charset);
			
			//data + password 
			byte[] mddata = new byte[ databyte.length + passwordbyte.length];
			System.arraycopy(databyte, 0, mddata, 0, databyte.length);
			System.arraycopy(passwordbyte, 0, mddata, databyte.length, passwordbyte.length);
			//计算md5

			String md5str =MD5v2.md5(mddata);
			
			// The comparison ignores letter case, so a digest received in upper case still
			// matches. Setting isCheck lets getDataStr skip this work on later calls.
			if(md5str.equalsIgnoreCase(md5ByteStr)){
				this.isCheck = true;
				return true;
			}else{
				System.out.println("checkSignature is error,signCode:"+clientCode);
				System.out.println("checkSignature is error,imd5str:"+md5ByteStr);
				System.out.println("checkSignature is error,newmd5str:"+md5str);
				return false;
			}
			
		}catch(Exception e){
			System.out.println(e);
		}
		// Reached only when an exception was thrown above.
		return false;
	}
	
	
	/**
	 * Returns null when the signature fails or the data is empty.
	 */
	public String getDataStr(){
		if(!isCheck){
			if(!this.checkSignature()){
				return null;
			}
		}
		if(data==null||data.length==0){
			return null;
		}else{
			String gzipsignCode = ClientInfoConfig.getIsMinaGzip(clientCode);
			// Any setting other than "1", including null, decodes the raw bytes without unzipping.
			if("1".equals(gzipsignCode)){
				//解压之
				byte[] msgb = ByteTools.unGZip(this.data);
				return ByteTools.byte2String(msgb, charset);
			}else{
				return ByteTools.byte2String(this.data, charset);
			}
			
			
		}
	}
	
	public byte[] getClientCodeByte() {
		return clientCodeByte;
	}
	public void setClientCodeByte(byte[] clientCodeByte) {
		this.clientCodeByte = clientCodeByte;
		// Decodes with the platform default charset and trims, so the padded "UDP001  " becomes
		// "UDP001".
		String temp = new String(clientCodeByte);
		this.clientCode = temp.trim();
	}
	public String getClientCode() {
		return clientCode;
	}
	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}
	public byte[] getMd5Byte() {
		return md5Byte;
	}
	public void setMd5Byte(byte[] md5Byte) {
		this.md5Byte = md5Byte;
		// Also sets md5ByteStr, decoded with the platform default charset.
		this.md5ByteStr = new String(md5Byte);
	}
	
	public int getDataLeng() {
		return dataLeng;
	}
	public void setDataLeng(int dataLeng) {
		this.dataLeng = dataLeng;
	}
	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getMd5ByteStr() {
		return md5ByteStr;
	}

	public void setMd5ByteStr(String md5ByteStr) {
		this.md5ByteStr = md5ByteStr;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

}
