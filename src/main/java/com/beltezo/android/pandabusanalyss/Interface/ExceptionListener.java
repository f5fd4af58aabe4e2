/*
 * One-method callback that receives the text of a failed analytics upload.
 */
package com.beltezo.android.pandabusanalyss.Interface;

/**
 * Receives the message of a failed analytics upload.
 */
public interface ExceptionListener {
    void catchException(String message);
}
