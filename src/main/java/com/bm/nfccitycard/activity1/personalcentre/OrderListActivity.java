/*
 * Shows the signed-in user's orders as a paged pull-to-refresh list, and lets a paid card-order
 * top-up be cancelled for a refund. onCreate binds the views, then initData creates the requester
 * and the shared orderList and fetches page 0. loadOrders sends an OrderQuery request and appends
 * each successful page to orderList, which the inner adapter renders directly. A header pull, a
 * result code of 100 from the detail screen and a successful refund all reset pageIndex to 0,
 * clear the list and reload; a footer pull advances pageIndex and appends. Tapping a row opens the
 * detail screen with the tapped Order.
 */
package com.bm.nfccitycard.activity1.personalcentre;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.entity.Order;
import com.bm.nfccitycard.entity.OrderBean;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ShowMessageUtil;
import com.bm.nfccitycard.util.ToolsUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.ConfirmDialog;
import com.ldd.pullview.AbPullToRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as its own header and footer listener; findViews registers it on the pull view.
 */
public class OrderListActivity extends BaseActivity implements AbPullToRefreshView.OnHeaderRefreshListener, AbPullToRefreshView.OnFooterLoadListener {

    private TextView titleView = null;
    private ServerRequester requestService = null;
    private AbPullToRefreshView pullRefreshView = null;
    /**
     * Zero-based page number, sent as pageseq. Every full reload sets it back to 0 and each footer
     * load adds one.
     */
    int pageIndex = 0;
    int pageSize = 10;

    /**
     * Set just before a pull-triggered request so that the success callback knows which pull
     * indicator to finish. The flags are only cleared in the branch for loads after the first.
     */
    private boolean isHeaderRefreshing = false;
    private boolean isFooterRefreshing = false;
    /**
     * True until the first successful response with a non-null list, which creates the adapter and
     * the row click listener. Later responses only notify the adapter.
     */
    private boolean isFirstLoad = true;
    /**
     * Shared by the adapter, the row click handler and the refund flow. It is created in initData,
     * so it must exist before any load or refresh runs.
     */
    private List<Order> orderList = null;
    private ListView listView = null;
    private OrderAdapter adapter = null;
    private TextView emptyView = null;

