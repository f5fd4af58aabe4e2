/*
 * One process-wide, eagerly created list where each new entry goes to the head, so it runs from
 * newest to oldest.
 */
package com.aldatra.jyhebthridpay.pbPay;

import java.util.LinkedList;

/**
 * CMB call log: the newest entry first.
 */
public class LogManager {

    private static final LogManager INSTANCE = new LogManager();

    private final LinkedList<String> logs = new LinkedList<>();

    public static LogManager getInstance() {
        return INSTANCE;
    }

    public void addFirst(String log) {
        logs.addFirst(log);
    }
}
