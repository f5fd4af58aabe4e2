/*
 * Request bean holding an array of APDU strings beside the inherited callId.
 */
package com.aldatra.flashmp.core.bean;

import java.util.Arrays;

/**
 * Method请求-MethodExecNFCApduBean的业务对象
 */
public class MethodExecNFCApduBean extends BaseMethodBean {
    private String[] apdu;

    /**
     * Unlike the string beans, the array is stored and returned as given, so it may be null.
     */
    public String[] getApdu() {
        return apdu;
    }

    public void setApdu(String[] apdu) {
        this.apdu = apdu;
    }

    @Override
    public String toString() {
        return "MethodExecNFCApduBean{" +
                "apdu=" + Arrays.toString(apdu) +
                '}';
    }
}
