/*
 * Drives the card reading and top-up screens against the backend, with a SimulatedCard handed to
 * each screen as an NFC intent. The shared before-method registers a user with a trade password
 * and an account, signs that user in through both login helpers, and issues a bound card whose
 * number matches the simulated card. Most tests follow the same order: tap the card, settle the
 * looper and the server replies, act on the screen, tap again, and settle once more. Several tests
 * wrap the backend's ChargeNew handler for a single request sequence number. This makes a refusal,
 * a lost card answer, a lost connection or a card leaving the field happen partway through the
 * exchange.
 */
package com.bm.nfccitycard.activity1.card;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.nfccitycard.CardScreenTest;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity1.HomePagerActivity;
import com.bm.nfccitycard.activity1.personalcentre.OrderListActivity;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.standin.AccountTxns;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.standin.MyCardTxns;
import com.bm.nfccitycard.standin.SimulatedCard;
import com.bm.nfccitycard.activity.CardManageInfoActivity;
import com.bm.nfccitycard.activity.ReadInfoActivity;
import com.bm.nfccitycard.activity.WriteCardInfoActivity;
import com.bm.nfccitycard.activity.maincard.RechargeResultActivity;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.PasswordDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.bm.nfccitycard.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a card and topping it up through the native screens, with the simulated card. */
public class CardReadAndTopUpTest extends CardScreenTest {

    /**
     * Card that each tap intent comes from; its balance and records are in fen and are read back
     * after writes.
     */
    private SimulatedCard card;
    /**
     * Server-side record of the same card number, marked as bound to the signed-in user.
     */
    private MyCardTxns.Card bound;
    /**
     * Server account of the signed-in user, booked with funds in some tests and authorised in the
     * older flow.
     */
    private AccountTxns.Account account;

    /** A signed-in user with a trade password and an account, holding the card. */
    @Before
    public void signIn() throws Exception {
        // Every screen sends its requests to the backend started by the base class, so this must
        // be set before any screen is built.
        AppConfig.serverUrl = backend.url();
        Backend.User user = new Backend.User();
        user.customerno = "10000001";
        user.mobileno = "13800000001";
        user.idno = "230102199001011234";
        user.payPassword = "123456";
        backend.users.add(user);
        account = backend.accounts.account(user.customerno);
        // Both login helpers get the same user id and phone, because the newer and the older
        // screens each read their own helper.
        UserInfoUtil login = UserInfoUtil.init(RuntimeEnvironment.getApplication());
        login.setUserId(user.customerno);
        login.setUserPhone(user.mobileno);
        PersonalHelper older = PersonalHelper.getInstance(RuntimeEnvironment.getApplication());
        older.setUserId(user.customerno);
        older.setUserPhone(user.mobileno);
        // The serial 5678 is zero-padded to eight digits after the prefix, which gives the
        // 16-digit number 1500123400005678 that the bound card and the read screen use.
        card = new SimulatedCard("15001234", 5678, "0000", "20991231", 0x14);
        bound = backend.myCards.issue("230100000001", "1500123400005678", "0000", "普通卡");
        bound.customerno = user.customerno;
    }


