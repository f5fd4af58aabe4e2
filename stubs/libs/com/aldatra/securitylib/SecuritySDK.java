/*
 * Stand-in for the maker's hidden key store (its keys are never decoded here): getValue returns
 * the value that the setting VALUES holds for a key ("KEY_HTTP_RSA_MODULE", "KEY_CLOUD_ROOT_KEY",
 * "KEY_LOCAL_CACHE_ROOT_KEY"), or null. Tests and StartApp put keys of their own in it.
 */
package com.aldatra.securitylib;

import java.util.HashMap;
import java.util.Map;

public class SecuritySDK {
    public static final Map<String, String> VALUES = new HashMap<>();

    public static String getValue(String key) {
        return VALUES.get(key);
    }
}
