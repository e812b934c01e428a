/*
 * MINA codec factory that gives each session a new HashMsgIdDecoder and HashMsgIdEncoder, both
 * built from the charset name held here. That name is UTF-8 unless setCharsetName changes it, and
 * a change reaches only codecs created afterwards.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class HashMsgIdCodeFactory implements ProtocolCodecFactory {
    private String charsetName = "UTF-8";

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return new HashMsgIdDecoder(charsetName);
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return new HashMsgIdEncoder(charsetName);
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }
}
