/*
 * Encodes an outgoing String as a 4-byte length followed by the gzip-compressed text in the
 * configured charset. It writes no client code or digest field.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ByteMd5Encoder extends ProtocolEncoderAdapter {
    private final Charset charset;

    public ByteMd5Encoder(String charsetName) {
        this.charset = Charset.forName(charsetName);
    }

    public ByteMd5Encoder(Charset charset) {
        this.charset = charset;
    }


    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
        // 实现协议的编码
        String outcontent = (String) message;
        IoBuffer buffer = IoBuffer.allocate(1024).setAutoExpand(true);

        byte[] msgbyte = outcontent.getBytes(charset);
        byte[] gzipmsgbyte = ByteTools.gZip(msgbyte);
        // The length announced is that of the compressed bytes; for example, a text that
        // compresses to 30 bytes is announced as 30.
        int bleng = gzipmsgbyte.length;
        byte[] lb = ByteTools.intToByte(bleng);
        buffer.put(lb);
        buffer.put(gzipmsgbyte);
        // Flip sets the limit to the bytes written, so only the frame is sent.
        buffer.flip();
        out.write(buffer);
        buffer.free();
    }
}
