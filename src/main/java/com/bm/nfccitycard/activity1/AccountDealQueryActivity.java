/*
 * Shows the signed-in customer's account transaction list, fetched once when the screen is
 * created. initData creates the ServerRequester and calls queryDeals, which sends an
 * AccTransDetailQuery request with the user id as customerno. The callback then fills the ListView
 * through AccountDealAdapter, or shows the empty-state text instead.
 */
package com.bm.nfccitycard.activity1;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.AccountDealAdapter;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.AccountDealBean;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.entity.CardDeal;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UserInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AccountDealQueryActivity extends BaseActivity {
    private ListView listView = null;
    /**
     * Replaced by the server's transdetaillist on success; the empty list created in initData is
     * only the starting value.
     */
    private List<CardDeal> dealList = null;
    private AccountDealAdapter adapter = null;
    private ServerRequester queryRequester = null;
    /**
     * Shown in place of listView when a successful query returns no transactions.
     */
    private TextView emptyText = null;
    private TextView titleView;

    public void findViews() {
        titleView = (TextView) findViewById(R.id.tv_titlebar_title);
        titleView.setText("账户交易查询");
        listView = (ListView) findViewById(R.id.lv_account_deal_query_list);
        emptyText = (TextView) findViewById(R.id.tv_account_deal_query_null);
    }

    public void initData() {
        queryRequester = new ServerRequester(context);
        dealList = new ArrayList<CardDeal>();
        queryDeals();
    }

    public void initListeners() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_account_deal_query);
        // findViews must run before initData, because the query callback uses listView and
        // emptyText.
        findViews();
        initData();
        initListeners();
    }


    /**
     * A network failure shows a toast and closes the screen. A response with code 000000 shows the
     * list when it has at least one entry; otherwise it hides the list and shows the empty text.
     * Any other code only shows responsedesc and leaves both views as they were.
     */
    private void queryDeals() {
        loadingDialog.show();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("txncode", "AccTransDetailQuery");
        param.put("customerno", UserInfoUtil.init(context).getUserId());
        try {
            queryRequester.sendRequest(param, true, new RequestHelper.ResponseCallback<BaseData>() {

                @Override
                public void onFailure(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                    finish();
                }

                @Override
                public void onSuccess(BaseData result) {
                    loadingDialog.dismiss();
                    System.out.println("===交易查询列表=======" + result.txninfo);
                    AccountDealBean bean = GsonParseUtil.getInstance().parseToBean(result.txninfo, AccountDealBean.class);
                    if (bean.responsecode.equals("000000")) {
                        dealList = bean.transdetaillist;
                        if (dealList.size() > 0) {
                            // A new adapter is built from the returned list on each successful
                            // response.
                            adapter = new AccountDealAdapter(context, dealList);
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyText.setVisibility(View.GONE);

                        } else {
                            listView.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        showToast(bean.responsedesc);
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
