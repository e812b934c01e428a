/*
 * Encodes an outgoing String into a signed, gzip-compressed frame: a 20-byte client code field, an
 * MD5 text digest, a 4-byte length and the compressed body. The digest covers the compressed bytes
 * joined with that client's password from ClientInfoConfig, and addArrayByte builds that joined
 * input. The client code is the fixed value set in encode.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;
import com.dalnefen.core.netport.beehive.baseUtil.MD5v2;
import com.dalnefen.core.netport.beehive.controler.bean.ClientInfoConfig;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ByteEncoder extends ProtocolEncoderAdapter {
    private final Charset charset;

    public ByteEncoder(Charset charset) {
        this.charset = charset;
    }


    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        // 实现协议的编码
        String outcontent = (String) message;
        // Starts at 1024 bytes and grows as needed, because the compressed body can be larger than
        // that.
        IoBuffer buffer = IoBuffer.allocate(1024).setAutoExpand(true);
        //////前20个字节，是客户端编码位-------开始////////////
        String scode = "M001                     ";
        scode = scode.toLowerCase();
        // Lowercasing and then cutting to 20 characters gives the fixed-width code field. The
        // padding spaces fill all 20 bytes only when each character encodes to one byte.
        scode =scode.substring(0,20);
        byte[] sgbyte =  scode.getBytes(charset);
        buffer.put(sgbyte);
        //////前20个字节，是客户端编码位-------结束////////////

        //////////////////数据内容区域-------开始////////////////
        byte[] sendmsgbyte = outcontent.getBytes(charset);
        byte[] gzipdata = ByteTools.gZip(sendmsgbyte);
        //////////////////数据内容区域-------结束////////////////

        // 密码取自该客户端的 minaPwd（clientInfoNotice.properties），没有则为空
        String pwd = ClientInfoConfig.getMinaPwd(scode.trim());
        // With no password an empty array is appended, so the digest then covers only the
        // compressed bytes.
        byte[] pbyte = (pwd == null ? "" : pwd).getBytes(charset);
        // The digest input is the gzip output, not the plain text, so a receiver must check it
        // before unzipping.
        byte[] md5data  =  addArrayByte(gzipdata,pbyte);
        String md5str =  MD5v2.md5(md5data);
        byte[] md5Byte = md5str.getBytes(charset);
        buffer.put(md5Byte);

        // 计算并put压缩后数据的长度
        byte[] sendlengb = ByteTools.intToByte(gzipdata.length);
        // The length counts only the compressed body, not the code or digest fields.
        buffer.put(sendlengb);
        buffer.put(gzipdata);
        // Flip sets the limit to the bytes written, so out.write sends exactly this frame.
        buffer.flip();
        out.write(buffer);
        buffer.free();
    }

    /**
     * Returns a new array holding first followed by second; for example, lengths 3 and 2 give 5
     * bytes, with second starting at offset 3.
     */
    public byte[] addArrayByte(byte[] first, byte[] second) {
        byte[] newbyte = new byte[first.length + second.length];
        System.arraycopy(first, 0, newbyte, 0, first.length);
        System.arraycopy(second, 0, newbyte, first.length, second.length);
        return newbyte;
    }
}
