/*
 * Runs the NFC recharge of a transit card for an order passed in by the launching intent. A tapped
 * ISO-DEP card is read for its number and balance. A confirm button then checks bank authorization
 * or asks for a transaction password, and the next tap starts a multi-step server exchange. In
 * each step the server returns APDU commands, the activity sends them to the card, and it posts
 * the card's replies back with the next step. When the server reports an abnormal recharge, the
 * activity switches to a card-manage exchange that must run on the same card. Either exchange ends
 * on the result screen.
 */
package com.bm.nfccitycard.activity1.card;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.card.reader.CardReader;
import com.android.card.reader.connection.CardConnection;
import com.android.card.reader.model.CardInfo;
import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity1.PayOrderActivity;
import com.bm.nfccitycard.activity1.personalcentre.OrderListActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.AuthQuery;
import com.bm.nfccitycard.entity.Order;
import com.bm.nfccitycard.entity.OrderBean;
import com.bm.nfccitycard.entity.Recharge;
import com.bm.nfccitycard.util.EncryptionUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ShowMessageUtil;
import com.bm.nfccitycard.util.ToolsUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.ConfirmDialog;
import com.bm.nfccitycard.view.CustomDialog;
import com.bm.nfccitycard.view.PasswordDialog;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.json.JSONException;

public class CardRechargeOrderActivity extends BaseActivity {

    private TextView titleText = null;//标题
    //数据显示
    private TextView cardNoText = null;//卡号
    /**
     * Number of the last card read. In card-manage mode, a different card puts the earlier number
     * back, so this still names the card the recharge began on.
     */
    private String cardNo = "";
    private TextView balanceText = null;//余额
    /**
     * Raw balance string from CardInfo, passed unchanged to the result screen. It is captured only
     * while not in card-manage mode.
     */
    private String balance = "";
    private TextView orderIdText;//订单编号
    private LinearLayout operationLayout = null;//操作主界面
    //支付方式（针对订单充值）
    private ImageView payIcon = null;
    private TextView payOrdidText = null;
    /**
     * Read from the "isOrder" extra with default false. It decides whether the order extras are
     * read, whether findViews fills the amount, and whether a confirmed password arms a recharge.
     */
    private Boolean isOrder;//是否是固定订单  true：是  false：不是
    //充值金额（针对固定订单）
    private int payType = 1;//支付方式 1：银行支付 2：账户支付
    private PasswordDialog passwordDialog = null;
    private TextView moneyText = null;
    //确认充值按钮
    private Button verifyButton = null;
    //客户端网络请求
    private ServerRequester requestService = null;
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private Tag nfcTag;
    private CardInfo cardInfo;
    private CustomDialog.AlertDialogBuilder alertDialog;
    private String cardAttribute;
    private String cardExtraAttribute;
    /**
     * Checked in onNewIntent, where only the value 0 reads the card; nothing in this class assigns
     * it.
     */
    int readState = 0;
    private boolean initialFlag = true;
    /**
     * Set to 1 in onActivityResult and never set back to 0 in this class, so only the first
     * unauthorized query opens the authorization screen by itself.
     */
    private int authMode = 0;//授权结果标记(0:自动跳转授权界面获取并返回时需要重新获取授权信息(用于充值)；1:手动授权完成后仅显示提示)
    /**
     * Set when the password is confirmed and consumed by the next card read outside card-manage
     * mode, so a recharge always waits for a fresh tap after the password.
     */
    private Boolean pendingRetry = false;
    /**
     * Sent as "reqseq" and raised after each APDU batch. A recharge finishes when step 2 succeeds,
     * and a card-manage exchange when step 1 succeeds. It is reset to 0 on every new tag, on a
     * recharge network error and in showRechargeError.
     */
    private int rechargeStep = 0;
    //充值参数
    private int apduCount = 0;
    private String apduResponses = "";
    /**
     * When true, card reads go to cardManage instead of startRecharge. It starts from the
     * "CardManage" extra or is set by showRechargeError, and nothing in this class clears it.
     */
    private boolean cardManageMode = false;
    private String orderId = "";
    /**
     * Amount string from the "txmamt" extra. findViews feeds it to Double.parseDouble, which
     * throws if the extra is absent or not numeric while isOrder is true.
     */
    private String txAmount = "";
    /**
     * The value "30000006" selects bank payment (payType 1) and any other value selects account
     * payment. findViews calls equals on it, so it must be present when isOrder is true.
     */
    private String payOrdid;
    /**
     * Counts down 120 seconds in one-second ticks, writing the remaining time onto the hint button
     * and closing the activity at zero.
     */
    ReadHintTimer readHintTimer = new ReadHintTimer(120 * 1000, 1000);
    private PopupWindow readHintPopup = null;
    private View readHintView = null;
    private Button readHintButton = null;
    /**
     * Lets onWindowFocusChanged show the read-card hint only the first time the window gains
     * focus.
     */
    boolean focusPending = true;

