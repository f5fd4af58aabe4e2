/*
 * Asks a CMBApi, created for the given app id, whether the bank app is installed, hands a log line
 * to LogManager's addFirst and returns a Chinese installed or not-installed label.
 */
package com.aldatra.jyhebthridpay.pbPay;

import android.app.Activity;

import cmbapi.CMBApi;
import cmbapi.CMBApiFactory;

public class CmbUtil {

    /**
     * Reassigned on every call, so it holds the instance from the latest check.
     */
    static CMBApi cmbApi;

    /**
     * 检查本机招行APP是否已安装
     */
    public static String CheckCmbAPP(Activity context,String APPID) {

        cmbApi = CMBApiFactory.createCMBAPI(context, APPID);
        boolean isInstalle = cmbApi.isCMBAppInstalled();
        String result = isInstalle?"已经安装":"未安装";
        StringBuffer buffer = new StringBuffer();
        String logResult = isInstalle?"招行App已经安装":"还没有安装招行App";
        buffer.append("isCMBAppInstalled:").append(logResult).append("\n");
        LogManager.getInstance().addFirst(buffer.toString());
        return result;
    }

}
