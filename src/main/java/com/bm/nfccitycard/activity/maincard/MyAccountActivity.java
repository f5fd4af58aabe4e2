/*
 * Shows the signed-in user's account number, balance and account state. On creation it sends a
 * balance query with the stored customer number and fills the three text views only when the reply
 * code is "000000"; any other code shows the reply's description as a toast. The account number
 * comes from the stored user info, not from the reply.
 */
package com.bm.nfccitycard.activity.maincard;

import android.os.Bundle;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.NetRequest;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.GeneralBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;

import java.util.HashMap;

import org.json.JSONException;

public class MyAccountActivity extends BaseActivity {
    private NavigationBar navigationBar;
    private ServerRequester requestClient;
    private TextView accountNumText, balanceText, stateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);

        findViews();
        initData();
        initListeners();
    }

    @Override
    public void findViews() {
        navigationBar = (NavigationBar) findViewById(R.id.navi);
        accountNumText = (TextView) findViewById(R.id.tv_account_num);
        balanceText = (TextView) findViewById(R.id.tv_account_balance);
        stateText = (TextView) findViewById(R.id.tv_account_state);
    }

    @Override
    public void initData() {

        navigationBar.setTitle("我的账户");

        requestClient = new ServerRequester(context);

        // Both callback outcomes close this dialog.
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txncode", "AccBalanceQuery");
        // Stored user info must already hold the customer number, which selects the account to
        // query.
        params.put("customerno", PersonalHelper.getInstance(context).getUserInfoBean().customerno);
        try {
            requestClient.request(params, true, new NetRequest.ResponseCallback<BaseData>() {

                @Override
                public void onFailure(VolleyError error) {
                    // A failed request only closes the dialog, leaving the text views as laid out.
                    loadingDialog.dismiss();
                }

                @Override
                public void onResponse(BaseData data) {
                    loadingDialog.dismiss();

                    GeneralBean generalBean = GsonParseUtil.getInstance().parseToBean(data.txninfo, GeneralBean.class);
                    if (generalBean.responsecode.equals("000000")) {
                        accountNumText.setText("账户编号:" + PersonalHelper.getInstance(context).getUserInfoBean().accountno);
                        // The reply balance is divided by 100 and shown as a double: "1250"
                        // becomes "12.5元" and "1200" becomes "12.0元".
                        balanceText.setText((Double.parseDouble(generalBean.accbalance) / 100 + "元"));
                        stateText.setText(generalBean.accstatedesc);
                    } else {
                        showToast(generalBean.responsedesc);
                    }
                }

            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initListeners() {

    }

}
