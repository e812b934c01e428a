/*
 * Reads configuration files from the classpath or from disk, chosen by TYPE_CLASSPATH or
 * TYPE_FILEPATH. getTextFileinfo reads a whole file as UTF-8, loadPro parses that text as
 * properties, and both return null for a missing or unreadable file instead of throwing. The
 * listing methods return URL-style strings, and writeForCover replaces a file's contents.
 */
package com.dalnefen.core.netport.beehive.baseUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 文件读取工具：classpath 或磁盘上的配置文件
 */
public class FileLoader {
	public static final int TYPE_CLASSPATH = 1;
	public static final int TYPE_FILEPATH = 2;

	/**
	 * classpath 文件夹下以 ext 结尾的文件位置，没有时为空数组
	 */
	public static String[] getAllFileNameList(String folder, String ext) {
		String dir = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
		try {
			// classpath*: collects matches from every classpath root, not only the first.
			Resource[] res = new PathMatchingResourcePatternResolver().getResources("classpath*:" + dir + "/*." + ext);
			String[] names = new String[res.length];
			for (int i = 0; i < res.length; i++) {
				names[i] = res[i].getURL().toString();
			}
			return names;
		} catch (IOException e) {
			return new String[0];
		}
	}

	/**
	 * 磁盘文件夹下以 ext 结尾的文件，形如 file:/abs/path
	 */
	public static String[] getFileNameList(String folder, String ext) {
		// listFiles gives null when folder is missing or not a directory.
		File[] files = new File(folder).listFiles((d, name) -> name.endsWith("." + ext));
		if (files == null) {
			return new String[0];
		}
		// listFiles order is unspecified, so sorting keeps the result stable.
		Arrays.sort(files);
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			names[i] = "file:" + files[i].getAbsolutePath();
		}
		return names;
	}

	/**
	 * 从 classpath 读取 properties，不存在时返回 null
	 */
	public static Properties loadProByClassPath(String path) {
		return loadPro(path, TYPE_CLASSPATH);
	}

	/**
	 * 按类型从 classpath 或磁盘读取 properties，不存在时返回 null
	 */
	public static Properties loadPro(String path, int type) {
		String text = getTextFileinfo(path, type);
		if (text == null) {
			return null;
		}
		Properties pro = new Properties();
		try {
			// Loading from the decoded text keeps UTF-8 characters; loading from bytes would read
			// them as ISO-8859-1.
			pro.load(new StringReader(text));
		} catch (IOException e) {
			return null;
		}
		return pro;
	}

	public static String getProjectRootDir() {
		return System.getProperty("user.dir");
	}

	/**
	 * 按类型从 classpath 或磁盘读取文本文件，不存在时返回 null
	 */
	public static String getTextFileinfo(String path, int type) {
		try {
			if (type == TYPE_CLASSPATH) {
				InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
				if (in == null) {
					return null;
				}
				try (InputStream is = in) {
					return new String(is.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			// Any type other than TYPE_CLASSPATH reads from disk.
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 覆盖写入文件
	 */
	public static void writeForCover(String text, String path) {
		try {
			// An existing file is truncated and rewritten, in the UTF-8 that getTextFileinfo
			// reads.
			Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("write " + path + " error", e);
		}
	}
}
