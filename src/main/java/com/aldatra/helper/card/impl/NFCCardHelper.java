/*
 * Sends hex-encoded commands to a card over an IsoDep link handed in at construction and returns
 * the card's reply as uppercase hex. Both connectDevice variants do nothing with the link.
 * execOrder needs the Input to be an ExecOrderInput, and disConnectDevice closes the link.
 */
package com.aldatra.helper.card.impl;

import android.annotation.SuppressLint;
import android.nfc.tech.IsoDep;
import android.text.TextUtils;

import com.bsit.bsitblesdk.utils.ByteUtil;
import com.aldatra.helper.card.CardHelper;
import com.aldatra.helper.card.bean.ExecOrderInput;
import com.aldatra.helper.card.bean.Input;
import com.aldatra.helper.card.callback.ConnectDeviceCallback;
import com.aldatra.helper.card.exceptions.CardHelperException;
import com.aldatra.helper.card.macro.ExceptionDefine;

public class NFCCardHelper implements CardHelper {
    /**
     * Used by every execOrder call; when it is null, execOrder throws before anything is sent.
     */
    IsoDep isodep;

    public NFCCardHelper(IsoDep isoDep) {
        isodep = isoDep;
    }

    @Override
    public void connectDevice(Input input, ConnectDeviceCallback callback) throws CardHelperException {

    }

    @Override
    public boolean connectDevice(Input input) throws CardHelperException {
        return true;
    }

    @Override
    public String execOrder(Input input) throws CardHelperException {
        if (input == null) {
            throw new CardHelperException(ExceptionDefine.INPUT_PARAMS_NULL);
        }

        ExecOrderInput order_input;
        try {
            // A non-ExecOrderInput throws ClassCastException here, which the catch below turns
            // into a CardHelperException.
            order_input = (ExecOrderInput) input;

            if (null == isodep) {
                System.out.println("[execOrder:0]-------->[服务为空]");
                throw new CardHelperException(ExceptionDefine.INPUT_PARAMS_NULL);

            } else {
                String order = order_input.getOrder();
                if (TextUtils.isEmpty(order)) {
                    System.out.println("[execOrder:1]-------->[指令为空]");
                    throw new CardHelperException(ExceptionDefine.INPUT_PARAMS_NULL);
                }

                // The hex order text is turned into raw bytes and sent unchanged; the reply bytes
                // go back to hex and are upper-cased.
                byte[] myCommand = ByteUtil.hexStr(order);
                byte[] data = isodep.transceive(myCommand);
                return ByteUtil.byte2HexStr(data).toUpperCase();
            }

        } catch (Exception ex) {
            // Every failure ends here, including the INPUT_PARAMS_NULL exceptions thrown above, so
            // callers get a new CardHelperException built only from the caught exception's
            // message.
            System.out.println("[execOrder:2]-------->");
            ex.printStackTrace();
            throw new CardHelperException(ex.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean disConnectDevice() throws CardHelperException {
        try {
            // Close errors are only printed, so the method returns true either way.
            isodep.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }
}
