/*
 * Builds an ICBC payment request from the three intent extras set by ThirdPayBuilder and sends it
 * through the ICBC SDK. It then releases the API handle and closes at once.
 */
package com.aldatra.jyhebthridpay;

import android.app.Activity;
import android.os.Bundle;

import com.icbc.icbcfactory.ICBCPAPIFactory;
import com.icbc.paysdk.ICBCAPI;
import com.icbc.paysdk.constants.Constants;
import com.icbc.paysdk.model.PayReq;

/**
 * 工商支付
 */
public class PreICBCPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tranData = getIntent().getStringExtra("trandata");
        String merSignMsg = getIntent().getStringExtra("mersignmsg");
        String merCert = getIntent().getStringExtra("mercert");

        // These writes change static SDK constants, so they affect every later ICBC call in the
        // process.
        Constants.PAY_LIST_IP = Constants.SERVER_URL;
        Constants.Start_B2C_IP = Constants.SERVER_URL;
        ICBCPAPIFactory icbcmsgPayApiFactory = new ICBCPAPIFactory();
        icbcmsgPayApiFactory.getVersion();//此方法可用于输出版本号

        ICBCAPI icbcmsgAPI = icbcmsgPayApiFactory.createICBCAPI(this);

        PayReq payReq = new PayReq();
        // The interface name and version are fixed here. Only the order data, signature and
        // certificate change per call.
        payReq.setInterfaceName("ICBC_WAPB_B2C");
        payReq.setInterfaceVersion("1.0.0.6");
        payReq.setTranData(tranData); // 订单信息
        payReq.setMerSignMsg(merSignMsg);
        payReq.setMerCert(merCert);
        icbcmsgAPI.sendReq(this, payReq);

        /** 释放对象句柄资源 */
        icbcmsgPayApiFactory.releaseICBCAPI(this);
        // No result is received here, because the activity finishes right after sending the
        // request.
        finish();
    }
}
