/*
 * Client-side MINA decoder that turns each length-prefixed gzip reply into a string in the given
 * charset.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * 客户端读取服务端应答（ByteMd5Encoder 写出的 4 字节长度 + gzip 数据），与 ByteEncoder 配对
 */
public class ByteDecoder extends CumulativeProtocolDecoder {
    private final Charset charset;

    public ByteDecoder(Charset charset) {
        this.charset = charset;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        // This is false until the 4-byte length and the full payload it announces are buffered;
        // returning false makes the cumulative decoder keep the bytes and try again later.
        if (!in.prefixedDataAvailable(4)) {
            return false;
        }
        byte[] gzipdata = new byte[in.getInt()];
        in.get(gzipdata);
        out.write(new String(ByteTools.unGZip(gzipdata), charset));
        return true;
    }
}
