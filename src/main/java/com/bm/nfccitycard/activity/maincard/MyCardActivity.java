/*
 * Lists the cards bound to the signed-in user and starts the binding, unbinding and loss-report
 * screens. Every onStart clears the shared card list and sends a bind query with optype "3", so
 * the list is rebuilt after returning from any of those screens. The adapter holds the same list
 * instance as the activity and reports row taps back by position through GeneralInterface.
 * Unbinding asks for confirmation first, while a loss report goes to the identity upload screen or
 * the message-code screen depending on the user's certification flag.
 */
package com.bm.nfccitycard.activity.maincard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.NetRequest;
import com.bm.corelibs.util.ViewHolder;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.UploadIdCardActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.MyCardBean;
import com.bm.nfccitycard.entity.Card;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.util.GeneralInterface;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.NavigationBar;
import com.bm.nfccitycard.view.CustomDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * @类描述：我的卡片页面
 */
public class MyCardActivity extends BaseActivity implements OnClickListener, GeneralInterface {
    private NavigationBar navigationBar;
    private ListView cardListView;
    private Button addButton;
    private TextView userText;
    private CardListAdapter cardAdapter;
    private ServerRequester requestClient;

    /**
     * Shared by reference with CardListAdapter; each change must be followed by
     * notifyDataSetChanged for the rows to update.
     */
    private List<Card> cards = new ArrayList<Card>();

