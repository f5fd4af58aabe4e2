/*
 * Holds the cloud base address and joins request paths onto it.
 */
package com.aldatra.flashmp.core.define;

/**
 * 常量定义
 */
public class Constants {

    /**
     * 云端接口
     */
    public static class Restful {
        /**
         * 云端地址（设置项）
         */
        public static String cloudUrl = "https://cloud.example/";

        /**
         * Plain concatenation with no separator added; the public cloudUrl is read on each call,
         * so resetting it applies at once.
         */
        public static String getCloudUrl(String path) {
            return cloudUrl + path;
        }
    }
}
