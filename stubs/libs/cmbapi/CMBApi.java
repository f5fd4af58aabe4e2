/*
 * Stand-in for the CMB pay SDK's API (a payment service, not rebuilt). The CMB app counts as
 * installed when something on the device opens cmbmobilebank: links. sendReq plays the CMB app
 * or H5 page: it answers the calling activity with the CMBResponse answer (unpaid unless a test
 * sets it) as a cmbapi://pay result, which handleIntent hands to the event handler.
 */
package cmbapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import standin.OtherApp;

public class CMBApi {

    private final Activity activity;

    CMBApi(Activity activity) {
        this.activity = activity;
    }

    public boolean isCMBAppInstalled() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("cmbmobilebank://"))
                .resolveActivity(activity.getPackageManager()) != null;
    }

    public void handleIntent(Intent intent, CMBEventHandler handler) {
        Uri data = intent.getData();
        if (data != null && "cmbapi".equals(data.getScheme())) {
            CMBResponse response = new CMBResponse();
            response.respCode = Integer.parseInt(data.getQueryParameter("respcode"));
            response.respMsg = data.getQueryParameter("respmsg");
            handler.onResp(response);
        }
    }

    public void sendReq(CMBRequest request) {
        if (TextUtils.isEmpty(request.requestData)) {
            throw new IllegalArgumentException("requestData is empty");
        }
        CMBResponse answer = new CMBResponse();
        Uri result = Uri.parse("cmbapi://pay").buildUpon()
                .appendQueryParameter("respcode", String.valueOf(answer.respCode))
                .appendQueryParameter("respmsg", answer.respMsg).build();
        OtherApp.answer(activity, 12, Activity.RESULT_OK, new Intent().setData(result));
    }

    public String getApiVersion() {
        return "stand-in";
    }
}