    /**
     * Opens the authorization screen with request code 1, which onActivityResult matches to query
     * authorization again.
     */
    private void startAuth(String authId) {
        Intent intent = new Intent(CardRechargeOrderActivity.this, PayOrderActivity.class);
        intent.setAction("进行授权");
        intent.putExtra("authid", authId);
        startActivityForResult(intent, 1);
    }

    /**
     * Reuses the shared builder, so each call replaces the previous listeners. The dialog is
     * skipped once the activity is destroyed, because this runs from a network callback that can
     * arrive later.
     */
    private void showAuthDialog(final String authId) {
        alertDialog.setTitle("请授权");
        alertDialog.setMessage("未获取授权信息请重新授权");
        alertDialog.setPositiveButton("继续", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAuth(authId);
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!isDestroyed()) {
            alertDialog.create().show();
        }
    }

    /**
     * Called after a failed ChargeNew with the server's description as the message. It asks for
     * this order only (ordid, page 0, 10 per page) and looks at the first entry. States "1", "3"
     * and "6" get a dialog that opens the order list with that Order; any other state just toasts
     * the message.
     */
    private void queryOrder(final String message) {
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txncode", "OrderQuery");
        params.put("pageseq", "0");
        params.put("pagerecnum", "10");
        params.put("voucherno", UserInfoUtil.init(context).getUserPhone());
        params.put("customerno", UserInfoUtil.init(context).getUserId());
        params.put("ordid", orderId);
        try {
            requestService.request(params, true, new RequestCallback<BaseData>() {

                @Override
                public void onError(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                    // A network failure here closes the activity, unlike the recharge steps, which
                    // stay on screen.
                    finish();
                }

                @Override
                public void onSuccess(BaseData response) {
                    loadingDialog.dismiss();
                    System.out.println("===订单列表=======" + response.txninfo);
                    OrderBean orderBean = GsonParseUtil.getInstance()
                            .parseToBean(response.txninfo, OrderBean.class);
                    // "000000" is the success code checked for every request in this class. The
                    // nested branches toast responsedesc when the list is missing or empty.
                    if (orderBean.responsecode.equals("000000")) {
                        if (orderBean.ordlist != null) {
                            if (orderBean.ordlist.size() > 0) {
                                String state = orderBean.ordlist.get(0).ordstate;
                                final Order order = orderBean.ordlist.get(0);
                                if (state.equals("1") || state.equals("3") || state.equals("6")) {
                                    // The button opens OrderListActivity with the Order serialized
                                    // under "order" and closes this screen, so going back does not
                                    // return to the recharge.
                                    ShowMessageUtil.showDialoglistener("查看订单", context, "充值失败", message, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(context, OrderListActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("order", order);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                } else {
                                    showToast(message);
                                }
                            } else {
                                showToast(orderBean.responsedesc);
                            }
                        } else {
                            showToast(orderBean.responsedesc);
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

    /**
     * Runs one ChargeNew step and calls itself after each APDU batch. For example, step 0 returns
     * commands; their replies go out as step 1; step 1 returns more commands; their replies go out
     * as step 2. Success at step 2 opens the result screen, so a complete recharge takes three
     * round trips. The card must stay on the reader throughout, because nfcTag is used for every
     * batch.
     */
    private void startRecharge() {
        readHintButton.setText("正在卡片充值，请勿离卡");
        readHintPopup.showAtLocation(titleText, Gravity.NO_GRAVITY, 0, 0);
        setWindowAlpha(0.6f);
        System.out.println("===第" + rechargeStep + "次充值====");
        // The loading dialog stays up across the recursive steps, so its message is set only when
        // it is not already showing.
        if (!loadingDialog.isShowing()) {
            loadingDialog.setMessage("正在发起交易，操作过程请勿离卡");
            loadingDialog.show();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txncode", "ChargeNew");
        params.put("ordid", orderId);
        params.put("txmamt", txAmount);
        params.put("reqseq", "" + rechargeStep);
        // Step 0 sends no replies; each later step carries the count and replies from the batch
        // just run.
        if (rechargeStep > 0) {
            params.put("lstapdunum", "" + apduCount);
            params.put("lstapdulist", "" + apduResponses);
        }
        params.put("chargetype", "0");
        // The card number is taken from the displayed text, which shows the last card read.
        params.put("cardno", cardNoText.getText().toString());
        params.put("voucherno", UserInfoUtil.init(context).getUserPhone());
        params.put("customerno", UserInfoUtil.init(context).getUserId());
        // For account payment, every step sends the password encrypted with the user's phone, read
        // again from the still-existing password dialog.
        if (2 == payType) {//客户账户支付
            JsonObject object = new JsonObject();
            object.addProperty("accoutpassword", EncryptionUtil.password(UserInfoUtil.init(context).getUserPhone(), passwordDialog.getPassword()));
            params.put("attach", object.toString());
        }
        try {
            requestService.request(params, true, new RequestCallback<BaseData>() {
                @Override
                public void onError(VolleyError error) {
                    readHintPopup.dismiss();
                    loadingDialog.dismiss();
                    passwordDialog.dismiss();
                    // Resetting the step means the next tap, if it triggers a recharge, starts
                    // again from reqseq 0.
                    rechargeStep = 0;
                    showToast("服务器连接超时，请稍后再试");
                }

                @Override
                public void onSuccess(BaseData response) {
                    if (passwordDialog.isShowing()) {
                        passwordDialog.dismiss();
                    }
                    System.out.println("===卡片充值=======" + response.txninfo);
                    Recharge recharge = GsonParseUtil.getInstance().parseToBean(
                            response.txninfo, Recharge.class);
                    if (recharge.responsecode.equals("000000")) {
                        // Only a success at step 2 ends the recharge; success at steps 0 and 1
                        // means more commands for the card.
                        if (rechargeStep == 2) {
                            loadingDialog.dismiss();
                            readHintPopup.dismiss();
                            // The intent field used here is not declared in this class; it is
                            // re-targeted at the result screen. The status is "1", and balance is
                            // the balance read before this recharge.
                            intent.setClass(context, CardRechargeResultActivity.class);
                            intent.putExtra("status", "1");
                            intent.putExtra("orderId", orderId);
                            intent.putExtra("cardno", cardNoText.getText().toString());
                            intent.putExtra("date", recharge.txndate + recharge.txntime);
                            intent.putExtra("money", txAmount);
                            intent.putExtra("balance", balance);
                            startActivity(intent);
                            finish();
                        } else {
                            apduCount = recharge.apdunum;
                            apduResponses = "";
                            // The server's apdulist is comma-separated; for example, "A,B,C" gives
                            // three commands, run in order.
                            String[] apdu = recharge.apdulist.split(",");
                            for (int i = 0; i < apdu.length; i++) {
                                String reply = "";
                                try {
                                    // A fresh IsoDep handle and CardConnection are opened for each
                                    // command.
                                    IsoDep iso = IsoDep.get(nfcTag);
                                    CardConnection connection = new CardConnection(iso);
                                    connection.open();
                                    reply = CardReader.transceive(iso, apdu[i]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (i == (apdu.length - 1)) {
                                    apduResponses += reply;
                                } else {
                                    apduResponses += reply + ",";
                                }
                            }
                            // The step is raised before the recursive call, so the next request
                            // carries these replies under the new reqseq.
                            rechargeStep++;
                            startRecharge();
                        }
                    } else if (recharge.responsecode
                            .equals("000151")) {// 充值异常
                        readHintPopup.dismiss();
                        loadingDialog.dismiss();
                        showRechargeError();
                    } else {
                        readHintPopup.dismiss();
                        loadingDialog.dismiss();
                        queryOrder(recharge.responsedesc);
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on first use and reused, so repeated recharge errors share one dialog.
     */
    private ConfirmDialog exceptionDialog;

    /**
     * Besides the dialog, it switches to card-manage mode and resets the step, so the next tap of
     * the same card runs cardManage from reqseq 0. The isShowing check keeps a second error from
     * re-setting a dialog that is already up.
     */
    private void showRechargeError() {
        if (exceptionDialog == null) {
            exceptionDialog = new ConfirmDialog(context, R.style.customDialog);
        }
        if (!exceptionDialog.isShowing()) {
            exceptionDialog.setCancelable(false);
            exceptionDialog.setTitleText("充值异常");
            exceptionDialog.setMessageText("请重新贴充值的卡片");
            exceptionDialog.setButtonText("确认");
            exceptionDialog.setOnConfirmListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    exceptionDialog.dismiss();
                }
            });
            exceptionDialog.show();
        }
        cardManageMode = true;
        rechargeStep = 0;
    }

    /**
     * Same APDU relay as startRecharge, but with txncode CardManage and transtype "11", and it
     * finishes when step 1 succeeds (two round trips). A chargeresult of "0" becomes result status
     * "1"; any other value becomes "0". Any non-success code calls showRechargeError again, which
     * keeps card-manage mode and resets the step so the user can tap again.
     */
    private void cardManage() {
        System.out.println("===第" + rechargeStep + "次卡管理====");
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txncode", "CardManage");
        params.put("cardno", cardNoText.getText().toString());
        params.put("reqseq", "" + rechargeStep);
        if (rechargeStep > 0) {
            params.put("lstapdunum", "" + apduCount);
            params.put("lstapdulist", "" + apduResponses);
        }
        params.put("transtype", "11");
        params.put("ordid", orderId);
        params.put("txmamt", txAmount);
        params.put("voucherno", UserInfoUtil.init(context).getUserPhone());
        params.put("customerno", UserInfoUtil.init(context).getUserId());
        try {
            requestService.request(params, true, new RequestCallback<BaseData>() {

                @Override
                public void onError(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                }

                @Override
                public void onSuccess(BaseData response) {
                    // The loading dialog is dismissed on every response and shown again by the
                    // recursive call, unlike in startRecharge.
                    loadingDialog.dismiss();
                    System.out.println("===卡管理=======" + response.txninfo);
                    Recharge recharge = GsonParseUtil.getInstance().parseToBean(
                            response.txninfo, Recharge.class);
                    if (recharge.responsecode.equals("000000")) {
                        if (rechargeStep == 1) {
                            if (recharge.chargeresult.equals("0")) {
                                intent.putExtra("status", "1");
                            } else {
                                intent.putExtra("status", "0");
                            }
                            intent.setClass(context, CardRechargeResultActivity.class);
                            intent.putExtra("orderId", orderId);
                            intent.putExtra("cardno", cardNoText.getText().toString());
                            intent.putExtra("date", recharge.txndate + recharge.txntime);
                            intent.putExtra("money", txAmount);
                            intent.putExtra("balance", balance);
                            startActivity(intent);
                            finish();
                        } else {
                            apduCount = recharge.apdunum;
                            apduResponses = "";
                            String[] apdu = recharge.apdulist.split(",");
                            for (int i = 0; i < apdu.length; i++) {
                                String reply = "";
                                try {
                                    IsoDep iso = IsoDep.get(nfcTag);
                                    CardConnection connection = new CardConnection(iso);
                                    connection.open();
                                    reply = CardReader.transceive(iso, apdu[i]);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (i == (apdu.length - 1)) {
                                    apduResponses += reply;
                                } else {
                                    apduResponses += reply + ",";
                                }
                            }
                            rechargeStep++;
                            cardManage();
                        }
                    } else {
                        showRechargeError();
                        showToast(recharge.responsedesc);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the full-screen, non-focusable hint popup. Dismissing it restores the window alpha,
     * and its close icon ends the activity. The countdown starts here, so the 120 seconds begin
     * when the activity is set up.
     */
    private void initReadHint() {
        readHintView = LayoutInflater.from(context).inflate(R.layout.ac_read_card_hint, null);
        readHintPopup = new PopupWindow(readHintView, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, false);
        readHintPopup.setBackgroundDrawable(new BitmapDrawable());
        readHintPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
        readHintButton = (Button) readHintView.findViewById(R.id.btn_read_card_hint);
        // The button must be set before start, because every onTick writes to it.
        readHintTimer.setButton(readHintButton);
        readHintTimer.start();
        ImageView close = (ImageView) readHintView.findViewById(R.id.iv_read_card_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * An authstatus of "0" means authorized, and the password dialog opens. Otherwise authid is
     * used: with authMode 0 the authorization screen opens directly; with authMode 1 (after
     * returning from it) only a prompt dialog is shown. This avoids reopening the screen over and
     * over.
     */
    private void queryAuth() {
        loadingDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txncode", "payAuthQuery");
        params.put("customerno", UserInfoUtil.init(context).getUserId());
        params.put("type", "0");
        try {
            requestService.request(params, true, new RequestCallback<BaseData>() {

                @Override
                public void onError(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                    finish();
                }

                @Override
                public void onSuccess(BaseData response) {
                    loadingDialog.dismiss();
                    System.out.println("===银行授权管理=======" + response.txninfo);
                    AuthQuery authQuery = GsonParseUtil.getInstance().parseToBean(
                            response.txninfo, AuthQuery.class);
                    if (authQuery.responsecode.equals("000000")) {
                        if (authQuery.authstatus.equals("0")) {
                            passwordDialog.show();//弹框输入交易密码
                            passwordDialog.setPassword("");
                        } else {
                            String authId = authQuery.authid;
                            if (authMode == 0) {
                                startAuth(authId);
                            } else {
                                showAuthDialog(authId);
                            }
                        }
                    } else {
                        showToast(authQuery.responsedesc);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the whole activity window's alpha. Callers use 0.6 to dim it behind the hint popup,
     * and the popup's dismiss listener sets it back to 1.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.alpha = alpha;
        this.getWindow().setAttributes(params);
    }

    /**
     * Depends on isOrder, txAmount, orderId and payOrdid having been read in onCreate first.
     */
    public void findViews() {
        titleText = (TextView) this.findViewById(R.id.tv_titlebar_title);
        titleText.setText("卡片NFC充值");
        //卡号
        cardNoText = (TextView) this.findViewById(R.id.tv_card_recharge_cardno);
        //余额
        balanceText = (TextView) this.findViewById(R.id.tv_card_recharge_balance);
        //订单编号
        orderIdText = (TextView) this.findViewById(R.id.tv_order);
        //主界面
        operationLayout = (LinearLayout) this.findViewById(R.id.ll_card_recharge_operation);
        //支付方式图标和文字
        payIcon = (ImageView) this.findViewById(R.id.img_payordid);
        payOrdidText = (TextView) this.findViewById(R.id.tv_payordid);
        //充值金额
        moneyText = (TextView) this.findViewById(R.id.tv_money);
        // bindListeners later parses this text back with Double.parseDouble, so the formatted
        // amount must stay a plain number.
        if (isOrder) {
            Double money = Double.parseDouble(txAmount);
            moneyText.setText(ToolsUtil.convertPennyToYuan(money.doubleValue()));
            orderIdText.setText(orderId);
            if (payOrdid.equals("30000006")) {//银行支付
                payType = 1;
                payIcon.setImageResource(R.drawable.ic_jianshe_pay);
                payOrdidText.setText("建行支付");
            } else {//账户支付
                payType = 2;
                payIcon.setImageResource(R.drawable.ic_pay_shenfen);
                payOrdidText.setText("账户支付");
            }
        }
        //点击确认充值按钮
        verifyButton = (Button) this.findViewById(R.id.btn_card_recharge_verify);
    }


    /**
     * The dialogs, request service and hint popup are created before onNewIntent(getIntent()),
     * because the delayed reader code uses all of them.
     */
    public void initNfc() {
        alertDialog = new CustomDialog.AlertDialogBuilder(this);
        passwordDialog = new PasswordDialog(context, R.style.customDialog);
        passwordDialog.setCanceledOnTouchOutside(false);
        passwordDialog.setOnConfirmListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The recharge does not start here. It arms pendingRetry and asks for a new tap,
                // and the card read in onNewIntent then calls startRecharge.
                if (!TextUtils.isEmpty(passwordDialog.getPassword())) {
                    if (isOrder) {//是固定订单
                        passwordDialog.dismiss();
                        pendingRetry = true;
                        readHintButton.setText("请重新贴卡片，操作过程中请勿离卡");
                        readHintPopup.showAtLocation(titleText, Gravity.NO_GRAVITY, 0, 0);
                        setWindowAlpha(0.6f);
                    } else {
                        showToast("订单信息不完整请重新进入页面");
                    }
                } else {
                    showToast("请输入交易密码");
                }
            }
        });
        cardInfo = new CardInfo();
        requestService = new ServerRequester(context);
        initReadHint();
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // Check for available NFC Adapter
        if (nfcAdapter == null) {
            showToast("您的手机不支持NFC");

        } else if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            onNewIntent(getIntent());

        } else if (nfcAdapter != null || nfcAdapter.isEnabled()) {
            showToast("请打开NFC");
            finish();
        }
    }

    /**
     * Limits the amount to 10000 as shown in moneyText; for example "100.00" passes and "10000.01"
     * is refused. Bank payment checks authorization first, and account payment asks for the
     * password at once.
     */
    public void bindListeners() {
        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //充值金额过大
                if (!TextUtils.isEmpty(moneyText.getText().toString())) {
                    if (Double.parseDouble(moneyText.getText().toString()) <= 10000) {
                        if (1 == payType) {//银行支付
                            queryAuth();
                        } else {
                            passwordDialog.show();//弹框输入交易密码
                            passwordDialog.setPassword("");
                        }
                    } else {
                        showToast("充值金额最高限制(1万)");
                    }
                } else {
                    showToast("充值金额丢失请重新进入页面");
                }

            }
        });
    }

    /**
     * Any result from request 1, including cancel, re-queries authorization with authMode 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                authMode = 1;
                queryAuth();
                break;

            default:
                break;
        }
    }

    /**
     * The order extras are read only when isOrder is true; otherwise orderId and txAmount stay
     * empty. findViews, initNfc and bindListeners must run in this order, since each uses views or
     * fields set by the one before.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_order_card_recharge);
        isOrder = this.getIntent().getBooleanExtra("isOrder", false);
        if (isOrder) {
            orderId = this.getIntent().getStringExtra("ordid");
            txAmount = this.getIntent().getStringExtra("txmamt");
            payOrdid = this.getIntent().getStringExtra("payordid");
            // A true "CardManage" extra makes the first card read go straight to cardManage.
            cardManageMode = this.getIntent().getBooleanExtra("CardManage", false);
        }
        findViews();
        initNfc();
        bindListeners();
    }

    /**
     * Cancelling the timer stops a later onFinish from calling finish on a destroyed activity. The
     * popup is dismissed so its window is not left attached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        readHintTimer.cancel();
        if (readHintPopup != null && readHintPopup.isShowing()) {
            readHintPopup.dismiss();
        }
    }

    /**
     * Every new tag resets the step, so whichever exchange the tap starts begins at reqseq 0. The
     * tag is handled 100 ms later on the handler, not inside onNewIntent itself.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        rechargeStep = 0;
        operationLayout.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (nfcTag != null) {
                    // MifareClassic.get returns non-null for MIFARE Classic tags. These are
                    // rejected with a toast while the popup and timer stay active.
                    MifareClassic mfc = MifareClassic.get(nfcTag);
                    if (mfc != null) {
                        showToast("M1卡不支持");
                        return;
                    } else {
                        // Once a non-MIFARE tag is read, the hint popup and password dialog close
                        // and the countdown stops for the rest of the activity.
                        readHintPopup.dismiss();
                        if (passwordDialog.isShowing()) {
                            passwordDialog.dismiss();
                        }
                        readHintTimer.cancel();
                        IsoDep iso = IsoDep.get(nfcTag);
                        CardConnection connection = new CardConnection(iso);
                        connection.open();

                        try {
                            if (readState == 0) {
                                cardInfo = CardReader.readCard(iso);
                                // An empty card number only raises a toast; the code still goes on
                                // to parse the balance and update the screen.
                                if (TextUtils.isEmpty(cardInfo.getCardNo())) {
                                    showToast("该卡不支持");
                                }
                                cardNoText.setText(cardInfo.getCardNo());
                                String previousCardNo = cardNo;
                                cardNo = cardInfo.getCardNo();
                                balanceText.setText(ToolsUtil.convertPennyToYuan(Double.parseDouble(cardInfo.getBalance())) + "元");
                                // In card-manage mode the balance keeps its earlier value, so the
                                // result screen gets the balance captured before the switch.
                                if (!cardManageMode) balance = cardInfo.getBalance();
                                cardAttribute = cardInfo.getAttribute();
                                cardExtraAttribute = cardInfo.getExtraAttribute();
                                operationLayout.setVisibility(View.VISIBLE);
                                if (cardManageMode) {
                                    operationLayout.setVisibility(View.GONE);
                                    // The new card is compared with the number from before this
                                    // read. A match runs cardManage; a mismatch restores cardNo
                                    // and asks for the earlier card.
                                    if (previousCardNo.equals(cardInfo.getCardNo())) {

                                        cardManage();
                                    } else {
                                        // The card recharged before stays the one asked for.
                                        cardNo = previousCardNo;
                                        final ConfirmDialog confirmDialog = new ConfirmDialog(context, R.style.customDialog);
                                        confirmDialog.setCancelable(false);
                                        confirmDialog.setTitleText("请贴之前充值的卡片");
                                        confirmDialog.setMessageText("");
                                        confirmDialog.setButtonText("确认");
                                        confirmDialog.setOnConfirmListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                confirmDialog.dismiss();
                                            }
                                        });
                                        confirmDialog.show();
                                    }
                                } else {
                                    // Starts the recharge only if a password was just confirmed,
                                    // and clears the flag so later taps do not start another.
                                    if (pendingRetry) {
                                        pendingRetry = false;
                                        startRecharge();
                                    }
                                }
                                // The connection is closed only when the read finishes without an
                                // exception.
                                connection.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, 100);
    }

    /**
     * Foreground dispatch is turned off while paused and turned back on in onResume, because
     * Android allows it only for a resumed activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pendingIntent stays null when NFC was missing or off at setup, so dispatch is not
        // enabled then.
        if (nfcAdapter != null && pendingIntent != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, CardReader.INTENT_FILTERS,
                    CardReader.TECH_LISTS);
        }
    }

    /**
     * Shows the hint popup only on the first focus gain, once the window exists to anchor it to
     * titleText.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && focusPending) {
            readHintPopup.showAtLocation(titleText, Gravity.NO_GRAVITY, 0, 0);
            setWindowAlpha(0.6f);
            focusPending = false;
        }
    }

    /**
     * The countdown behind the read-card hint: each tick rewrites the button text, and finishing
     * closes the activity.
     */
    public class ReadHintTimer extends CountDownTimer {
        private Button hintButton;

        public ReadHintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Pads one-digit input with a leading zero: "7" becomes "07", while "12" and "120" are
         * returned unchanged.
         */
        private String formatTwoDigits(String input) {
            if (input.length() == 1) {
                input = "0" + input;// 格式化数据类型
            }
            return input;
        }

        public void setButton(Button button) {
            hintButton = button;
        }

        @Override
        public void onFinish() {
            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are found by integer division; for example, 5999 ms gives 5 and shows
            // "05".
            long seconds = millisUntilFinished / 1000;
            System.out.println("=====请按左图所示，将卡片放于手机NFC感应区请在"
                    + formatTwoDigits("" + seconds) + "秒内执行操作");
            hintButton.setText("请按左图所示，将卡片放于手机NFC感应区请在"
                    + formatTwoDigits("" + seconds) + "秒内执行操作");
            // The button is made non-clickable on every tick, so it serves only as a label.
            hintButton.setClickable(false);


        }
    }

}
