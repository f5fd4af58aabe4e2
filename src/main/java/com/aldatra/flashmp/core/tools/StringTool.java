/*
 * Random digit strings from one shared SecureRandom; time and hex conversions go straight to
 * DateUtil and ByteUtils.
 */
package com.aldatra.flashmp.core.tools;

import com.aldatra.weex.uitil.ByteUtils;

import java.security.SecureRandom;

import lanvavik.tools.util.DateUtil;

/**
 * 字符串工具：十六进制转换交给ByteUtils，当前时间交给DateUtil
 */
public class StringTool {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 指定长度的随机数字串
     */
    public static String randomStr(int length) {
        // Each character is one digit 0-9, so length 6 gives six digits that may start with 0;
        // zero or negative length gives an empty string.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    public static String getNowTimeStr(String pattern) {
        return DateUtil.getSystemDateTime(pattern);
    }

    public static String bytesToHexString(byte[] src) {
        return ByteUtils.bytesToHexString(src);
    }

    public static byte[] hexStringToBytes(String hexString) {
        return ByteUtils.hexStringToBytes(hexString);
    }
}