    /**
     * Requests one page for the user, who is identified by phone as voucherno and by id as
     * customerno. Returned orders are appended, so a caller that wants a fresh list must clear
     * orderList first.
     */
    private void loadOrders(int pageSeq, int pageRecNum) {
        loadingDialog.show();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("txncode", "OrderQuery");
        map.put("pageseq", pageSeq + "");
        map.put("pagerecnum", pageRecNum + "");
        map.put("voucherno", UserInfoUtil.init(context).getUserPhone());
        map.put("customerno", UserInfoUtil.init(context).getUserId());
        try {
            requestService.request(map, true, new com.bm.corelibs.net.RequestHelper.ResponseCallback<BaseData>() {
                @Override
                public void onFailure(VolleyError volleyError) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                    // A failed list request closes the screen rather than leaving it half loaded.
                    finish();
                }

                @Override
                public void onSuccess(BaseData data) {
                    loadingDialog.dismiss();
                    System.out.println("===订单列表=======" + data.txninfo);
                    OrderBean orderBean = GsonParseUtil.getInstance().parseToBean(data.txninfo, OrderBean.class);
                    // "000000" is the success code; any other code shows the server's responsedesc
                    // instead.
                    if (orderBean.responsecode.equals("000000")) {
                        if (orderBean.ordlist != null) {
                            if (orderBean.ordlist.size() > 0) {
                                pullRefreshView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                                orderList.addAll(orderBean.ordlist);
                            } else {
                                // The empty placeholder replaces the list only when page 0 comes
                                // back empty. An empty later page keeps the rows already shown.
                                if (pageSeq == 0) {
                                    pullRefreshView.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                            // With pageRecNum 10, a page of 7 turns load-more off, while a full
                            // page of 10 keeps it on. The next pull may then return 0 rows, which
                            // turns it off.
                            if (orderBean.ordlist.size() < pageRecNum) {
                                pullRefreshView.setLoadMoreEnable(false);
                            } else {
                                pullRefreshView.setLoadMoreEnable(true);
                            }
                            // The adapter is attached only once. Because it reads orderList live,
                            // the rows appended above show up when it is first set.
                            if (isFirstLoad) {
                                adapter = new OrderAdapter();
                                listView.setAdapter(adapter);
                                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Intent intent = new Intent();
                                        intent.setClass(OrderListActivity.this, OrderListDetailActivity.class);
                                        Bundle bundle = new Bundle();
                                        // The tapped position indexes orderList directly, since
                                        // the adapter renders that list in the same order.
                                        bundle.putSerializable("order", orderList.get(position));
                                        intent.putExtras(bundle);
                                        // Request code 0; onActivityResult reacts to the result
                                        // code only.
                                        startActivityForResult(intent, 0);
                                    }
                                });
                                isFirstLoad = false;
                            } else {
                                adapter.notifyDataSetChanged();
                                if (isHeaderRefreshing) {
                                    pullRefreshView.onHeaderRefreshFinish();
                                    isHeaderRefreshing = false;
                                }
                                if (isFooterRefreshing) {
                                    pullRefreshView.onFooterLoadFinish();
                                    isFooterRefreshing = false;
                                }
                            }
                        } else {
                            showToast("订单为空！");
                        }
                    } else {
                        showToast(orderBean.responsedesc);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onHeaderRefresh(AbPullToRefreshView view) {
        // Marks the pull so the success callback finishes the header; the list is emptied before
        // page 0 is fetched again.
        isHeaderRefreshing = true;
        pageIndex = 0;
        orderList.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        // The pull indicator is released at once, and the loading dialog shows progress while the
        // request runs.
        pullRefreshView.onHeaderRefreshFinish();
        loadOrders(pageIndex, pageSize);
    }

    @Override
    public void onFooterLoad(AbPullToRefreshView view) {
        isFooterRefreshing = true;
        // Advances to the next page, whose orders loadOrders appends after the existing ones.
        pageIndex++;
        pullRefreshView.onFooterLoadFinish();
        loadOrders(pageIndex, pageSize);
    }

    /**
     * Must run before initData, because the load callbacks use pullRefreshView, emptyView and
     * listView.
     */
    public void findViews() {
        titleView = (TextView) findViewById(R.id.tv_titlebar_title);
        titleView.setText("我的订单");

        pullRefreshView = (AbPullToRefreshView) findViewById(R.id.pull_order_list);
        pullRefreshView.setPullRefreshEnable(true);
        pullRefreshView.setLoadMoreEnable(true);
        pullRefreshView.setOnHeaderRefreshListener(this);
        pullRefreshView.setOnFooterLoadListener(this);
        // Both the header and footer indicators use the same circular progress drawable.
        pullRefreshView.getHeaderView().setHeaderProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));
        pullRefreshView.getFooterView().setFooterProgressBarDrawable(this.getResources().getDrawable(R.drawable.progress_circular));

        listView = (ListView) findViewById(R.id.lv_order_list);
        emptyView = (TextView) findViewById(R.id.tv_order_list_null);
    }

    public void initData() {
        // The requester and list are created before the first load, which depends on both.
        requestService = new ServerRequester(context);
        orderList = new ArrayList<Order>();
        loadOrders(pageIndex, pageSize);
    }

    /**
     * Nothing to register here; findViews sets the pull listeners and the first load sets the row
     * click listener.
     */
    public void initListeners() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_order_list);
        findViews();
        initData();
        initListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("======", "requestCode:" + requestCode + "\nresultCode:" + resultCode);
        // Only result code 100 from the detail screen triggers a full reload, the same steps as a
        // header pull. Other codes leave the list as it is.
        switch (resultCode) {
            case 100:
                isHeaderRefreshing = true;
                pageIndex = 0;
                orderList.clear();
                if (adapter != null) adapter.notifyDataSetChanged();
                pullRefreshView.onHeaderRefreshFinish();
                loadOrders(pageIndex, pageSize);
                break;
            default:
        }
    }

    /**
     * Reads orderList on every call, so counts and rows always match the list's current contents
     * after a notify.
     */
    public class OrderAdapter extends BaseAdapter {
        /**
         * Holds one row's views and serves as the click listener for its button. The position is
         * refreshed on each getView, so a recycled row acts on the order it currently shows.
         */
        public class OrderItemHolder implements View.OnClickListener {
            public TextView orderNoView;
            public TextView orderTypeView;
            public TextView dateView;
            public TextView stateView;
            public TextView moneyView;
            public ImageView arrowView;
            public TextView cardNoView;
            public Button payButton;
            int position;

