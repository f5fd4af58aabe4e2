/*
 * Hands a payment straight to the payment SDK. It reads the trandata, mersignmsg and mercert
 * extras, points the SDK's static server constants at its SERVER_URL, and sends a PayReq with a
 * fixed interface name and version. It then releases the API and finishes at once, without showing
 * any layout of its own.
 */
package com.bm.nfccitycard;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.icbc.icbcfactory.ICBCPAPIFactory;
import com.icbc.paysdk.ICBCAPI;
import com.icbc.paysdk.constants.Constants;
import com.icbc.paysdk.model.PayReq;

public class PreICBCPayActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tranData = getIntent().getStringExtra("trandata");
        String merSignMsg = getIntent().getStringExtra("mersignmsg");
        String merCert = getIntent().getStringExtra("mercert");
        // These are static SDK settings, so they are set before the API object is created and
        // used.
        Constants.PAY_LIST_IP = Constants.SERVER_URL;
        Constants.Start_B2C_IP = Constants.SERVER_URL;
        ICBCPAPIFactory factory = new ICBCPAPIFactory();
        factory.getVersion();
        ICBCAPI icbcApi = factory.createICBCAPI(this);
        PayReq req = new PayReq();

        req.setInterfaceName("ICBC_WAPB_B2C");
        req.setInterfaceVersion("1.0.0.6");
        req.setTranData(tranData);
        req.setMerSignMsg(merSignMsg);
        req.setMerCert(merCert);
        icbcApi.sendReq(this, req);
        factory.releaseICBCAPI(this);
        finish();
    }
}
