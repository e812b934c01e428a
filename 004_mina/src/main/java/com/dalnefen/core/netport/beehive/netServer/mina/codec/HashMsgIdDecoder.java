/*
 * Reassembles inbound frames that begin with a message id, held in a per-session HashCodeMsg. The
 * fields are msgidlenght bytes of id, clientcodelenght bytes of client code, hashcodelenght bytes
 * of hash, a 4-byte length and a gzip body. Once the body is unzipped, it emits a JSONObject with
 * msgId, clientCode, hashCode and msg, and it does not check the hash here. The widths default to
 * 24, 8 and 16 and can be changed through setters, which must match the sender's layout.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import com.dalnefen.core.netport.beehive.baseUtil.ByteTools;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 带有消息ID的解码管理
 */
public class HashMsgIdDecoder extends CumulativeProtocolDecoder {

    private static final Logger logger = LoggerFactory.getLogger(HashMsgIdDecoder.class);
    private final AttributeKey CONTEXT = new AttributeKey(this.getClass(), "context");
    /**
     * Largest accepted body length, 1073741824 bytes.
     */
    private int requestbytelog = 1024 * 1024 * 1024;
    private final Charset charset;
    private String charsetName;
    private int msgidlenght= 24;
    private int clientcodelenght=8;
    private int hashcodelenght=16;

    public HashMsgIdDecoder(String charsetName) {
        this.charset = Charset.forName(charsetName);
        this.charsetName = charsetName;
    }

    public HashMsgIdDecoder() {
        this.charset = Charset.forName("UTF-8");
        this.charsetName = "UTF-8";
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
            // Step 0 takes the message id, trimmed of its padding spaces and decoded with the
            // platform default charset.
            if (ctxobj.bufferlength == msgidlenght && ctxobj.readStep == 0) {
                byte[] msgIdbyte = new byte[msgidlenght];
                ctxobj.getbyte(msgIdbyte);
                ctxobj.setMsgId((new String(msgIdbyte)).trim());
            }
            // Step 1 takes the client code, 8 bytes by default, trimmed.
            if (ctxobj.bufferlength == clientcodelenght && ctxobj.readStep == 1) {
                byte[] clientCodeByte = new byte[clientcodelenght];
                ctxobj.getbyte(clientCodeByte);
                ctxobj.setClientCode((new String(clientCodeByte)).trim());
                continue;
            }
            // Step 2 keeps the hash field as raw text, untrimmed.
            if (ctxobj.bufferlength == hashcodelenght && ctxobj.readStep == 2) {
                byte[] hashcodebyte = new byte[hashcodelenght];
                ctxobj.getbyte(hashcodebyte);
                ctxobj.setHashCodeStr(new String(hashcodebyte));
                continue;

            }
            if (ctxobj.bufferlength == 4 && ctxobj.readStep == 3) {
                byte[] dataLengbyte = new byte[4];
                ctxobj.getbyte(dataLengbyte);
                int dataLeng = ByteTools.bytesToInt(dataLengbyte);
                // Only an upper bound is checked here; a header of 2000000000, for example,
                // exceeds 1073741824 and is refused.
                if (dataLeng > requestbytelog) {
                    logger.error("data is error,the leng more than " + requestbytelog);
                    throw new Exception("data is error");
                }
                ctxobj.setDataLeng(dataLeng);
                continue;
            }
            // After the body, readStep returns to 0, so the next frame starts again with its
            // message id.
            if (ctxobj.bufferlength == ctxobj.getDataLeng() && ctxobj.readStep == 4) {
                byte[] databytezip = new byte[ctxobj.getDataLeng()];
                ctxobj.getbyte(databytezip);
                // The body is decoded with the charset field fixed at construction, not with
                // charsetName.
                byte[] databyte = ByteTools.unGZip(databytezip);
                ctxobj.setData(new String(databyte,charset));
                readmsgflag = 1;
                ctxobj.readStep = 0;
                break;
            }
        }
        if (readmsgflag == 1) {
            String msg = ctxobj.getData();
            // The handler receives all four parts as one JSON object instead of a plain String.
            JSONObject msgjs = new JSONObject();
            msgjs.put("msgId",ctxobj.getMsgId());
            msgjs.put("clientCode",ctxobj.getClientCode());
            msgjs.put("hashCode",ctxobj.getHashCodeStr());
            msgjs.put("msg",msg);
            out.write(msgjs);
            // true: bytes left in the buffer (a next frame) are decoded at once
            return true;
        } else {
            return true;
        }
    }


    /**
     * Creates the context on first use and stores it on the session. Unlike HashCodeDecoder, it
     * does not set readStep here.
     */
    public HashCodeMsg getContext(IoSession session) {
        HashCodeMsg ctxMsg = (HashCodeMsg) session.getAttribute(CONTEXT);
        if (ctxMsg == null) {
            ctxMsg = new HashCodeMsg();
            session.setAttribute(CONTEXT, ctxMsg);
        }
        return ctxMsg;
    }

    public int getRequestbytelog() {
        return requestbytelog;
    }

    public void setRequestbytelog(int requestbytelog) {
        this.requestbytelog = requestbytelog;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public int getMsgidlenght() {
        return msgidlenght;
    }

    /**
     * The width must equal the message id width the sender writes, or the field boundaries shift.
     */
    public void setMsgidlenght(int msgidlenght) {
        this.msgidlenght = msgidlenght;
    }

    public int getClientcodelenght() {
        return clientcodelenght;
    }

    public void setClientcodelenght(int clientcodelenght) {
        this.clientcodelenght = clientcodelenght;
    }

    public int getHashcodelenght() {
        return hashcodelenght;
    }

    public void setHashcodelenght(int hashcodelenght) {
        this.hashcodelenght = hashcodelenght;
    }
}
