/*
 * Encodes an outgoing String into a 16-byte client code, a 16-byte hash field, a 4-byte length and
 * a gzip body. The client code and password come from session attributes set by HashCodeDecoder,
 * so replies are signed the same way that decoder checks incoming frames.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class HashCodeEncoder extends ProtocolEncoderAdapter {
    private final Charset charset;
    private String charsetName;

    public HashCodeEncoder(String charsetName) {
        this.charset = Charset.forName(charsetName);
        this.charsetName = charsetName;
    }

    public HashCodeEncoder() {
        this.charset = Charset.forName("UTF-8");
        this.charsetName = "UTF-8";
    }

    public String getCharsetName() {
        return charsetName;
    }

    /**
     * Only the reported name changes; encode keeps using the final charset field.
     */
    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        // 实现协议的编码
        String outcontent = (String) message;
        IoBuffer buffer = IoBuffer.allocate(1024).setAutoExpand(true);

        String clientcode =(String) session.getAttribute("clientCode");
        String pwd = (String) session.getAttribute("password");
        // A null, empty or literal "null" code falls back to "DEF001".
        if(clientcode==null||clientcode.length() == 0||"null".equalsIgnoreCase(clientcode)){
            clientcode = "DEF001";
        }
        if(pwd == null){
            pwd="";
        }
        // Padding then cutting gives 16 characters, such as "DEF001" plus ten spaces. A code
        // longer than 16 is cut in this field, but the hash below still uses it in full.
        String scode = clientcode + "                     ";
        scode = scode.substring(0, 16);
        // The 16 characters become 16 bytes only when each one encodes to a single byte in
        // charset.
        byte[] sgbyte = scode.getBytes(charset);
        buffer.put(sgbyte);

        // 计算消息内容+客户端编码+密码的hashcode，补齐为16个字节
        String hashcodestr = outcontent + clientcode+pwd;
        // An int in decimal takes at most 11 characters, as -2147483648 does, so padding to 16
        // always leaves room.
        String hashcode = hashcodestr.hashCode() + "                     ";
        hashcode = hashcode.substring(0, 16);
        byte[] hashcodebyte = hashcode.getBytes(charset);
        buffer.put(hashcodebyte);

        //////////////////数据内容区域-------开始////////////////
        byte[] msgbytetemp = outcontent.getBytes(charset);
        byte[] sendmsgbyte = HashCodeMsg.gZip(msgbytetemp);
        //////////////////数据内容区域-------结束////////////////
        byte[] sendlengb = ByteTools.intToByte(sendmsgbyte.length);
        // The length counts the compressed body only.
        buffer.put(sendlengb);
        buffer.put(sendmsgbyte);
        buffer.flip();
        out.write(buffer);
        buffer.free();
    }
}
