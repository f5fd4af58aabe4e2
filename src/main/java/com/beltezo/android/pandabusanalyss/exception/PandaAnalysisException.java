/*
 * Checked exception that carries only a message; HttpUtils throws it when a report cannot be
 * encoded or sent, or when the server refuses it.
 */
package com.beltezo.android.pandabusanalyss.exception;

/**
 * Thrown when an analytics report does not reach the server.
 */
public class PandaAnalysisException extends Exception {
    public PandaAnalysisException(String message) {
        super(message);
    }
}
