/*
 * Lists the user's bound cards for either unbinding or loss reporting, the mode being chosen by
 * the operateCode extra. onCreate binds the views, then initData sets the mode texts, creates the
 * requester and starts loadCards, and setListeners wires the bind button. loadCards sends a
 * CardBind query with optype 3, built from the stored user phone and id. The callback then fills
 * the list through CardListAdapter, shows an empty-state text, or toasts the server's description.
 */
package com.bm.nfccitycard.activity1.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.adapter.CardListAdapter;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.MyCardBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.Card;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.UserInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * 解绑／挂失
 *
 */
public class MyCardActivity extends BaseActivity {

    //----------------------空间----------------------
    private TextView titleText = null;
    private ListView cardListView = null;
    private List<Card> cards = null;
    private CardListAdapter adapter = null;
    private Button bindButton = null;
    //----------------------变量----------------------
    private ServerRequester cardService = null;
    private LinearLayout listLayout = null;
    private TextView hintText = null;
    private TextView emptyText = null;
    /**
     * 0 selects bind/unbind mode. Any other value, including the -1 used when the extra is absent,
     * selects loss reporting. The value is also passed to CardListAdapter.
     */
    private int operateCode = 0;

    public void findViews() {
        titleText = (TextView)findViewById(R.id.tv_titlebar_title);
        cardListView = (ListView)findViewById(R.id.lv_my_card_list);
        bindButton = (Button)findViewById(R.id.btn_card_bang);
        listLayout = (LinearLayout)findViewById(R.id.ll_my_card_list);
        hintText = (TextView)findViewById(R.id.tv_my_card_hint);
        emptyText = (TextView)findViewById(R.id.tv_my_card_null);

    }
    //卡列表接口
    private void loadCards()
    {
        // The dialog is dismissed at the start of both the failure and the success callback.
        loadingDialog.show();
        HashMap<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("txncode", "CardBind");
        requestMap.put("optype", "3");
        requestMap.put("voucherno", UserInfoUtil.init(context).getUserPhone());
        requestMap.put("customerno", UserInfoUtil.init(context).getUserId());
        try {
            cardService.sendRequest(requestMap, true, new com.bm.corelibs.net.RequestHelper.ResponseCallback<BaseData>() {
                @Override
                public void onFailure(VolleyError e){
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                    // A network failure closes the screen rather than leaving an empty list
                    // behind.
                    finish();
                }
                @Override
                public void onSuccess(BaseData data){
                    loadingDialog.dismiss();
                    System.out.println("===我的卡片列表======="+data.txninfo);
                    MyCardBean myCardBean = GsonParseUtil.getInstance().parseToBean(data.txninfo, MyCardBean.class);
                    // "000000" is the only success code. Any other code shows responsedesc and
                    // leaves the list and the empty text as they were.
                    if (myCardBean.responsecode.equals("000000")){
                        cards = myCardBean.cardlist;
                        // The list from the response replaces the empty list created in initData,
                        // and a fresh adapter is built on each successful load.
                        if(cards.size()>0)
                        {
                            adapter = new CardListAdapter(context, cards, operateCode);
                            cardListView.setAdapter(adapter);
                            listLayout.setVisibility(View.VISIBLE);
                            emptyText.setVisibility(View.GONE);
                        }
                        else
                        {
                            listLayout.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText("暂无绑定卡片，请先绑定");
                        }
                    }else {
                        showToast(myCardBean.responsedesc);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    public void initData() {
        operateCode = getIntent().getIntExtra("operateCode", -1);

        // Views must already be bound, since both branches write to the title, the hint and the
        // bind button.
        if (operateCode == 0) {
            titleText.setText("绑定解绑");
            bindButton.setVisibility(View.VISIBLE);
            hintText.setText("请选择待解绑的卡片");
        } else {
            titleText.setText("卡片挂失");
            bindButton.setVisibility(View.GONE);
            hintText.setText("请选择待挂失的卡片");
        }
        // The requester has to exist before loadCards uses it, so it is created just ahead of that
        // call.
        cardService = new ServerRequester(context);
        cards = new ArrayList<Card>();
        loadCards();
    }

    public void setListeners() {
        bindButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the bind screen does not finish this one. The list is not reloaded on
                // return, because loadCards runs only from initData.
                startActivity(new Intent(context, CardBangActivity.class));
            }
        });
    }

    //-------------------预设界面------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_my_card);

        findViews();
        initData();
        setListeners();
    }

}
