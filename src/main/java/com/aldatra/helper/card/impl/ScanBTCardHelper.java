/*
 * Works through the one BleBusiness given to the constructor: connect by MAC address, send a hex
 * command as bytes, return the answer as hex, disconnect. A null BleBusiness makes connect and
 * execOrder throw, while disconnect does nothing.
 */
package com.aldatra.helper.card.impl;

import com.aldatra.helper.card.CardHelper;
import com.aldatra.helper.card.bean.ExecOrderInput;
import com.aldatra.helper.card.bean.Input;
import com.aldatra.helper.card.bean.impl.SBTConnectInput;
import com.aldatra.helper.card.callback.ConnectDeviceCallback;
import com.aldatra.helper.card.exceptions.CardHelperException;
import com.aldatra.helper.card.macro.ExceptionDefine;
import com.bsit.bsitblesdk.BleBusiness;
import com.bsit.bsitblesdk.utils.ByteUtil;

/**
 * Reaches the card on a Bluetooth card reader, whose MAC address the reader's QR code gives.
 */
public class ScanBTCardHelper implements CardHelper {
    BleBusiness bleBusiness;

    public ScanBTCardHelper(BleBusiness bleBusiness) {
        this.bleBusiness = bleBusiness;
    }

    @Override
    public void connectDevice(Input input, ConnectDeviceCallback callback) throws CardHelperException {

    }

    @Override
    public boolean connectDevice(Input input) throws CardHelperException {
        // A wrong Input type fails with the same INPUT_PARAMS_NULL message as a missing
        // BleBusiness.
        if (!(input instanceof SBTConnectInput) || bleBusiness == null) {
            throw new CardHelperException(ExceptionDefine.INPUT_PARAMS_NULL);
        }
        return bleBusiness.connect(((SBTConnectInput) input).getDeviceMacAddress());
    }

    @Override
    public String execOrder(Input input) throws CardHelperException {
        if (!(input instanceof ExecOrderInput) || bleBusiness == null) {
            throw new CardHelperException(ExceptionDefine.INPUT_PARAMS_NULL);
        }
        byte[] answer = bleBusiness.transmit(ByteUtil.hexStr(((ExecOrderInput) input).getOrder()));
        // A null answer is read as no connected device and becomes an exception rather than a null
        // return.
        if (answer == null) {
            throw new CardHelperException("设备未连接");
        }
        // Status word included, in upper case, so callers compare it as text, e.g. CardUtil
        // checking the trailing 9000.
        return ByteUtil.byte2HexStr(answer).toUpperCase();
    }

    @Override
    public boolean disConnectDevice() throws CardHelperException {
        if (bleBusiness != null) {
            bleBusiness.disconnect();
        }
        // Returns true in every case, even when no BleBusiness was given.
        return true;
    }
}
