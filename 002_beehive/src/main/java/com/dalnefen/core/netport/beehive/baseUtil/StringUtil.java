/*
 * Literal-separator splitting and standard Base64 conversion.
 */
package com.dalnefen.core.netport.beehive.baseUtil;

import java.util.Base64;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * 按字面分隔符拆分
	 */
	public static String[] split(String text, String separator) {
		// Pattern.quote makes "." or "|" match literally; trailing empty strings are dropped as in
		// String.split.
		return text.split(Pattern.quote(separator));
	}

	public static String base64ecoder(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] base64Decoder2byte(String text) {
		return Base64.getDecoder().decode(text);
	}
}
