/*
 * Supplies the MD5 codec pair for MINA. Each getDecoder call builds a fresh ByteMd5Decoder from
 * charsetName and isAuth, and each getEncoder call builds a ByteMd5Encoder from charsetName, so
 * setter values in place when a codec is requested are the ones it gets.
 */
package com.dalnefen.core.netport.beehive.netServer.mina.codec;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class ByteMd5CodeFactory implements ProtocolCodecFactory {
    private String charsetName = "UTF-8";
    /**
     * Passed to the decoder, where "1" makes it refuse clients that have no configured password.
     */
    private String isAuth="0";


    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        // Charset.forName throws for an unknown name, so a bad charsetName fails here, when the
        // codec is created.
        return new ByteMd5Decoder(Charset.forName(charsetName),isAuth);
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return new ByteMd5Encoder(Charset.forName(charsetName));
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getIsAuth() {
        return isAuth;
    }

    /**
     * A null value is ignored, so the field keeps its previous value, "0" by default.
     */
    public void setIsAuth(String isAuth) {
        if(isAuth==null) return;
        this.isAuth = isAuth;
    }
}
