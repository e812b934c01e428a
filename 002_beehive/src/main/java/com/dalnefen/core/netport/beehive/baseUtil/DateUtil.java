/*
 * Converts between text and Date using SimpleDateFormat patterns, building a new formatter on each
 * call. String2Date gives null when parsing fails, and getNow formats the current time with the
 * given pattern or with the default.
 */
package com.dalnefen.core.netport.beehive.baseUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具类
 *
 */
public class DateUtil {

    /**
     * 将字符串时间 转换为 时间类型
     *
     * @param s
     * @param format
     * @return
     */
    public static Date String2Date(String s, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls over instead of failing.
            return sdf.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 默认获取时间格式 yyyy-MM-dd HH:mm:ss
     *
     * @return
     */
    public static String getNow(String format) {
        String fmat = "yyyy-MM-dd HH:mm:ss";
        if (format != null) {
            fmat = format;
        }
        SimpleDateFormat dateFm = new SimpleDateFormat(fmat);
        return dateFm.format(new Date());
    }

    public static void main(String[] args) {
        String str = getNow("yyyyMMddHHmmss");
        System.out.println(str);
        System.out.println(System.currentTimeMillis());
        // The pattern stops at seconds, so the parsed value drops the milliseconds and is not
        // above the printed millis.
        System.out.println(String2Date(str, "yyyyMMddHHmmss").getTime());
    }

}
