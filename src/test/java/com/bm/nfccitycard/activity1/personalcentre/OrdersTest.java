/*
 * Exercises the order screens of both app versions against a backend started for each test: the
 * newer list with pull-to-refresh paging, its detail screen with the continue and refund actions,
 * and the older MyOrderActivity list with OrderDetailActivity. setUp seeds one user and logs it
 * in, and order() writes orders straight into that user's account store. Each test opens a screen,
 * waits with Servers.awaitReplies for its requests to return, and then checks adapter rows, the
 * intents that were started, and the backend's balance and order states. tearDown stops the
 * backend.
 */
package com.bm.nfccitycard.activity1.personalcentre;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Screens;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity.maincard.CardRechargeActivity;
import com.bm.nfccitycard.activity.usercenter.MyOrderActivity;
import com.bm.nfccitycard.activity.usercenter.OrderDetailActivity;
import com.bm.nfccitycard.activity1.card.CardRechargeOrderActivity;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.entity.Order;
import com.bm.nfccitycard.standin.AccountTxns;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.ldd.pullview.AbPullToRefreshView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

import static com.bm.nfccitycard.Screens.seed;
import static com.bm.nfccitycard.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Orders, both versions' screens: list with paging, detail and its continue button, refund. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    private Backend backend;
    private Backend.User user;
    /**
     * The seeded user's account in the backend, which the continue and refund tests read
     * afterwards to check the balance.
     */
    private AccountTxns.Account account;

    @Before
    public void setUp() throws Exception {
        backend = Servers.start();
        user = seed(backend, "13800000001", "zhang", null);
        user.idno = "230102199001011234";
        account = backend.accounts.account(user.customerno);
        // The same customer number and phone go into both UserInfoUtil and PersonalHelper, so a
        // screen of either version sees this user as logged in, whichever store it reads.
        UserInfoUtil.init(RuntimeEnvironment.getApplication()).setUserId(user.customerno);
        UserInfoUtil.init(RuntimeEnvironment.getApplication()).setUserPhone(user.mobileno);
        PersonalHelper.getInstance(RuntimeEnvironment.getApplication()).setUserId(user.customerno);
        PersonalHelper.getInstance(RuntimeEnvironment.getApplication()).setUserPhone(user.mobileno);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** An order of the user in the backend, numbered n (the higher, the newer). */
    private AccountTxns.Order order(int n, String ordtype, String ordstate, long fen) {
        AccountTxns.Order order = new AccountTxns.Order();
        // Pads n to 16 digits, e.g. n = 12 gives "0000000000000012", which is the number the list
        // shows after "订单号：".
        order.ordid = String.format(Locale.ROOT, "%016d", n);
        order.customerno = user.customerno;
        order.ordtype = ordtype;
        order.ordstate = ordstate;
        // The amount is in fen: 2500 is shown as "+25.00元" by the newer screens, and 250 as
        // "2.50元" by the older list.
        order.txmamt = fen;
        order.payinst = AccountTxns.PAY_BY_ACCOUNT;
        // Only type "00" orders carry a card number, so the list's card-number text can be checked
        // only on such rows.
        order.cardno = "00" .equals(ordtype) ? "1500123400005678" : null;
        // A fixed date and time, which the newer list shows as "2026-12-15 09:30:15" and the older
        // detail in its own 年月日 form.
        order.txndate = "20261215";
        order.txntime = "093015";
        // Orders are keyed by ordid, so calling this again with the same n replaces the earlier
        // order.
        backend.accounts.orders.put(order.ordid, order);
        // Returns the object the backend map holds, so a test can read ordstate after the screens
        // have acted on it.
        return order;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no view to reuse, so it works for any position,
        // even one the list has not laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** A finger's tap on the row that the list shows at the position (on its text, not its button). */
    private static void touch(ListView list, int position) {
        // Children are counted from the first visible row, so the position must currently be on
        // screen or row is null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Lands at the row's horizontal centre, one pixel below its top.
        float x = row.getWidth() / 2f, y = row.getTop() + 1;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Idles the main looper for a second so the list's delayed press and click handling run
        // before the test checks what was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private OrderListActivity openList() throws InterruptedException {
        OrderListActivity screen = Robolectric.setupActivity(OrderListActivity.class);
        // setupActivity sends the first page request while creating the screen, so the adapter is
        // empty until the reply is handled.
        Servers.awaitReplies();
        return screen;
    }

    /** Opens the detail as the list does on a tap of the row. */
    private OrderListDetailActivity openDetail(OrderListActivity list, int position) {
        ListView rows = list.findViewById(R.id.lv_order_list);
        // The item id passed is the position itself; the started intent then carries whatever
        // extras the list's click handler put in.
        rows.performItemClick(row(rows, position), position, position);
        Intent started = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(OrderListDetailActivity.class, started).setup().get();
    }

    @Test
    public void orderListPagesNewestFirstAndRefreshesFromTheFirstPage() throws Exception {
        // Twelve completed account top-ups, where order n is 100·n fen, so order 12 reads
        // "+12.00元".
        for (int n = 1; n <= 12; n++) {
            order(n, "11", "5", 100 * n);
        }
        OrderListActivity screen = openList();
        ListView list = screen.findViewById(R.id.lv_order_list);
        // The first page holds 10 of the 12 orders, newest first.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("订单号：0000000000000012", text(row(list, 0), R.id.tv_item_order_orderNo));
        assertEquals("+12.00元", text(row(list, 0), R.id.tv_item_order_money));
        assertEquals("2026-12-15 09:30:15", text(row(list, 0), R.id.tv_item_order_date));
        // A footer load asks for the next page and appends it: 10 + 2 = 12 rows, with the oldest
        // order last.
        screen.onFooterLoad(screen.findViewById(R.id.pull_order_list));
        Servers.awaitReplies();
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("订单号：0000000000000001", text(row(list, 11), R.id.tv_item_order_orderNo));
        order(13, "00", "1", 500);
        // A header refresh starts again from page one, so the count drops back to 10 and the new
        // card order 13 is on top.
        screen.onHeaderRefresh(screen.findViewById(R.id.pull_order_list));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1); // a layout pass before the reply
        Servers.awaitReplies();
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("卡内号：1500123400005678", text(row(list, 0), R.id.tv_item_order_cardno));
    }

    @Test
    public void continuingAPaidAccountTopUpChargesTheAccountAndReloadsTheList() throws Exception {
        // A paid but unfinished ("1") account top-up of 2500 fen.
        AccountTxns.Order order = order(1, "11", "1", 2500);
        OrderListActivity list = openList();
        OrderListDetailActivity detail = openDetail(list, 0);
        assertEquals("+25.00元", text(detail, R.id.tv_txnamt));
        assertEquals("账户圈存", text(detail, R.id.tv_payordid));
        // Continue has the backend credit the 2500 fen and set the order to "5", and the detail
        // then finishes itself.
        tap(detail, R.id.btn_myorder_continue);
        assertEquals(2500, account.balance);
        assertEquals("5", order.ordstate);
        assertTrue(detail.isFinishing());
        // Hands the detail's result code back to the list as if the detail had returned, which
        // makes the list reload.
        shadowOf(list).receiveResult(new Intent(list, OrderListDetailActivity.class), shadowOf(detail).getResultCode(), null);
        Servers.awaitReplies();
        ListView rows = list.findViewById(R.id.lv_order_list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("交易完成", text(row(rows, 0), R.id.tv_item_order_state));
    }

    @Test
    public void continuingAPaidCardTopUpOpensTheCardOrderTopUp() throws Exception {
        // The device reports NFC as present and enabled before the card order is continued.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        order(1, "00", "1", 3000);
        OrderListDetailActivity detail = openDetail(openList(), 0);
        tap(detail, R.id.btn_myorder_continue);
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(CardRechargeOrderActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isOrder", false));
        assertEquals("0000000000000001", started.getStringExtra("ordid"));
        // The amount is passed on in fen as text, unconverted, and payordid is the order's
        // payinst.
        assertEquals("3000", started.getStringExtra("txmamt"));
        assertEquals(AccountTxns.PAY_BY_ACCOUNT, started.getStringExtra("payordid"));
    }

    @Test
    public void refundingAPaidCardOrderFromTheListReloadsIt() throws Exception {
        // A paid ("1") order of type "22", the only state and type whose row shows the button.
        AccountTxns.Order order = order(1, "22", "1", 4000);
        OrderListActivity screen = openList();
        ListView list = screen.findViewById(R.id.lv_order_list);
        View button = row(list, 0).findViewById(R.id.btn_item_order_pay);
        assertEquals(View.VISIBLE, button.getVisibility());
        // A tap on the row's text opens the detail instead of refunding; that intent is taken off
        // the queue here.
        touch(list, 0);
        assertEquals(OrderListDetailActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        Backend.Txn query = backend.txns.get("OrderQuery"); // a layout pass between the refund's answer and the reload's
        // Wraps the query handler: each OrderQuery first posts a layout pass to the main thread
        // and then answers as before.
        backend.txns.put("OrderQuery", request -> {
            new Handler(Looper.getMainLooper()).post(() -> list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1));
            return query.handle(request);
        });
        button.performClick();
        // The refund runs only once the confirm dialog's OK is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_ok).performClick();
        // Two waits: the first for the refund's reply, the second for the list reload it triggers.
        Servers.awaitReplies();
        Servers.awaitReplies();
        // The refunded 4000 fen is back in the account, and the order state is "9".
        assertEquals(4000, account.balance);
        assertEquals("9", order.ordstate);
        assertFalse(screen.isFinishing());
        assertEquals("退款完成", text(row(list, 0), R.id.tv_item_order_state));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_item_order_pay).getVisibility());
    }

    @Test
    public void olderOrderListPagesAndItsDetailResumesTheCardTopUp() throws Exception {
        // Eleven card orders of 250 fen each; only the newest, order 11, is paid and not yet
        // charged ("1").
        for (int n = 1; n <= 11; n++) {
            order(n, "00", n == 11 ? "1" : "5", 250);
        }
        MyOrderActivity screen = Robolectric.setupActivity(MyOrderActivity.class);
        Servers.awaitReplies();
        // lv_myorder is the pull-to-refresh view; the ListView is taken as its second child.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.lv_myorder)).getChildAt(1);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("已支付，待充值", text(row(list, 0), R.id.tv_myorder_status));
        assertEquals("2.50元", text(row(list, 0), R.id.tv_myorder_price));
        AppConfig.serverUrl = "http://127.0.0.1:1/"; // a pull-up that fails ends its spinner and keeps its page
        AbPullToRefreshView pull = (AbPullToRefreshView) screen.findViewById(R.id.lv_myorder);
        // With the server address pointing at an unreachable port, the pull-up fails; its footer
        // must be hidden again afterwards.
        Screens.pullUp(pull);
        assertEquals(View.GONE, pull.getFooterView().getVisibility());
        AppConfig.serverUrl = backend.url();
        // Calls the pull-up handler directly once the address is restored; the second page adds
        // order 1, giving 11 rows.
        screen.onPullUpToRefresh(null);
        Servers.awaitReplies();
        assertEquals(11, list.getAdapter().getCount());
        // Scrolls back to the top and idles so that row 0 is laid out before touch reads it.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        touch(list, 0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, opened).setup().get();
        assertEquals("2.50元", text(detail, R.id.tv_od_zhanghu));
        assertEquals("2026年12月15日09时30分15秒", text(detail, R.id.tv_od_orderdate));
        detail.findViewById(R.id.btn_od_continue).performClick();
        Intent resumed = shadowOf(detail).getNextStartedActivity();
        assertEquals(CardRechargeActivity.class.getName(), resumed.getComponent().getClassName());
        // The resumed top-up receives the order number, the amount converted to yuan ("2.50") and
        // state 1.
        assertEquals("0000000000000011", resumed.getStringExtra("orderNum"));
        assertEquals("2.50", resumed.getStringExtra("money"));
        assertEquals(1, resumed.getIntExtra("state", 0));
    }

    /** The detail's state text, continue button and customer-service notice, by order state. */
    @Test
    public void detailShowsEachStateWithItsButtonRule() {
        // Each case is checked on a detail screen built from an Order passed as an extra, with no
        // backend request.
        String[][] cases = {
                // ordstate, ordtype, state text, continue shown, notice shown
                {"0", "11", "未支付", "no", "no"},
                {"1", "11", "已支付", "yes", "no"},
                {"1", "00", "已支付", "yes", "no"},
                {"1", "22", "已支付", "no", "no"},
                {"3", "00", "卡操作失败", "no", "yes"},
                {"5", "00", "交易已确认", "no", "no"},
                {"9", "22", "退款完成", "no", "no"},
                {"A", "22", "退款失败", "no", "yes"},
                {"E", "00", "充值待定转人工审核", "no", "yes"},
        };
        for (String[] c : cases) {
            Order order = new Order();
            order.ordid = "1";
            order.ordstate = c[0];
            order.ordtype = c[1];
            Activity detail = Robolectric.buildActivity(OrderListDetailActivity.class,
                    new Intent().putExtra("order", order)).setup().get();
            // The state and type label, e.g. "3/00", is used as the assertion message so a failure
            // names its case.
            String state = c[0] + "/" + c[1];
            assertEquals(state, c[2], text(detail, R.id.tv_state));
            assertEquals(state, "yes".equals(c[3]), detail.findViewById(R.id.btn_myorder_continue).getVisibility() == View.VISIBLE);
            assertEquals(state, "yes".equals(c[4]), detail.findViewById(R.id.tv_recharge_failure).getVisibility() == View.VISIBLE);
        }
    }

    /** The list's state texts, arrow and cancel button by order state and type. */
    @Test
    public void listShowsEachStateWithItsArrowAndCancelRule() throws Exception {
        // A null in the arrow column means the arrow is not checked for that case.
        String[][] cases = {
                // ordstate, ordtype, state text, arrow shown, cancel button shown
                {"1", "22", "已支付", null, "yes"},
                {"1", "00", "已支付", null, "no"},
                {"4", "00", "进行中", "yes", "no"},
                {"5", "11", "交易完成", "no", "no"},
                {"8", "22", "退款申请", "no", "no"},
        };
        for (int i = 0; i < cases.length; i++) {
            // Case i becomes order i + 1, so the newest-first list shows case i at row length − 1
            // − i; e.g. case 0 is row 4.
            order(i + 1, cases[i][1], cases[i][0], 100);
        }
        ListView list = openList().findViewById(R.id.lv_order_list);
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            View row = row(list, cases.length - 1 - i);
            String state = c[0] + "/" + c[1];
            assertEquals(state, c[2], text(row, R.id.tv_item_order_state));
            if (c[3] != null) {
                assertEquals(state, "yes".equals(c[3]), row.findViewById(R.id.iv_arrow).getVisibility() == View.VISIBLE);
            }
            assertEquals(state, "yes".equals(c[4]), row.findViewById(R.id.btn_item_order_pay).getVisibility() == View.VISIBLE);
        }
    }
}
