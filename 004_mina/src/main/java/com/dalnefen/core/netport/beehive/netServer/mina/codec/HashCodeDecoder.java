/*
 * Reassembles inbound frames into a per-session HashCodeMsg: a 16-byte client code, a 16-byte hash
 * field, a 4-byte length and a gzip body, which is unzipped and decoded with charsetName. It then
 * recomputes the Java String hashCode of text plus client code plus password and refuses the frame
 * on a mismatch. The client code and password are left on the session, where HashCodeEncoder reads
 * them to sign replies.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;
import com.dalnefen.core.netport.beehive.controler.bean.ClientInfoConfig;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashCodeDecoder extends CumulativeProtocolDecoder {

    private static final Logger logger = LoggerFactory.getLogger(HashCodeDecoder.class);
    private final AttributeKey CONTEXT = new AttributeKey(this.getClass(), "context");
    /**
     * Largest accepted body length, 1073741824 bytes; larger or negative values throw.
     */
    private int requestbytelog = 1024 * 1024 * 1024;
    private final Charset charset;
    /**
     * Used to decode the body text. The charset field is fixed at construction, but this name can
     * change through setCharsetName.
     */
    private String charsetName;

    public HashCodeDecoder(String charsetName) {
        this.charset = Charset.forName(charsetName);
        this.charsetName = charsetName;
    }

    public HashCodeDecoder() {
        this.charset = Charset.forName("UTF-8");
        this.charsetName = "UTF-8";
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        in.setAutoExpand(true);
        in.setAutoShrink(true);
        HashCodeMsg ctxobj = this.getContext(session);
        byte current;
        int readmsgflag = 0;
        while (in.hasRemaining()) {
            current = in.get();
            ctxobj.buffer.put(current);
            ctxobj.bufferlength++;
            // Client code field: bytes become text with the platform default charset, and the
            // padding spaces are trimmed.
            if (ctxobj.bufferlength == 16 && ctxobj.readStep == 1) {
                byte[] clientCodeByte = new byte[16];
                ctxobj.getbyte(clientCodeByte);
                ctxobj.setClientCode((new String(clientCodeByte)).trim());
                continue;

            }
            // The hash field is kept as text, exactly as received.
            if (ctxobj.bufferlength == 16 && ctxobj.readStep == 2) {
                byte[] hashcodebyte = new byte[16];
                ctxobj.getbyte(hashcodebyte);
                ctxobj.setHashCodeStr(new String(hashcodebyte));
                continue;

            }
            if (ctxobj.bufferlength == 4 && ctxobj.readStep == 3) {
                byte[] dataLengbyte = new byte[4];
                ctxobj.getbyte(dataLengbyte);
                int dataLeng = ByteTools.bytesToInt(dataLengbyte);
                // For example, a header of 2000000000 exceeds 1073741824 and is logged and
                // refused.
                if (dataLeng > requestbytelog || dataLeng < 0) {
                    logger.error("data is error,the leng more than " + requestbytelog);
                    throw new Exception("data is error");
                }
                ctxobj.setDataLeng(dataLeng);
                continue;
            }
            // Body complete: it is unzipped and decoded, readStep returns to 1 for the next
            // frame's client code, and the loop stops so later bytes wait for the next call.
            if (ctxobj.bufferlength == ctxobj.getDataLeng() && ctxobj.readStep == 4) {
                byte[] databyte = new byte[ctxobj.getDataLeng()];
                ctxobj.getbyte(databyte);

                byte[] unzipdatabyte = HashCodeMsg.unGZip(databyte);

                ctxobj.setData(new String(unzipdatabyte, charsetName));
                readmsgflag = 1;
                ctxobj.readStep = 1;
                break;
            }
        }
        if (readmsgflag == 1) {
            // 验证协议包来源是否合法
            String msg = ctxobj.getData();

            //carry the clientCode into the session life cycle
            session.setAttribute("clientCode", ctxobj.getClientCode());
            // A missing password becomes an empty string, both for this check and for the
            // encoder's later reply signing.
            String pwd = ClientInfoConfig.getPassword(ctxobj.getClientCode());
            if(pwd == null){
                pwd="";
            }
            session.setAttribute("password", pwd);
            // For example, text "a", client "C1" and an empty password give "aC1". Its int
            // hashCode is rendered in decimal, possibly with a minus sign, and compared with the
            // received field.
            String resulthashstr = msg + ctxobj.getClientCode()+pwd;

            String resulthashcodestr = resulthashstr.hashCode() + "";
            if (!resulthashcodestr.equalsIgnoreCase(ctxobj.getHashCodeStr())) {
                logger.error("hashcode error,request:" + ctxobj.getHashCodeStr() + ",new:" + resulthashcodestr + ",clientCode:" + ctxobj.getClientCode());
                throw new Exception("data is error,digest error");
            }
            out.write(msg);
            // true: bytes left in the buffer (a next message) are decoded at once
            return true;
        } else {
            // No complete frame: all input is already held in the context, so the call ends with
            // nothing left to keep.
            return true;
        }
    }


    /**
     * Creates the context on first use with readStep 1, the client code step, so a new session
     * starts at the head of a frame.
     */
    public HashCodeMsg getContext(IoSession session) {
        HashCodeMsg ctxMsg = (HashCodeMsg) session.getAttribute(CONTEXT);
        if (ctxMsg == null) {
            ctxMsg = new HashCodeMsg();
            ctxMsg.readStep = 1;
            session.setAttribute(CONTEXT, ctxMsg);
        }
        return ctxMsg;
    }
}
