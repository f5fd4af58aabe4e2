/*
 * Connect first, then send commands one at a time with execOrder, then disconnect. Inputs arrive
 * as the plain Input type, so each implementation checks which kind it was given.
 */
package com.aldatra.helper.card;

import com.aldatra.helper.card.bean.Input;
import com.aldatra.helper.card.callback.ConnectDeviceCallback;
import com.aldatra.helper.card.exceptions.CardHelperException;

/**
 * A way to reach a card: connect to the device that holds it, send it one command (hex) and get
 * its answer (hex, status word included), and disconnect.
 */
public interface CardHelper {
    void connectDevice(Input input, ConnectDeviceCallback callback) throws CardHelperException;

    boolean connectDevice(Input input) throws CardHelperException;

    String execOrder(Input input) throws CardHelperException;

    boolean disConnectDevice() throws CardHelperException;
}
