/*
 * Gzip compression and expansion of whole byte arrays, int to four big-endian bytes and back, and
 * decoding with a named charset; IOExceptions are rethrown unchecked.
 */
package com.dalnefen.core.netport.beehive.baseUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 字节工具：gzip 压缩解压，整数与 4 字节（高位在前）互转
 */
public class ByteTools {

	public static byte[] gZip(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
			gzip.write(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// bos is read only after the try has closed gzip, which writes the final block and
		// trailer.
		return bos.toByteArray();
	}

	public static byte[] unGZip(byte[] data) {
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return gzip.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static byte[] intToByte(int value) {
		// Big-endian: 258 becomes 00 00 01 02.
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	public static int bytesToInt(byte[] bytes) {
		// Only the first four bytes are read; a shorter array throws IndexOutOfBoundsException.
		return ByteBuffer.wrap(bytes, 0, 4).getInt();
	}

	public static String byte2String(byte[] bytes, String charsetName) {
		return new String(bytes, Charset.forName(charsetName));
	}
}
