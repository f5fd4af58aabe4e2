/*
 * Exercises the stored-value account screens, both the newer set (AccountManage, AccountReCharge,
 * AccountDealQuery, PayOrder) and the older one (MyAccount, AccountsRecharge), against a Backend.
 * setUp creates one user with a pay password, takes that user's AccountTxns account, and writes
 * the login into both UserInfoUtil and PersonalHelper, because the two sets of screens read the
 * logged-in user from different places. Tests book amounts in fen straight onto the account, drive
 * the screens, call Servers.awaitReplies after each step that sends requests, and then assert both
 * the shown text and the account's balance.
 */
package com.bm.nfccitycard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bm.nfccitycard.activity.maincard.AccountsRechargeActivity;
import com.bm.nfccitycard.activity.maincard.MyAccountActivity;
import com.bm.nfccitycard.activity.usercenter.MyCouponActivity;
import com.bm.nfccitycard.activity1.AccountDealQueryActivity;
import com.bm.nfccitycard.activity1.AccountManageActivity;
import com.bm.nfccitycard.activity1.AccountReChargeActivity;
import com.bm.nfccitycard.activity1.PayOrderActivity;
import com.bm.nfccitycard.activity1.personalcentre.PersonalCentreActivity;
import com.bm.nfccitycard.bean.LoginRegisterBean;
import com.bm.nfccitycard.standin.AccountTxns;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.util.MD5;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.util.ToolsUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.PasswordDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import static com.bm.nfccitycard.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stored-value account's screens, both versions, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoredValueAccountTest {
    private Backend backend;
    /**
     * The backend's record for the test user; tests change its balance, authorisation and coupons
     * directly.
     */
    private AccountTxns.Account account;

    @Before
    public void setUp() throws Exception {
        backend = Servers.start();
        Backend.User user = new Backend.User();
        user.customerno = "10000001";
        user.mobileno = "13800000001";
        user.nickname = "zhang";
        user.idno = "230102199001011234";
        // enterPassword must supply this password; any other entry is refused.
        user.payPassword = "123456";
        backend.users.add(user);
        // The account is looked up by customer number, so any screen that asks about this user
        // sees this object.
        account = backend.accounts.account(user.customerno);
        // logged in, as each version's login screen leaves it
        UserInfoUtil login = UserInfoUtil.init(RuntimeEnvironment.getApplication());
        login.setUserId(user.customerno);
        login.setUserPhone(user.mobileno);
        login.setUserIDNo(user.idno);
        PersonalHelper older = PersonalHelper.getInstance(RuntimeEnvironment.getApplication());
        older.setUserId(user.customerno);
        older.setUserPhone(user.mobileno);
        LoginRegisterBean bean = new LoginRegisterBean();
        bean.customerno = user.customerno;
        bean.accountno = user.customerno;
        older.setUserInfo(bean);
    }

    @After
    public void tearDown() {
        backend.stop();
    }


    /** The amount page's choice, as its script hands it to the "AndroidWebView" bridge. */
    private static void pickAmount(Activity screen, String yuan) throws Exception {
        // The shadow returns only an Object, so the method is found and called through reflection
        // with the amount in yuan as a string, the same call the page's script makes.
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.webview_balance)).getJavascriptInterface("AndroidWebView");
        Method method = bridge.getClass().getMethod("showInfoFromJs", String.class);
        method.setAccessible(true);
        method.invoke(bridge, yuan);
    }

    private static PasswordDialog passwordDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is some other kind or has been dismissed, which lets
        // tests assert that the password dialog closed.
        return dialog instanceof PasswordDialog && dialog.isShowing() ? (PasswordDialog) dialog : null;
    }

    private static void enterPassword(String password) throws InterruptedException {
        // A PasswordDialog must be showing when this is called, or the next line throws
        // NullPointerException.
        PasswordDialog dialog = passwordDialog();
        dialog.setPassword(password);
        dialog.findViewById(R.id.btn_password_confirm).performClick();
        Servers.awaitReplies();
    }

    private AccountReChargeActivity openTopUp() throws InterruptedException {
        // setupActivity passes no extras, so the screen shows only what its own balance query
        // returns.
        AccountReChargeActivity screen = Robolectric.setupActivity(AccountReChargeActivity.class);
        Servers.awaitReplies();
        return screen;
    }

    @Test
    public void accountManageShowsBalanceAndStateAndReloadsAfterTopUp() throws Exception {
        // Bookings are in fen: 1234 is shown as "12.34元".
        account.book("账户充值", 1234);
        AccountManageActivity screen = Robolectric.setupActivity(AccountManageActivity.class);
        Servers.awaitReplies();
        // The account number is the ID number with every character but the first four and the last
        // four masked.
        assertEquals("2301**********1234", text(screen, R.id.tv_account_manage_accountNo));
        assertEquals("12.34元", text(screen, R.id.tv_account_manage_balance));
        assertEquals("正常", text(screen, R.id.tv_account_manage_status));

        screen.findViewById(R.id.btn_account_manage_pay).performClick();
        // The top-up screen is started for a result, which is how the manage screen learns it
        // should reload.
        Intent topUp = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AccountReChargeActivity.class.getName(), topUp.getComponent().getClassName());
        // the top-up screen shows what it was handed before its own query answers
        AccountReChargeActivity next = Robolectric.buildActivity(AccountReChargeActivity.class, topUp).setup().get();
        assertEquals("2301**********1234", text(next, R.id.tv_account_pay_accountNo));
        assertEquals("12.34元", text(next, R.id.tv_account_pay_balance));

        account.book("账户充值", 100);
        // 100 is the result code the top-up screen sets on success; the manage screen then queries
        // again and shows 1234 + 100 = 1334 fen.
        shadowOf(screen).receiveResult(topUp, 100, new Intent());
        Servers.awaitReplies();
        assertEquals("13.34元", text(screen, R.id.tv_account_manage_balance));
    }

    @Test
    public void topUpChargesTheChosenAmountToTheAccount() throws Exception {
        account.book("账户充值", 1234);
        account.authorised = true;
        AccountReChargeActivity screen = openTopUp();
        assertEquals("12.34元", text(screen, R.id.tv_account_pay_balance));
        assertEquals(AccountReChargeActivity.amountPageUrl, shadowOf((WebView) screen.findViewById(R.id.webview_balance)).getLastLoadedUrl());
        assertTrue(AccountReChargeActivity.amountPageUrl.startsWith("https://"));

        // "0.29" yuan is sent as 29 fen, so the balance goes from 1234 to 1263.
        pickAmount(screen, "0.29");
        screen.findViewById(R.id.btn_account_pay_verify).performClick();
        Servers.awaitReplies();
        enterPassword("123456");

        assertEquals(1234 + 29, account.balance);
        assertEquals("账户充值成功", ShadowToast.getTextOfLatestToast());
        // Result code 100 is the one the manage screen reacts to.
        assertEquals(100, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void transactionsListTheAccountsBookings() throws Exception {
        AccountDealQueryActivity empty = Robolectric.setupActivity(AccountDealQueryActivity.class);
        Servers.awaitReplies();
        // With no bookings, the empty-list note is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_account_deal_query_null).getVisibility());

        account.book("账户充值", 5000);
        account.book("账户支付", -1250);
        AccountDealQueryActivity screen = Robolectric.setupActivity(AccountDealQueryActivity.class);
        Servers.awaitReplies();
        ListView list = (ListView) screen.findViewById(R.id.lv_account_deal_query_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Rows are newest first: the payment booked last is row 0, and its -1250 fen is shown as
        // "-12.50元".
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("账户支付", ((TextView) row.findViewById(R.id.tv_deal_type)).getText().toString());
        assertEquals("-12.50元", ((TextView) row.findViewById(R.id.tv_deal_amount)).getText().toString());
    }

    @Test
    public void bankPagesAreSignedWithTheMerchantSettingsAndCancellingStartsAtThePersonalCentre() throws Exception {
        // These statics go into every bank URL, and the test sets them so that it can compute the
        // URL and its MAC itself.
        PayOrderActivity.merchantId = "105000000000001";
        PayOrderActivity.posId = "000000001";
        PayOrderActivity.pub32 = "30819d300d06092a864886f70d010101";
        PayOrderActivity.clientIp = "127.0.0.1";
        account.authid = "A10000001";
        account.authorised = true;
        PersonalCentreActivity centre = Robolectric.setupActivity(PersonalCentreActivity.class);
        centre.findViewById(R.id.btn_accredit_cancel).performClick();
        Servers.awaitReplies();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_ok).performClick();
        // Confirming starts PayOrderActivity; that intent is the cancel case checked below.
        Intent cancel = shadowOf(centre).getNextStartedActivity();
        // The authorise case is built by hand, with the action and extra the top-up screen uses.
        Intent authorise = new Intent(RuntimeEnvironment.getApplication(), PayOrderActivity.class).setAction("进行授权").putExtra("authid", "A10000001");
        for (Intent intent : new Intent[]{authorise, cancel}) {
            PayOrderActivity screen = Robolectric.buildActivity(PayOrderActivity.class, intent).setup().get();
            String url = shadowOf((WebView) screen.findViewById(R.id.webView_payOrder)).getLastLoadedUrl();
            assertTrue(url, url.startsWith(PayOrderActivity.ccbPayUrl + "?CCB_IBSVersion=V6&MERCHANTID=105000000000001&POSID=000000001&"));
            // Both URLs share the version, merchant and POS prefix; only TXCODE separates cancel
            // (520110) from authorise (520105).
            assertTrue(url, url.contains("AUTHID=A10000001") && url.contains(intent == cancel ? "TXCODE=520110" : "TXCODE=520105"));
            // the bank checks the MAC: MD5 of the parameters (less the version) and the key part
            String params = url.substring(url.indexOf("MERCHANTID="), url.indexOf("&MAC="));
            // MD5 of those parameters followed by "&PUB32=" and the pub32 value must equal the
            // text after "&MAC=".
            assertEquals(MD5.getMessageDigest((params + "&PUB32=" + PayOrderActivity.pub32).getBytes()), url.substring(url.indexOf("&MAC=") + 5));

            // Back closes the bank page with RESULT_OK, whichever action opened it.
            screen.findViewById(R.id.img_back).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertTrue(screen.isFinishing());
        }
        assertEquals("取消授权", cancel.getAction());

        // the bank tells the backend that the customer has cancelled
        backend.accounts.authorise("A10000001", false);
        // With the account no longer authorised, the cancel button ends in a toast instead of the
        // bank page.
        centre.findViewById(R.id.btn_accredit_cancel).performClick();
        Servers.awaitReplies();
        assertEquals("该用户未授权", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amountsAreSentInFenAndRefusedLimitsShownInYuan() throws Exception {
        // Yuan strings become fen strings: "0.29" gives "29", and "100000" gives "10000000".
        assertEquals("29", ToolsUtil.yuanToFen("0.29"));
        assertEquals("1999", ToolsUtil.yuanToFen("19.99"));
        assertEquals("10000000", ToolsUtil.yuanToFen("100000"));

        account.authorised = true;
        // Limits are in fen (minimum 50, maximum 10000, step 10), and the refusal toasts show them
        // in yuan as 0.5, 100 and 0.1.
        backend.accounts.minAmount = 50;
        backend.accounts.maxAmount = 10000;
        backend.accounts.amountStep = 10;
        AccountReChargeActivity screen = openTopUp();
        Map<String, String> toasts = new HashMap<>();
        // 200 yuan is 20000 fen, above the maximum; 0.3 is 30 fen, below 50; 1.05 is 105 fen, not
        // a multiple of 10.
        toasts.put("200", "订单金额不能大于100");
        toasts.put("0.3", "订单金额不能小于0.5");
        toasts.put("1.05", "充值金额必须为0.1的整数倍");
        // Map order does not matter, because each refusal leaves the screen ready for the next
        // amount.
        for (Map.Entry<String, String> refused : toasts.entrySet()) {
            pickAmount(screen, refused.getKey());
            screen.findViewById(R.id.btn_account_pay_verify).performClick();
            Servers.awaitReplies();
            // Each refusal comes only after the password is entered, and the dialog is closed
            // afterwards.
            enterPassword("123456");
            assertEquals(refused.getValue(), ShadowToast.getTextOfLatestToast());
            assertEquals(null, passwordDialog());
        }
        // None of the refused amounts was charged.
        assertEquals(0, account.balance);
    }

    @Test
    public void topUpWithoutAuthorisationGoesToTheBankFirst() throws Exception {
        // The account's authorised flag is not set in this test.
        AccountReChargeActivity screen = openTopUp();
        pickAmount(screen, "10");
        screen.findViewById(R.id.btn_account_pay_verify).performClick();
        Servers.awaitReplies();
        // Without authorisation, the verify button starts PayOrderActivity with action "进行授权" and
        // an authid.
        Intent bank = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PayOrderActivity.class.getName(), bank.getComponent().getClassName());
        assertEquals("进行授权", bank.getAction());
        String authid = bank.getStringExtra("authid");

        // back from the bank without authorising: asked again
        shadowOf(screen).receiveResult(bank, Activity.RESULT_OK, null);
        Servers.awaitReplies();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未获取授权信息请重新授权", shadowOf(ask).getMessage().toString());
        // The positive button starts the bank page again with the same authid.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        bank = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(authid, bank.getStringExtra("authid"));

        // the bank tells the backend that the customer has authorised
        backend.accounts.authorise(authid, true);
        shadowOf(screen).receiveResult(bank, Activity.RESULT_OK, null);
        Servers.awaitReplies();
        enterPassword("123456");
        // 10 yuan is 1000 fen, charged to an account that started empty.
        assertEquals(1000, account.balance);
    }

    @Test
    public void passwordAndAmountAreCheckedBeforeCharging() throws Exception {
        account.authorised = true;
        AccountReChargeActivity screen = openTopUp();
        // With no amount picked, the screen refuses before any dialog is shown.
        screen.findViewById(R.id.btn_account_pay_verify).performClick();
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        assertEquals(null, passwordDialog());

        pickAmount(screen, "5");
        screen.findViewById(R.id.btn_account_pay_verify).performClick();
        Servers.awaitReplies();
        // An empty password is refused on the spot, and the dialog stays open for another try.
        enterPassword("");
        assertEquals("请输入交易密码", ShadowToast.getTextOfLatestToast());
        assertTrue(passwordDialog() != null);

        // A wrong password closes the dialog, charges nothing and leaves the screen open.
        enterPassword("654321");
        assertEquals("交易密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(null, passwordDialog());
        assertEquals(0, account.balance);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void olderAccountScreenShowsBalanceAndState() throws Exception {
        account.book("账户充值", 1234);
        MyAccountActivity screen = Robolectric.setupActivity(MyAccountActivity.class);
        Servers.awaitReplies();
        // The older screen shows the customer number itself as the account number, not a masked ID
        // number.
        assertEquals("账户编号:10000001", text(screen, R.id.tv_account_num));
        assertEquals("12.34元", text(screen, R.id.tv_account_balance));
        assertEquals("正常", text(screen, R.id.tv_account_state));
    }

    @Test
    public void olderTopUpChargesTheAccountOfAPickedCard() throws Exception {
        account.book("账户充值", 1234);
        account.authorised = true;
        // issue returns the card, and setting its customerno ties it to the logged-in user so it
        // appears in the card list.
        backend.myCards.issue("310012345678", "1500123400005678", "0000", "普通卡").customerno = "10000001";
        AccountsRechargeActivity screen = Robolectric.setupActivity(AccountsRechargeActivity.class);
        Servers.awaitReplies();

        screen.findViewById(R.id.ll_acc_card_down).performClick();
        // The card picker is a popup whose content view is the list of the user's cards.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView cards = (ListView) popup.getContentView();
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        assertEquals("1500123400005678", text(screen, R.id.tv_account_cardno));
        screen.findViewById(R.id.btn_account_search).performClick();
        Servers.awaitReplies();
        // The older screen shows the balance without the "元" suffix.
        assertEquals("12.34", text(screen, R.id.tv_account_accountbalance));

        ((EditText) screen.findViewById(R.id.et_account_money)).setText("0.29");
        screen.findViewById(R.id.btn_account_confirm).performClick();
        Servers.awaitReplies();
        // 1234 + 29 = 1263 fen, and the screen queries again and shows "12.63".
        assertEquals(1234 + 29, account.balance);
        assertEquals("12.63", text(screen, R.id.tv_account_accountbalance));
    }

    @Test
    public void couponsShowByTabAndOneIsPickedForARecharge() throws Exception {
        // Each row holds a name, an amount and a couponstatus; the statuses are 1, 9 and 5.
        String[][] coupons = {{"满50减5", "5", "1"}, {"新用户券", "10", "9"}, {"节日券", "3", "5"}};
        for (String[] each : coupons) {
            Map<String, Object> coupon = new HashMap<>();
            coupon.put("couponname", each[0]);
            coupon.put("couponamt", each[1]);
            coupon.put("couponstatus", Integer.parseInt(each[2]));
            coupon.put("startvaliddate", "20260101");
            coupon.put("endvaliddate", "20261231");
            account.coupons.add(coupon);
        }
        MyCouponActivity screen = Robolectric.setupActivity(MyCouponActivity.class);
        Servers.awaitReplies();
        ListView list = (ListView) screen.findViewById(R.id.lv_coupon_record);
        // Of the three coupons, the default tab lists one.
        assertEquals(1, list.getAdapter().getCount());

        screen.findViewById(R.id.ll_coupon_history).performClick();
        Servers.awaitReplies();
        // The history tab lists the other two, with the status 9 coupon first and drawn on the
        // used background.
        assertEquals(2, list.getAdapter().getCount());
        View used = list.getAdapter().getView(0, null, list);
        assertEquals("新用户券", ((TextView) used.findViewById(R.id.tv_coupon_category)).getText().toString());
        assertEquals(R.drawable.coupon_used, shadowOf(used.findViewById(R.id.rl_coupon_status).getBackground()).getCreatedFromResId());

        screen.findViewById(R.id.ll_coupon_isuse).performClick();
        Servers.awaitReplies();
        // Back on the first tab, tapping its only coupon returns that coupon to the caller.
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The amount returned is that of "满50减5", the status 1 coupon.
        assertEquals("5", shadowOf(screen).getResultIntent().getStringExtra("couponamt"));
    }
}