    /**
     * Sends the query with the customer number and phone from stored user info; both callback
     * outcomes close the loading dialog.
     */
    private void queryCards() {
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txncode", "CardBind");
        params.put("optype", "3");
        params.put("customerno", PersonalHelper.getInstance(context).getUserInfoBean().customerno);
        params.put("voucherno", PersonalHelper.getInstance(context).getUserPhone());
        try {
            requestClient.request(params, true, createQueryCallback());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the reply's cards when the code is "000000". Because onStart empties the list first,
     * this rebuilds it rather than duplicating rows. A null card list leaves the list empty.
     */
    private NetRequest.ResponseCallback<BaseData> createQueryCallback() {
        return new NetRequest.ResponseCallback<BaseData>() {

            @Override
            public void onFailure(VolleyError error) {
                loadingDialog.dismiss();
            }

            @Override
            public void onResponse(BaseData data) {
                loadingDialog.dismiss();
                MyCardBean myCardBean = GsonParseUtil.getInstance().parseToBean(data.txninfo, MyCardBean.class);
                if (myCardBean.responsecode.equals("000000")) {
                    if (myCardBean.cardlist != null) {
                        cards.addAll(myCardBean.cardlist);
                        cardAdapter.notifyDataSetChanged();
                    }

                } else {
                    showToast(myCardBean.responsedesc);
                }
            }
        };
    }

    /**
     * pos is the row index taken from the loss button's tag. An ifcert of 0 sends the user to the
     * identity upload screen; any other value goes straight to the message-code screen with from
     * set to 1. Both screens receive the card face number, card number and type description.
     */
    @Override
    public void ReportForLossCard(int pos) {
        // 是否已经认证

        if (PersonalHelper.getInstance(context).getUserInfoBean().ifcert == 0) {
            Intent mIntent = new Intent(context, UploadIdCardActivity.class);
            mIntent.putExtra("cardfaceno", cards.get(pos).cardfaceno);
            mIntent.putExtra("cardno", cards.get(pos).cardno);
            mIntent.putExtra("cardtype", cards.get(pos).cardtypedesc);
            startActivity(mIntent);

        } else {
            Intent mrIntent = new Intent(context, UnBindingMsgCodeActivity.class);
            mrIntent.putExtra("from", 1);
            mrIntent.putExtra("cardfaceno", cards.get(pos).cardfaceno);
            mrIntent.putExtra("cardno", cards.get(pos).cardno);
            mrIntent.putExtra("cardtype", cards.get(pos).cardtypedesc);
            startActivity(mrIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mynfccard);

        findViews();
        initData();
        initListeners();
    }

    @Override
    public void findViews() {
        navigationBar = (NavigationBar) findViewById(R.id.navbar);
        cardListView = (ListView) findViewById(R.id.lv_nfccard_detail);
        addButton = (Button) findViewById(R.id.btn_nfccard_add);
        userText = (TextView) findViewById(R.id.tv_nfccard_user);
    }

    @Override
    public void initData() {
        requestClient = new ServerRequester(context);
        // The adapter gets the same list object as cards, so appended cards show after
        // notifyDataSetChanged.
        cardAdapter = new CardListAdapter(context, cards);
        cardListView.setAdapter(cardAdapter);
        // Unbind and loss taps on rows come back to generalClick and ReportForLossCard.
        cardAdapter.setClickListener(this);

        userText.setText("用户:" + PersonalHelper.getInstance(context).getUserPhone());
        navigationBar.setTitle("我的卡片");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No result is read here; the list is refreshed by onStart when this screen shows again.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        // Runs after onCreate, so the adapter already exists, and runs again each time the screen
        // returns to view.
        cards.clear();
        cardAdapter.notifyDataSetChanged();
        queryCards();
        super.onStart();
    }

    @Override
    public void initListeners() {
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_nfccard_add:
                // The result of request code 1 is not handled; the refresh comes from onStart.
                startActivityForResult(new Intent(this, CardBindingActivity.class), 1);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation before unbinding the card at position; the cancel button has no
     * listener of its own.
     */
    @Override
    public void generalClick(final int position) {

        CustomDialog.AlertDialogBuilder b = new CustomDialog.AlertDialogBuilder(this);

        b.setTitle(R.string.prompt);
        b.setMessage("确定要解绑吗?");
        b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(context, UnBindingMsgCodeActivity.class);
                // Unbinding passes only the card number and face number; unlike ReportForLossCard,
                // it sends no from or type extra.
                intent.putExtra("cardno", cards.get(position).cardno);
                intent.putExtra("cardfaceno", cards.get(position).cardfaceno);
                startActivity(intent);
            }
        });
        b.setNegativeButton(R.string.cancel, null);
        android.app.AlertDialog confirmDialog = b.create();
        confirmDialog.show();
    }

    /**
     * Binds each Card to a row and forwards the row's unbind and loss taps, by position, to
     * clickListener.
     */
    class CardListAdapter extends BaseAdapter {
        private List<Card> cards;
        private Context context;
        private GeneralInterface clickListener;

        /**
         * While no listener is set, row taps are ignored.
         */
        public void setClickListener(GeneralInterface clickListener) {
            this.clickListener = clickListener;
        }

        public CardListAdapter(Context context, List<Card> cards) {
            super();
            this.context = context;
            this.cards = cards;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int position) {
            return cards.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every visibility is reset below before the card's status is
            // applied.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_lv_mycard, null);
            }
            TextView cardNumText = ViewHolder.get(convertView, R.id.tv_mycard_cardnum);
            TextView lossText = ViewHolder.get(convertView, R.id.tv_mycard_loss);
            ImageView imageView = ViewHolder.get(convertView, R.id.iv_itemcard_brimage);
            // A photo is loaded only when the card has a non-empty photo URL.
            if (!TextUtils.isEmpty(cards.get(position).cardphoto)) {
                Picasso.with(MyCardActivity.this.context).load(cards.get(position).cardphoto).into(imageView);
            }
            TextView unwrapText = ViewHolder.get(convertView, R.id.tv_mycard_unwrap);
            TextView stateText = ViewHolder.get(convertView, R.id.tv_mycard_state);
            LinearLayout containLayout = ViewHolder.get(convertView, R.id.ll_mycard_containlayout);
            cardNumText.setText("卡面卡号:" + cards.get(position).cardfaceno);
            String cardType = cards.get(position).cardtype;
            int status = cards.get(position).cardstatus;

            // Only the first character of cardtype is checked. Types starting with "A" get
            // status-specific UI; any other type hides the unbind action. A recycled row starts
            // from the actions shown and no state text.
            lossText.setVisibility(View.VISIBLE);
            unwrapText.setVisibility(View.VISIBLE);
            containLayout.setVisibility(View.VISIBLE);
            stateText.setVisibility(View.GONE);
            // An empty or null type keeps all actions visible and no state text.
            if (!TextUtils.isEmpty(cardType)) {
                String typePrefix = cardType.substring(0, 1);
                if ("A".equals(typePrefix)) {
                    // Status 0 keeps both actions, 1 hides the loss action, and 10, 11 and 12 hide
                    // the action row and show state text. For example, a card of type "A2" with
                    // status 11 shows "已挂失" and no actions; any other status keeps the defaults.
                    if (status == 0) {

                    } else if (status == 1) {
                        lossText.setVisibility(View.GONE);
                    } else if (status == 10) {
                        stateText.setVisibility(View.VISIBLE);
                        containLayout.setVisibility(View.GONE);
                        stateText.setText("挂失审核中");
                    } else if (status == 11) {
                        stateText.setVisibility(View.VISIBLE);
                        containLayout.setVisibility(View.GONE);
                        stateText.setText("已挂失");
                    } else if (status == 12) {
                        stateText.setVisibility(View.VISIBLE);
                        containLayout.setVisibility(View.GONE);
                        stateText.setText("身份证信息审核中");
                    }
                } else {
                    // Types not starting with "A" keep the loss action.
                    unwrapText.setVisibility(View.GONE);
                }
            }
            // The tag carries the current position into the click listeners, which read it back
            // with Integer.parseInt(tag + ""), so a reused row reports the position it was last
            // bound to.
            unwrapText.setTag(position);
            lossText.setTag(position);

            // New listeners are set on each bind, and they take the position from the tag rather
            // than from the method parameter.
            unwrapText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.generalClick(Integer.parseInt(v.getTag() + ""));
                    }
                }
            });
            lossText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.ReportForLossCard(Integer.parseInt(v.getTag() + ""));
                    }
                }
            });
            return convertView;
        }
    }
}
