/*
 * Reassembles inbound frames byte by byte into a per-session MsgObj kept under the CONTEXT
 * attribute: a 20-byte client code, a 32-byte digest, a 4-byte length and the body. Once the body
 * is complete, it checks the MD5 of the body plus the client's password and stores the client code
 * on the session. It then unzips the body if configured and emits the text as a String. Partial
 * frames survive across calls because their bytes live in the context, not in MINA's cumulative
 * buffer.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;
import com.dalnefen.core.netport.beehive.baseUtil.MD5v2;
import com.dalnefen.core.netport.beehive.controler.bean.ClientInfoConfig;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteMd5Decoder extends CumulativeProtocolDecoder {

    private static final Logger logger = LoggerFactory.getLogger(ByteMd5Decoder.class);
    private final AttributeKey CONTEXT = new AttributeKey(getClass(), "context");
    private final Charset charset;
    /**
     * Upper bound for the declared body length: 1024*1024*1024 = 1073741824 bytes.
     */
    private int requestbytelog = 1024 * 1024 * 1024;
    /**
     * "1" refuses frames from clients with no configured password; any other value lets them
     * through unchecked.
     */
    private String isAuth="0";

    public ByteMd5Decoder(String charsetName,String isAuth) {
        this.charset = Charset.forName(charsetName);
        this.isAuth = isAuth;
    }

    public ByteMd5Decoder(Charset charset) {
        this.charset = charset;
    }
    public ByteMd5Decoder(Charset charset,String isAuth) {
        this.charset = charset;
        this.isAuth = isAuth;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        in.setAutoExpand(true);
        in.setAutoShrink(true);
        MsgObj ctxobj = this.getContext(session);
        byte current;
        int readmsgflag = 0;
        // Each available byte moves into the context. Each branch fires when bufferlength reaches
        // that field's width while readStep names that field, and getbyte then pulls the field
        // out.
        while (in.hasRemaining()) {
            current = in.get();
            ctxobj.buffer.put(current);
            ctxobj.bufferlength++;
            if (ctxobj.bufferlength == 20 && ctxobj.readStep == 1) {
                byte[] clientCodeByte = new byte[20];
                ctxobj.getbyte(clientCodeByte);
                ctxobj.setClientCodeByte(clientCodeByte);
                continue;

            }
            if (ctxobj.bufferlength == 32 && ctxobj.readStep == 2) {
                byte[] md5Byte = new byte[32];
                ctxobj.getbyte(md5Byte);
                ctxobj.setMd5Byte(md5Byte);
                continue;

            }
            if (ctxobj.bufferlength == 4 && ctxobj.readStep == 3) {
                byte[] dataLengbyte = new byte[4];
                ctxobj.getbyte(dataLengbyte);
                int dataLeng = ByteTools.bytesToInt(dataLengbyte);
                // For example, a length header of 2000000000 exceeds 1073741824 and is refused
                // with an exception before any body is buffered. A negative length is refused the
                // same way.
                if (dataLeng > requestbytelog || dataLeng < 0) {
                    throw new Exception("data is error");
                }
                ctxobj.setDataLeng(dataLeng);
                continue;
            }
            // Once the body reaches the declared length, readStep goes back to 1 and the loop
            // stops. Any further input stays in the buffer for the next doDecode call.
            if (ctxobj.bufferlength == ctxobj.getDataLeng() && ctxobj.readStep == 4) {
                byte[] databyte = new byte[ctxobj.getDataLeng()];
                ctxobj.getbyte(databyte);
                ctxobj.setData(databyte);
                readmsgflag = 1;
                ctxobj.readStep = 1;
                break;
            }
        }
        if (readmsgflag == 1) {
            String md5str = null;
            // The password is looked up by the client code taken from the frame itself.
            String password = ClientInfoConfig.getMinaPwd(ctxobj.getClientCode());
            // With a password, the digest must match. Without one, the frame is refused only when
            // isAuth is "1"; otherwise it passes with no digest check.
            if(password!=null) {
                // 验证协议包来源是否合法
                byte[] pbyte = password.getBytes(charset);
                // The data here is still in its sent form, which matches a sender that signs the
                // gzip output plus the password.
                byte[] md5data = addArrayByte(ctxobj.getData(), pbyte);
                md5str = MD5v2.md5(md5data);
                // The comparison ignores case, so upper- and lower-case hex digests both match.
                if (!md5str.equalsIgnoreCase(ctxobj.getMd5ByteStr())) {
                    logger.error("this clientCode:" + ctxobj.getClientCode() + " md5string is error");
                    throw new Exception("data Sign is error");
                }
            }else if("1".equals(isAuth)){
                // 不允许未配置密码的客户端访问
                logger.warn("this clientCode:" + ctxobj.getClientCode() + " not find md5 password");
                throw new Exception("data Sign is error,system not find the clientCode "+ctxobj.getClientCode());
            }
            //carry the clientCode into the session life cycle
            session.setAttribute("clientCode",ctxobj.getClientCode());
            // A missing gzip setting counts as "1", so bodies are unzipped unless the client is
            // configured otherwise.
            String zipflag = ClientInfoConfig.getIsMinaGzip(ctxobj.getClientCode());
            if(zipflag == null){
                zipflag = "1";
            }
            if("1".equals(zipflag)) {
                byte[] contentbuffer = ByteTools.unGZip(ctxobj.getData());
                out.write(new String(contentbuffer,charset));
            }else {
                out.write(new String(ctxobj.getData(),charset));
            }
            // true: bytes left in the buffer (a next message) are decoded at once
            return true;
        } else {
            // No complete frame: the loop has already moved all input into the context, so
            // returning true ends this call with nothing left for the cumulative buffer to keep.
            return true;
        }
    }


    /**
     * Creates the session's MsgObj on first use and stores it, so later calls continue the same
     * partial frame.
     */
    public MsgObj getContext(IoSession session) {
        MsgObj ctxMsg = (MsgObj) session.getAttribute(CONTEXT);
        if (ctxMsg == null) {
            ctxMsg = new MsgObj();
            session.setAttribute(CONTEXT, ctxMsg);
        }
        return ctxMsg;
    }

    /**
     * Joins the body and the password bytes, in that order, into the new array that the digest is
     * computed over.
     */
    public byte[] addArrayByte(byte[] first, byte[] second) {
        byte[] newbyte = new byte[first.length + second.length];
        System.arraycopy(first, 0, newbyte, 0, first.length);
        System.arraycopy(second, 0, newbyte, first.length, second.length);
        return newbyte;
    }

    public int getRequestbytelog() {
        return requestbytelog;
    }

    /**
     * Changes the limit used by later length-header checks.
     */
    public void setRequestbytelog(int requestbytelog) {
        this.requestbytelog = requestbytelog;
    }
}
