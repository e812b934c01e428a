/*
 * MD5 digests as lowercase hex; md532 hashes a string's UTF-8 bytes.
 */
package com.dalnefen.core.netport.beehive.baseUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，32 位小写十六进制
 */
public class MD5v2 {

	public static String md5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// %02x keeps leading zeros and prints a negative byte unsigned, so 10 gives 0a, -1
				// gives ff, and 16 bytes make 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String md532(String text) {
		return md5(text.getBytes(StandardCharsets.UTF_8));
	}
}
