/*
 * Receives either the recognised result map or a short failure code string.
 */
package com.kernal.passportreader.sdk;

import java.util.Map;

public interface FetchOcrInfoCallback {
    void callbackSuccess(Map<String, Object> map);

    void callbackFailed(String error);
}