            private ConfirmDialog confirmDialog;

            public void setPosition(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_item_order_pay:
                        // Only type "22" orders react to the button, matching getView, which shows
                        // it only for paid orders of that type.
                        if ("22".equals(orderList.get(position).ordtype)) {
                            // Asks for confirmation first. The confirm listener starts the refund
                            // and then closes the dialog.
                            confirmDialog = ShowMessageUtil.showDialoglistener("确定", context, "取消订单", "资金将退回到城市通个人账户", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The position is read when confirm is pressed, so it refers
                                    // to the order the row showed at that moment.
                                    refundOrder(orderList.get(position).ordid, orderList.get(position).txnamt);
                                    if (confirmDialog.isShowing()) {
                                        confirmDialog.dismiss();
                                    }
                                }
                            });
                        }
                        break;
                }
            }

            /**
             * Requests a full refund: the order amount is sent both as txmamt and as refundamt.
             */
            private void refundOrder(String ordid, String txnamt) {
                loadingDialog.show();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("txncode", "OrderRefundReq");
                map.put("ordid", ordid);
                map.put("txmamt", txnamt);
                map.put("refundamt", txnamt);
                map.put("voucherno", UserInfoUtil.init(context).getUserPhone());
                map.put("customerno", UserInfoUtil.init(context).getUserId());
                try {
                    requestService.request(map, true, new com.bm.corelibs.net.RequestHelper.ResponseCallback<BaseData>() {
                        @Override
                        public void onFailure(VolleyError volleyError) {
                            // Unlike a failed list load, a failed refund keeps the screen open.
                            loadingDialog.dismiss();
                            showToast("服务器连接超时，请稍后再试");
                        }

                        @Override
                        public void onSuccess(BaseData data) {
                            loadingDialog.dismiss();
                            System.out.println("===账户充值=======" + data.txninfo);
                            BaseEntity result = GsonParseUtil.getInstance().parseToBean(data.txninfo, BaseEntity.class);
                            if (result.responsecode.equals("000000")) {
                                showToast("退款成功");
                                // reloads the list from page 0, the refunded order with its new state
                                pageIndex = 0;
                                orderList.clear();
                                notifyDataSetChanged();
                                loadOrders(pageIndex, pageSize);
                            } else {
                                showToast(result.responsedesc);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Looks up each row view once per inflated row and makes the holder listen to its own
         * button.
         */
        private OrderItemHolder createHolder(View convertView) {
            OrderItemHolder holder = new OrderItemHolder();
            holder.orderNoView = (TextView) convertView.findViewById(R.id.tv_item_order_orderNo);
            holder.orderTypeView = (TextView) convertView.findViewById(R.id.tv_item_order_orderType);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_item_order_date);
            holder.stateView = (TextView) convertView.findViewById(R.id.tv_item_order_state);
            holder.moneyView = (TextView) convertView.findViewById(R.id.tv_item_order_money);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
            holder.cardNoView = (TextView) convertView.findViewById(R.id.tv_item_order_cardno);
            holder.payButton = (Button) convertView.findViewById(R.id.btn_item_order_pay);
            holder.payButton.setOnClickListener(holder);
            return holder;
        }

        @Override
        public int getCount() {
            return orderList.size();
        }

        @Override
        public Object getItem(int position) {
            return orderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; orders have no numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderItemHolder holder = null;
            // Inflates and tags a new row only when no recycled view is offered; otherwise it
            // reuses the holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_order, null);
                holder = createHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (OrderItemHolder) convertView.getTag();
            }
            Order order = orderList.get(position);
            if (!TextUtils.isEmpty(order.ordid)) {
                holder.orderNoView.setText("订单号：" + order.ordid);
            }
            if (!TextUtils.isEmpty(order.cardno)) {
                holder.cardNoView.setText("卡内号：" + order.cardno);
                holder.cardNoView.setVisibility(View.VISIBLE);
            } else {
                // The text is set but the view is hidden, so rows without a card number show no
                // card line.
                holder.cardNoView.setText("卡面号:暂无数据");
                holder.cardNoView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(order.txndate)) {
                // Date and time strings are joined before conversion, for example "20240101" +
                // "120000".
                holder.dateView.setText(ToolsUtil.ConvertStandardTime(order.txndate + order.txntime));
            }
            if (!TextUtils.isEmpty(order.ordtype)) {
                if ("11".equals(order.ordtype)) {
                    holder.orderTypeView.setText("充值类型：账户充值");
                } else if ("00".equals(order.ordtype)) {
                    holder.orderTypeView.setText("充值类型：卡片NFC充值");
                } else if ("22".equals(order.ordtype)) {
                    holder.orderTypeView.setText("充值类型：卡片订单充值");
                }
            }
            if (!TextUtils.isEmpty(order.ordstate)) {
                // Hidden first, because a recycled row may still show the button from a paid type
                // "22" order.
                holder.payButton.setVisibility(View.GONE);
                if ("0".equals(order.ordstate)) {
                    holder.stateView.setText("未支付");
                }
                if ("1".equals(order.ordstate)) {
                    holder.stateView.setText("已支付");
                    // only card-order top-ups can be cancelled (refunded to the account)
                    if ("22".equals(order.ordtype)) {
                        holder.payButton.setVisibility(View.VISIBLE);
                        holder.payButton.setText("取消订单");
                    }

                }
                // For states 2, 3, 4, 6 and 7 the second setText overwrites the first, so these
                // rows read "进行中" and show the arrow. State 5 reads "交易完成" and hides the arrow.
                if ("2".equals(order.ordstate)) {
                    holder.stateView.setText("已经密钥授权");
                    holder.stateView.setText("进行中");
                    holder.arrowView.setVisibility(View.VISIBLE);
                }

                if ("3".equals(order.ordstate)) {
                    holder.stateView.setText("卡操作失败");
                    holder.stateView.setText("进行中");
                    holder.arrowView.setVisibility(View.VISIBLE);
                    if ("00".equals(order.ordtype)) {
                    }
                }

                if ("4".equals(order.ordstate)) {
                    holder.stateView.setText("卡操作结果未知");
                    holder.stateView.setText("进行中");
                    holder.arrowView.setVisibility(View.VISIBLE);
                }
                if ("5".equals(order.ordstate)) {
                    holder.stateView.setText("交易已确认");
                    holder.stateView.setText("交易完成");
                    holder.arrowView.setVisibility(View.INVISIBLE);
                }

                if ("6".equals(order.ordstate)) {
                    holder.stateView.setText("密钥授权中");
                    holder.stateView.setText("进行中");
                    holder.arrowView.setVisibility(View.VISIBLE);
                    if ("00".equals(order.ordtype)) {
                    }
                }

                if ("7".equals(order.ordstate)) {
                    holder.stateView.setText("交易确认中");
                    holder.stateView.setText("进行中");
                    holder.arrowView.setVisibility(View.VISIBLE);
                }

                // Refund states 8, 9 and A, and review state E, set one label each and hide the
                // arrow.
                if ("8".equals(order.ordstate)) {
                    holder.stateView.setText("退款申请");
                    holder.arrowView.setVisibility(View.INVISIBLE);
                }

                if ("9".equals(order.ordstate)) {
                    holder.stateView.setText("退款完成");
                    holder.arrowView.setVisibility(View.INVISIBLE);
                }

                if ("A".equals(order.ordstate)) {
                    holder.stateView.setText("退款失败");
                    holder.arrowView.setVisibility(View.INVISIBLE);
                }

                if ("E".equals(order.ordstate)) {
                    holder.stateView.setText("充值待定转人工审核");
                    holder.arrowView.setVisibility(View.INVISIBLE);
                }

            }
            // txnamt is parsed as a number and handed to convertPennyToYuan, then shown with a
            // leading plus and a 元 suffix. A non-numeric value would make parseDouble throw.
            if (!TextUtils.isEmpty(order.txnamt)) {
                holder.moneyView.setText("+" + ToolsUtil.convertPennyToYuan(Double.parseDouble(order.txnamt)) + "元");
            }
            // Stored last, so the button handler uses this row's current index into orderList.
            holder.setPosition(position);
            return convertView;
        }
    }

}
