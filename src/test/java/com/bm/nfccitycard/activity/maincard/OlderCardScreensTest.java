/*
 * Drives the older card screens under Robolectric against a local backend that each test starts
 * and stops. ShadowCardIsoDep is installed so that a SimulatedCard tap can be read as an IsoDep
 * tag. Each test signs in a seeded user whose stored login is real-name certified and issues one
 * card that starts with no owner. Tests bind that card either by setting customerno or through the
 * binding screen, then type and tap through screens. They assert on toasts, started intents and
 * the backend card record, which the screens change. Servers.awaitReplies is called wherever a
 * reply arrives after the action that sent it.
 */
package com.bm.nfccitycard.activity.maincard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity.UploadIdCardActivity;
import com.bm.nfccitycard.bean.LoginRegisterBean;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.standin.MyCardTxns;
import com.bm.nfccitycard.standin.ShadowCardIsoDep;
import com.bm.nfccitycard.standin.SimulatedCard;
import com.bm.nfccitycard.util.PersonalHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.bm.nfccitycard.Screens.open;
import static com.bm.nfccitycard.Screens.seed;
import static com.bm.nfccitycard.Screens.tap;
import static com.bm.nfccitycard.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My cards through the older screens: list, bind with the in-card number read over NFC, unbind, loss report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class OlderCardScreensTest {

    /**
     * Per-test state set in startBackend. The tests read and write customerno and cardstatus on
     * this one issued card to check what the screens did.
     */
    private Backend backend;
    private Backend.User user;
    private LoginRegisterBean login;
    private MyCardTxns.Card card;

    @Before
    public void startBackend() throws Exception {
        // Servers.start must come first, because seed and issue below write into the backend it
        // returns.
        backend = Servers.start();
        user = seed(backend, "13800000002", "older_user", null);
        // The backend copy of ifcert is set here, while login.ifcert below is the local copy that
        // PersonalHelper stores. The first test flips only the local copy to reach the upload
        // path.
        user.ifcert = "1";
        login = new LoginRegisterBean();
        login.customerno = user.customerno;
        login.mobileno = user.mobileno;
        login.idno = "230102199001011234";
        login.ifcert = 1;
        // signIn writes the current login into PersonalHelper, so it must follow the field
        // assignments above. Calling it again after editing login is how a test changes what the
        // screens read.
        signIn();
        // Issues the card with face number 230100000002 and in-card number 1500123400005678. It
        // has no owner until a test sets customerno, which is why the failed-binding test can
        // expect customerno to stay null.
        card = backend.myCards.issue("230100000002", "1500123400005678", "A0", "记名卡");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Stores the login bean and its phone in the PersonalHelper singleton, where the screens look
     * up the signed-in user.
     */
    private void signIn() {
        PersonalHelper helper = PersonalHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.setUserInfo(login);
        helper.setUserPhone(login.mobileno);
    }


    /**
     * Consumes the next intent the activity started and returns its target class. If nothing was
     * started, getComponent is called on null and the test fails with a NullPointerException.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Asks the adapter for a fresh view of position 0 (convertView null), so each call gives a new
     * row bound to the first card rather than the view the ListView holds.
     */
    private static View row(MyCardActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.lv_nfccard_detail);
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void myCardsListsTheBoundCardsAndOffersUnbindAndLoss() throws Exception {
        // Setting the owner directly puts the card in this user's list without going through the
        // binding screen.
        card.customerno = user.customerno;
        MyCardActivity screen = open(MyCardActivity.class, new Intent());
        assertEquals("卡面卡号:230100000002", ((TextView) row(screen).findViewById(R.id.tv_mycard_cardnum)).getText().toString());
        row(screen).findViewById(R.id.tv_mycard_unwrap).performClick();
        // Confirming the unbind dialog sends a request, and the unbind screen is started only from
        // its reply. That is why the reply is awaited before the started intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Servers.awaitReplies();
        Intent unbind = shadowOf(screen).getNextStartedActivity();
        assertEquals(UnBindingMsgCodeActivity.class.getName(), unbind.getComponent().getClassName());
        // The unbind screen receives the in-card number as cardno, not the face number.
        assertEquals("1500123400005678", unbind.getStringExtra("cardno"));
        // With ifcert 1 in the stored login, the loss click opens the loss flow directly, passing
        // from=1 and the card type.
        row(screen).findViewById(R.id.tv_mycard_loss).performClick();
        Intent loss = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, loss.getIntExtra("from", 0));
        assertEquals("记名卡", loss.getStringExtra("cardtype"));
        // Only the stored login changes and the list is not reloaded. The same loss click then
        // goes to UploadIdCardActivity, so certification is read from PersonalHelper at click
        // time.
        login.ifcert = 0;
        signIn();
        row(screen).findViewById(R.id.tv_mycard_loss).performClick();
        assertEquals(UploadIdCardActivity.class.getName(), started(screen));
    }

    @Test
    public void myCardsReloadsOnReturnAndRecycledRowsShowTheirOwnCard() throws Exception {
        card.customerno = user.customerno;
        // A second card marked LOST gives the list one lost row (position 1) next to the active
        // one (position 0).
        MyCardTxns.Card lost = backend.myCards.issue("230100000003", "1500123400005679", "A0", "记名卡");
        lost.customerno = user.customerno;
        lost.cardstatus = MyCardTxns.LOST;
        // setup runs create, start and resume; the awaited reply fills the list.
        ActivityController<MyCardActivity> controller = Robolectric.buildActivity(MyCardActivity.class).setup();
        Servers.awaitReplies();
        ListView list = (ListView) controller.get().findViewById(R.id.lv_nfccard_detail);
        // The lost card's row view is passed as convertView for position 0. Row 0 must still show
        // the action layout and hide the state label, so the adapter has to reset both
        // visibilities on every bind, not only set them for lost cards.
        View lostRow = list.getAdapter().getView(1, null, list);
        View reused = list.getAdapter().getView(0, lostRow, list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.ll_mycard_containlayout).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.tv_mycard_state).getVisibility());
        // onRestart triggers a reload. Right after it, before any reply, the adapter's size must
        // still match what the ListView was last told.
        controller.pause().stop().restart();
        assertEquals(list.getAdapter().getCount(), list.getCount()); // else the list's next layout throws
        Servers.awaitReplies();
        // Once the reload reply is handled the list holds exactly the two cards again, not four
        // appended ones.
        assertEquals(2, list.getCount());
    }

    @Test
    public void bindingWithNfcOffDispatchesTagsOnceTheUserTurnsItOn() throws Exception {
        // Declaring the NFC feature makes NfcAdapter.getDefaultAdapter return an adapter. The
        // adapter starts disabled, so setup sends the user to the NFC settings screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        ActivityController<CardBindingActivity> controller = Robolectric.buildActivity(CardBindingActivity.class).setup();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        shadowOf(nfc).setEnabled(true);
        // pause then resume re-runs the screen's resume logic now that NFC is on. The shadow's
        // getIntent is the PendingIntent registered for foreground dispatch.
        controller.pause().resume();
        assertNotNull(shadowOf(nfc).getIntent()); // a null intent throws on a device
    }

    @Test
    public void bindingACardReadsItsInCardNumberOverNfc() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        ActivityController<CardBindingActivity> controller = Robolectric.buildActivity(CardBindingActivity.class).setup();
        CardBindingActivity screen = controller.get();
        // newIntent delivers the tag intent as if the card had been tapped. The read in-card
        // number is the first argument followed by the second zero-padded to eight digits:
        // 15001234 and 5678 give 1500123400005678.
        controller.newIntent(new SimulatedCard("15001234", 5678, "0000", "20991231", 0x14).tap());
        assertEquals("1500123400005678", ((TextView) screen.findViewById(R.id.et_cardbinding_insidenum)).getText().toString());
        type(screen, R.id.et_cardbinding_num, "230100000002");
        type(screen, R.id.et_cardbinding_resetnum, "230100000002");
        tap(screen, R.id.btn_cardbingding_getmsgcode);
        // smsCode returns the code the backend issued for this phone and business type, so the
        // get-code tap must come first.
        type(screen, R.id.et_cardbingding_msgcode, backend.smsCode(user.mobileno, "CardBind_0"));
        tap(screen, R.id.btn_certafication_next);
        assertEquals("卡片绑定成功", ShadowToast.getTextOfLatestToast());
        // A successful bind writes the signed-in user's customerno onto the issued card.
        assertEquals(user.customerno, card.customerno);
    }

    @Test
    public void unbindingACardTakesTheSmsCode() throws Exception {
        card.customerno = user.customerno;
        // Without a from extra the screen unbinds, using the CardBind_1 SMS type; from=1 in the
        // next test switches it to a loss report.
        UnBindingMsgCodeActivity screen = open(UnBindingMsgCodeActivity.class, new Intent()
                .putExtra("cardfaceno", "230100000002").putExtra("cardno", "1500123400005678"));
        tap(screen, R.id.btn_unbindingcard_getmsg);
        type(screen, R.id.et_unbindingcard_msg, backend.smsCode(user.mobileno, "CardBind_1"));
        tap(screen, R.id.btn_unbindingcard_sure);
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // Unbinding clears the card's owner and finishes the screen.
        assertNull(card.customerno);
    }

    @Test
    public void reportingALossShowsItsResult() throws Exception {
        card.customerno = user.customerno;
        UnBindingMsgCodeActivity screen = open(UnBindingMsgCodeActivity.class, new Intent().putExtra("from", 1)
                .putExtra("cardfaceno", "230100000002").putExtra("cardno", "1500123400005678").putExtra("cardtype", "记名卡"));
        tap(screen, R.id.btn_unbindingcard_getmsg);
        type(screen, R.id.et_unbindingcard_msg, backend.smsCode(user.mobileno, "CardLosser"));
        tap(screen, R.id.btn_unbindingcard_sure);
        // The loss report changes the card status on the backend. The screen then starts
        // CardBindingResultActivity, which is built from that intent.
        assertEquals(MyCardTxns.LOST, card.cardstatus);
        CardBindingResultActivity result = open(CardBindingResultActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("卡面卡号:230100000002", ((TextView) result.findViewById(R.id.tv_cardbindingresult_cardnum)).getText().toString());
        assertEquals("卡片类型记名卡", ((TextView) result.findViewById(R.id.tv_cardbindingresult_cardtype)).getText().toString());
        // The system serial number shown on the result screen is always 12 digits in this flow.
        assertTrue(((TextView) result.findViewById(R.id.tv_cardbindingresult_systemnum)).getText().toString().matches("系统流水号:\\d{12}"));
    }

    @Test
    public void aUserWithoutRealNameUploadsTheIdCardFirst() throws Exception {
        // Reached when the stored login is not certified; the extras carry the card through to the
        // loss screen afterwards.
        UploadIdCardActivity screen = open(UploadIdCardActivity.class, new Intent()
                .putExtra("cardfaceno", "230100000002").putExtra("cardno", "1500123400005678").putExtra("cardtype", "记名卡"));
        tap(screen, R.id.btn_uploadidcard_next);
        assertEquals("请上传照片", ShadowToast.getTextOfLatestToast());
        // The photo dialog's btn_takephoto2 starts a pick for result. The returned content Uri
        // makes the screen start a crop, and the crop's data extra bitmap becomes the ID photo.
        tap(screen, R.id.iv_uploadidcard_idcard);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_takephoto2).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(340, 340, Bitmap.Config.ARGB_8888)));
        // The checks run in order, photo first and ID number second, so each tap shows only the
        // first missing item.
        tap(screen, R.id.btn_uploadidcard_next);
        assertEquals("请输入身份证号", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_uploadidcard_text, "230102199001011234");
        tap(screen, R.id.btn_uploadidcard_next);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(UnBindingMsgCodeActivity.class.getName(), next.getComponent().getClassName());
        // The next screen gets the URL of the uploaded photo under the backend's files/ path, so
        // the upload is done before the loss screen opens.
        assertTrue(next.getStringExtra("url").startsWith(backend.url() + "files/"));
        assertEquals(1, next.getIntExtra("from", 0));
    }

    @Test
    public void bindingChecksTheFaceNumberAndTheCardRead() throws Exception {
        // NFC is not enabled here, so the in-card number is typed by hand rather than read from a
        // tag.
        CardBindingActivity screen = open(CardBindingActivity.class, new Intent());
        // 11 digits fails the 12-digit face-number check before anything else is looked at.
        type(screen, R.id.et_cardbinding_num, "23010000000");
        tap(screen, R.id.btn_certafication_next);
        assertEquals("卡面卡号为12位", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_cardbinding_num, "230100000002");
        type(screen, R.id.et_cardbinding_resetnum, "230100000003");
        tap(screen, R.id.btn_certafication_next);
        assertEquals("两次输入不一致", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_cardbinding_resetnum, "230100000002");
        // This in-card number ends in 5679 and does not belong to face number 230100000002. The
        // server rejects the pair only at the final step, after an SMS code is entered.
        type(screen, R.id.et_cardbinding_insidenum, "1500123400005679");
        tap(screen, R.id.btn_cardbingding_getmsgcode);
        type(screen, R.id.et_cardbingding_msgcode, backend.smsCode(user.mobileno, "CardBind_0"));
        tap(screen, R.id.btn_certafication_next);
        assertEquals("卡面号与卡内号不符", ShadowToast.getTextOfLatestToast());
        // The rejected bind leaves the card without an owner.
        assertNull(card.customerno);
    }
}