    /** Lets the screen's delayed read run, and the backend's replies reach it. */
    private static void settle() throws InterruptedException {
        // Each round moves the main looper clock on by 100 ms and then waits for pending backend
        // replies. Three rounds let a chain of delayed read, request, reply and follow-up step run
        // to its end.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Servers.awaitReplies();
        }
    }

    /** The amount page's choice, as its script (loaded over https) hands it to the "AndroidWebView" bridge. */
    private static void pickAmount(Activity screen, String value) throws Exception {
        // The page must have been loaded over https before its choice is handed on.
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.webview_balance)).getLastLoadedUrl().startsWith("https://"));
        // The bridge object is fetched under the name the page's script uses, and its method is
        // called by reflection because its class is not visible to the test.
        Object bridge = shadowOf((WebView) screen.findViewById(R.id.webview_balance)).getJavascriptInterface("AndroidWebView");
        Method pick = bridge.getClass().getMethod("showInfoFromJs", String.class);
        // setAccessible is needed because the bridge's class may not be public, even though its
        // method is.
        pick.setAccessible(true);
        pick.invoke(bridge, value);
    }

    /** Chooses the amount on the page, pays from the account with the trade password, and taps the card again. */
    private CardRechargeActivity topUp(String yuan, Intent secondTap) throws Exception {
        // The first tap reads the card, and the amount can only be picked after that read has
        // settled.
        CardRechargeActivity screen = Robolectric.buildActivity(CardRechargeActivity.class).setup().get();
        screen.onNewIntent(card.tap());
        settle();
        pickAmount(screen, yuan);
        // Choosing the account payment row before verifying makes the payment come from the
        // account balance, which the trade password dialog then confirms.
        screen.findViewById(R.id.ll_card_pay_shenfen).performClick();
        screen.findViewById(R.id.btn_card_recharge_verify).performClick();
        PasswordDialog password = (PasswordDialog) ShadowDialog.getLatestDialog();
        password.setPassword("123456");
        password.findViewById(R.id.btn_password_confirm).performClick();
        // The payment reply must arrive before the second tap, because that tap starts the write
        // for the paid order.
        Servers.awaitReplies();
        screen.onNewIntent(secondTap);
        settle();
        return screen;
    }

    @Test
    public void aTopUpPaidFromTheAccountRaisesTheCardsBalance() throws Exception {
        // Balances are in fen: the card starts at 300, and the account gets 10000 booked into it.
        card.balance = 300;
        account.book("账户充值", 10000);
        // Choosing 50 yuan, which is 5000 fen, should give a card balance of 300 + 5000 = 5300 and
        // an account balance of 10000 − 5000 = 5000.
        CardRechargeActivity screen = topUp("50", card.tap());

        assertEquals(5300, card.balance);
        assertEquals(5000, account.balance);
        AccountTxns.Order order = backend.accounts.orders.values().iterator().next();
        // State "5" is the order state after a completed write. Other tests expect "1" while the
        // order is paid but not yet written.
        assertEquals("5", order.ordstate);
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(CardRechargeResultActivity.class.getName(), result.getComponent().getClassName());
        CardRechargeResultActivity shown = Robolectric.buildActivity(CardRechargeResultActivity.class, result).setup().get();
        assertEquals("恭喜您，充值成功！", text(shown, R.id.tv_recharge_result));
        assertEquals("50.00元", text(shown, R.id.tv_recharge_money));
    }

    @Test
    public void readingACardShowsItsNumberBalanceAndRecords() throws Exception {
        // A local card is used here, so the shared bound card plays no part. Two records are
        // written to it, one with amount 0 and one with 500.
        SimulatedCard card = new SimulatedCard("15001234", 5678, "0000", "20991231", 0x14);
        card.balance = 1250;
        card.addRecord(1, 0, "06", "20260101", "080000");
        card.addRecord(2, 500, "02", "20260102", "090000");
        ActivityController<ReadCardActivity> controller = Robolectric.buildActivity(ReadCardActivity.class).setup();
        // The tap is given to the already-created activity as a new intent, as a foreground NFC
        // dispatch would do.
        controller.newIntent(card.tap());
        settle();
        ReadCardActivity screen = controller.get();
        assertEquals("1500123400005678", text(screen, R.id.tv_read_card_info_cardno));
        // The balance of 1250 fen is shown as 12.50 yuan.
        assertEquals("12.50元", text(screen, R.id.tv_read_card_info_balance));
        // Only one row is expected from the two records on the card.
        assertEquals(1, ((ListView) screen.findViewById(R.id.lv_read_card_info_list)).getAdapter().getCount());
    }

    @Test
    public void aServerRefusalMidExchangeLeavesTheCardAndOffersTheOrder() throws Exception {
        card.balance = 300;
        account.book("账户充值", 10000);
        // The original handler is kept so that every request except the chosen one still goes
        // through it.
        Backend.Txn charge = backend.txns.get("ChargeNew");
        backend.txns.put("ChargeNew", request -> {
            // The request with reqseq "1", the second round of the write, is refused with a server
            // error, so the card is never credited.
            if ("1".equals(request.get("reqseq"))) {
                throw new Backend.Refusal("000099", "系统异常");
            }
            return charge.handle(request);
        });
        topUp("50", card.tap());

        // The balance stays at 300 and the order stays at state "1", paid but unwritten, so it can
        // still be offered. The failure dialog must be the newest dialog.
        assertEquals(300, card.balance);
        assertEquals("1", backend.accounts.orders.values().iterator().next().ordstate);
        assertEquals("充值失败", dialogTitle());
    }

    @Test
    public void homesRechargeCellOffersTheNfcTopUpOrTheOrdersAndWithoutNfcTheHint() throws Exception {
        // The home screen makes requests while it starts, so their replies are awaited before the
        // grid is used.
        HomePagerActivity home = Robolectric.setupActivity(HomePagerActivity.class);
        Servers.awaitReplies();
        GridView grid = (GridView) home.findViewById(R.id.gv_homepage_list);
        Class<?>[] screens = {CardRechargeActivity.class, OrderListActivity.class};
        for (int item = 0; item < 2; item++) {
            // The sixth cell, at position 5, is clicked again on each pass. Dialog item 0 should
            // start the NFC top-up screen and item 1 the order list.
            grid.performItemClick(grid.getChildAt(5), 5, 5);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            assertEquals(screens[item].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // A phone without NFC gets the hint screen.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        grid.performItemClick(grid.getChildAt(5), 5, 5);
        Intent hint = shadowOf(home).getNextStartedActivity();
        assertEquals(NoCardRechargeActivity.class.getName(), hint.getComponent().getClassName());
        assertEquals("卡片充值", text(Robolectric.buildActivity(NoCardRechargeActivity.class, hint).setup().get(), R.id.tv_titlebar_title));
    }

    @Test
    public void theAmountPageCopyShowsThePagesChoice() throws Exception {
        // The page's choice of "30" is passed through the bridge, and the screen is expected to
        // echo it back as a toast.
        BalanceWebActivity screen = Robolectric.setupActivity(BalanceWebActivity.class);
        pickAmount(screen, "30");
        assertEquals("30", ShadowToast.getTextOfLatestToast());
    }

    /** A card order paid from the account and not yet written to the card. */
    private AccountTxns.Order paidOrder(long fen) {
        AccountTxns.Order order = new AccountTxns.Order();
        order.ordid = "0000000000000009";
        order.customerno = "10000001";
        order.ordtype = "00";
        order.ordstate = "1";
        order.cardno = "1500123400005678";
        order.txmamt = fen;
        backend.accounts.orders.put(order.ordid, order);
        return order;
    }

    /**
     * Reads the title view of the newest dialog. It only works for dialogs whose layout has the
     * confirm title view.
     */
    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_title)).getText().toString();
    }

    @Test
    public void aLostAnswerIsSettledThroughCardManageOnTheSameCardOnly() throws Exception {
        card.balance = 100;
        // The card holds 100 fen and the paid order is for 700, so a completed write should leave
        // the card at 800.
        AccountTxns.Order order = paidOrder(700);
        // The card's last answer (its TAC) never reaches the server.
        Backend.Txn charge = backend.txns.get("ChargeNew");
        backend.txns.put("ChargeNew", request -> {
            // On the third round, reqseq "2", the list that carries the card's last answer is
            // emptied before the original handler sees it, so the server cannot confirm the write.
            if ("2".equals(request.get("reqseq"))) {
                request.put("lstapdulist", "");
            }
            return charge.handle(request);
        });
        // The screen is opened for an existing order: the intent carries the order id, the amount
        // in fen and a payment order id, so no new payment is made.
        CardRechargeOrderActivity screen = Robolectric.buildActivity(CardRechargeOrderActivity.class, new Intent()
                .putExtra("isOrder", true).putExtra("ordid", order.ordid).putExtra("txmamt", "700").putExtra("payordid", "30000004"))
                .setup().get();
        // The first tap reads the card. The password confirm then starts the charge, and the
        // second tap runs the write whose last answer is lost.
        screen.onNewIntent(card.tap());
        settle();
        screen.findViewById(R.id.btn_card_recharge_verify).performClick();
        PasswordDialog password = (PasswordDialog) ShadowDialog.getLatestDialog();
        password.setPassword("123456");
        password.findViewById(R.id.btn_password_confirm).performClick();
        screen.onNewIntent(card.tap());
        settle();
        // After the lost answer, the screen shows the exception dialog, and the order stays at
        // state "1".
        assertEquals("充值异常", dialogTitle());
        assertEquals("1", order.ordstate);

        // A card with a different serial, 9999, is turned away with the dialog asking for the
        // earlier card, and nothing is written to it.
        screen.onNewIntent(new SimulatedCard("15001234", 9999, "0000", "20991231", 0).tap());
        settle();
        assertEquals("请贴之前充值的卡片", dialogTitle());

        // Tapping the same card again settles the order without charging it twice: the balance is
        // 100 + 700 = 800 fen, and the result screen gets status "1".
        screen.onNewIntent(card.tap());
        settle();
        assertEquals(800, card.balance);
        assertEquals("5", order.ordstate);
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(CardRechargeResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("1", result.getStringExtra("status"));
        // The card's real balance: the one read before the charge, plus the order.
        CardRechargeResultActivity shown = Robolectric.buildActivity(CardRechargeResultActivity.class, result).setup().get();
        // 800 fen is shown as 8.00 yuan. This is the balance read before the charge plus the order
        // amount, not a second credit.
        assertEquals("8.00元", text(shown, R.id.tv_recharge_balance));
    }

    @Test
    public void anM1CardIsRefusedAHighSerialIsReadAndNoTapClosesTheScreen() throws Exception {
        ReadCardActivity screen = Robolectric.buildActivity(ReadCardActivity.class).setup().get();
        // A Mifare Classic tap must be refused with a toast. The card number view stays empty, and
        // the screen stays open.
        screen.onNewIntent(SimulatedCard.tapM1());
        settle();
        assertEquals("M1卡不支持", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.tv_read_card_info_cardno));
        assertFalse(screen.isFinishing());
        // The number's last half is a 32-bit serial, also above 0x7FFFFFFF.
        ReadCardActivity read = Robolectric.buildActivity(ReadCardActivity.class).setup().get();
        // The serial 0x90000000 has its top bit set. Read as unsigned it is 2415919104, which
        // follows the prefix in the card number, where a signed int would be negative.
        read.onNewIntent(new SimulatedCard("15001234", 0x90000000, "0000", "20991231", 0).tap());
        settle();
        assertEquals("150012342415919104", text(read, R.id.tv_read_card_info_cardno));
        // All screens share the main looper clock. After 121 s with no tap, the first screen,
        // which only ever saw the refused card, is expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(121));
        assertTrue(screen.isFinishing());
    }

    /** The screen's started activity, opened with its intent and a tap of the card. */
    private Activity tapIn(Activity screen) throws Exception {
        // The caller must have started an activity for a result. Its class is loaded by name, so
        // the same helper serves the read, write and card-manage screens.
        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        // The card is tapped on the started screen, and after settling, that screen's result code
        // and intent are handed back to the caller. A second settle lets the caller act on them.
        controller.newIntent(card.tap());
        settle();
        shadowOf(screen).receiveResult(next, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
        settle();
        return controller.get();
    }

    @Test
    public void theOlderReadShowsTheCardsBalanceAndRecords() throws Exception {
        // The single record of 500 fen should give one row in the older screen's record list. The
        // balance of 1250 fen should show as 12.50 yuan.
        card.balance = 1250;
        card.addRecord(1, 500, "02", "20260102", "090000");
        com.bm.nfccitycard.activity.maincard.ReadCardInfoActivity screen =
                Robolectric.setupActivity(com.bm.nfccitycard.activity.maincard.ReadCardInfoActivity.class);
        assertEquals(ReadInfoActivity.class, tapIn(screen).getClass());
        assertEquals("12.50元", text(screen, R.id.tv_rci_cardbalance));
        assertEquals(1, ((ListView) screen.findViewById(R.id.lv_rci_traderecord)).getAdapter().getCount());
    }

    /** The older top-up: reads the card of 3.00 yuan and orders 0.29 yuan from the account. */
    private com.bm.nfccitycard.activity.maincard.CardRechargeActivity olderOrder() throws Exception {
        card.balance = 300;
        // The older flow pays from the account only when the account is marked authorised.
        account.authorised = true;
        com.bm.nfccitycard.activity.maincard.CardRechargeActivity screen =
                Robolectric.setupActivity(com.bm.nfccitycard.activity.maincard.CardRechargeActivity.class);
        assertEquals(ReadInfoActivity.class, tapIn(screen).getClass());
        // The older screen shows the card number padded with four leading zeros to 20 digits.
        assertEquals("00001500123400005678", text(screen, R.id.tv_rci_cardno));
        ((TextView) screen.findViewById(R.id.et_cr_money)).setText("0.29");
        screen.findViewById(R.id.btn_cr_confirm).performClick();
        Servers.awaitReplies();
        // After the order reply, the screen waits a short delay before starting the write screen.
        // Advancing the clock by one second lets that start happen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return screen;
    }

    @Test
    public void theOlderTopUpReadsOrdersAndWritesTheCard() throws Exception {
        com.bm.nfccitycard.activity.maincard.CardRechargeActivity screen = olderOrder();
        assertEquals(WriteCardInfoActivity.class, tapIn(screen).getClass());

        // The card started at 300 fen and the order was 0.29 yuan, so the write leaves it at 329.
        // The order reaches state "5", and the result screen is started.
        assertEquals(329, card.balance);
        assertEquals("5", backend.accounts.orders.values().iterator().next().ordstate);
        assertEquals(RechargeResultActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOlderTopUpStaysWhenTheWriteFindsNfcTurnedOff() throws Exception {
        // The screen is opened with state 1, an order number and an amount, and the first tapIn
        // reads the card for it.
        com.bm.nfccitycard.activity.maincard.CardRechargeActivity screen = Robolectric.buildActivity(
                com.bm.nfccitycard.activity.maincard.CardRechargeActivity.class, new Intent().putExtra("state", 1)
                        .putExtra("orderNum", "0000000000000011").putExtra("money", "2.50")).setup().get();
        tapIn(screen);
        // NFC is turned off before the write screen is created. Because only create runs, the
        // screen's result reaches the caller before any tap.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        Intent write = shadowOf(screen).getNextStartedActivityForResult().intent;
        WriteCardInfoActivity writer = Robolectric.buildActivity(WriteCardInfoActivity.class, write).create().get();
        shadowOf(screen).receiveResult(write, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
        // The caller must show the NFC hint and stay open rather than finish.
        assertEquals("请打开NFC", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theOlderRewriteAfterALostAnswerReturnsTheBalanceWithItsFen() throws Exception {
        com.bm.nfccitycard.activity.maincard.CardRechargeActivity screen = olderOrder();
        // The card's last answer (its TAC) never reaches the server.
        Backend.Txn charge = backend.txns.get("ChargeNew");
        backend.txns.put("ChargeNew", request -> {
            // With the last answer emptied on reqseq "2", the write cannot be confirmed.
            // Confirming the dialog that follows starts the card-manage rewrite.
            if ("2".equals(request.get("reqseq"))) {
                request.put("lstapdulist", "");
            }
            return charge.handle(request);
        });
        tapIn(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_ok).performClick();
        assertEquals(CardManageInfoActivity.class, tapIn(screen).getClass());
        // The rewrite passes on the balance including the fen of the order: 300 + 29 = 329, shown
        // as 3.29.
        assertEquals("3.29", shadowOf(screen).getNextStartedActivity().getStringExtra("balance"));
    }

    @Test
    public void theOlderWriteTakesOneTapAtATimeAndATapAfterALostConnectionGoesOn() throws Exception {
        // The write screen's intent is taken from the order, but the screen is built here so that
        // taps can be sent to it directly.
        Intent next = shadowOf(olderOrder()).getNextStartedActivityForResult().intent;
        // The connection is lost once the server has answered the first round.
        Backend.Txn charge = backend.txns.get("ChargeNew");
        backend.txns.put("ChargeNew", request -> {
            // After the server has answered round "0", the base URL points at a closed local port,
            // so the next round cannot reach the server.
            if ("0".equals(request.get("reqseq"))) {
                AppConfig.serverUrl = "http://127.0.0.1:1/";
            }
            return charge.handle(request);
        });
        ActivityController<WriteCardInfoActivity> write = Robolectric.buildActivity(WriteCardInfoActivity.class, next).setup();
        // Two taps are sent before settling. The test expects only one exchange to run at a time,
        // so the second tap must not start a parallel write.
        write.newIntent(card.tap());
        write.newIntent(card.tap());
        settle();
        // Once the URL is restored, a further tap has to continue the same order to 329 fen and
        // end the screen with RESULT_OK.
        AppConfig.serverUrl = backend.url();
        write.newIntent(card.tap());
        settle();
        assertEquals(329, card.balance);
        assertEquals(Activity.RESULT_OK, shadowOf(write.get()).getResultCode());
    }

    @Test
    public void aCardThatLeavesMidExchangeSendsNothingItFailedAndIsOfferedTheRewrite() throws Exception {
        com.bm.nfccitycard.activity.maincard.CardRechargeActivity screen = olderOrder();
        // The card leaves once the server has answered the first round of the write.
        List<String> rounds = new ArrayList<>();
        for (String txncode : new String[]{"ChargeNew", "CardManage"}) {
            Backend.Txn txn = backend.txns.get(txncode);
            // The loop variable is captured per iteration, and each wrapper delegates to the
            // handler it replaced.
            backend.txns.put(txncode, request -> {
                rounds.add(txncode + request.get("reqseq"));
                Map<String, Object> answer = txn.handle(request);
                // The card leaves only after the server has answered the first write round, so the
                // card misses the next command.
                if ("ChargeNew0".equals(txncode + request.get("reqseq"))) {
                    card.leave();
                }
                return answer;
            });
        }
        tapIn(screen);
        assertEquals("充值未完成", dialogTitle());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_ok).performClick();
        ActivityController<CardManageInfoActivity> rewrite = Robolectric.buildActivity(CardManageInfoActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup();
        // Two taps are sent to the rewrite screen, and the card leaves before its first round is
        // answered.
        rewrite.newIntent(card.tap());
        rewrite.newIntent(card.tap());
        card.leave(); // after the second tap, before the rewrite's first round is answered
        settle();
        // Exactly one round of each exchange reaches the server. After the card leaves, neither
        // screen sends a failure report.
        assertEquals(Arrays.asList("ChargeNew0", "CardManage0"), rounds);
        // The rewrite ends cancelled, and the card keeps its 300 fen.
        assertTrue(rewrite.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rewrite.get()).getResultCode());
        assertEquals(300, card.balance);
    }
}
