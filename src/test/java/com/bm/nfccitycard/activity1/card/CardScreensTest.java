/*
 * Drives the activity1 card screens against a backend started and stopped for each test: listing
 * bound cards, binding, unbinding, reporting a loss, and listing card transactions. The setup
 * seeds a user, signs them in with the cert flag "0", and issues one card that is unbound until a
 * test sets its owner. The helpers run the shared steps: picking a generated picture from the
 * gallery and waiting for its upload, checking the uploaded picture by its size, and typing the
 * SMS code the backend sent for a given SMS type. Each test then asserts on the newest toast or
 * dialog title and on the backend's card record.
 */
package com.bm.nfccitycard.activity1.card;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.Servers;
import com.bm.nfccitycard.activity1.CopyActivity;
import com.bm.nfccitycard.activity1.StaticPageActivity;
import com.bm.nfccitycard.standin.Backend;
import com.bm.nfccitycard.standin.MyCardTxns;
import com.bm.nfccitycard.util.UserInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import static com.bm.nfccitycard.Screens.open;
import static com.bm.nfccitycard.Screens.seed;
import static com.bm.nfccitycard.Screens.tap;
import static com.bm.nfccitycard.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** My cards: list, bind, unbind, report loss and card transactions through the activity1 screens. */
@RunWith(RobolectricTestRunner.class)
public class CardScreensTest {

    /**
     * A new backend is started for each test and stopped after it, so card and user records do not
     * carry over.
     */
    private Backend backend;
    private Backend.User user;
    private MyCardTxns.Card card;

    @Before
    public void startBackend() throws Exception {
        backend = Servers.start();
        user = seed(backend, "13800000001", "card_user", null);
        UserInfoUtil info = UserInfoUtil.init(RuntimeEnvironment.getApplication());
        info.setUserId(user.customerno);
        info.setUserPhone(user.mobileno);
        // Cert "0" makes the loss report ask for an ID photo. A test sets it to "1" to see the
        // photo section hidden.
        info.setUserCert("0");
        card = backend.myCards.issue("230100000001", "1500123400005678", "0000", "普通卡");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }


    /** Picks a picture in the gallery (a file: URI, as file managers give) and waits for its upload. */
    private static void pickPicture(Activity activity, int selectButton) throws Exception {
        // A 40 × 30 JPEG is written under the cache directory and then handed back as a file: URI,
        // so the upload path must handle file URIs.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storage/card.jpg");
        picture.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.findViewById(selectButton).performClick();
        // The select button opens a popup, and its gallery button must start an ACTION_PICK
        // activity for a result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_from_gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // After the result is returned, the screen uploads the picture. The upload reply is
        // awaited so that the backend record already holds the picture's URL.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Servers.awaitReplies();
    }

    /** The picture at the URL is the one picked (40 x 30). */
    private static void assertPicked(String url) throws IOException {
        // The URL is read from the backend, and matching 40 × 30 shows the stored picture is the
        // one that was picked.
        BufferedImage picture = ImageIO.read(new URL(url));
        assertEquals(40, picture.getWidth());
        assertEquals(30, picture.getHeight());
    }

    /** Sends the SMS code and types the one the backend sent. */
    private void smsCode(Activity activity, int sendButton, int codeEdit, String smstype) throws InterruptedException {
        tap(activity, sendButton);
        // The code is taken from the backend by phone number and SMS type. It exists only after
        // the send button's request has gone through.
        type(activity, codeEdit, backend.smsCode(user.mobileno, smstype));
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm_title)).getText().toString();
    }

    @Test
    public void myCardsListsTheBoundCardsAndEachRowOpensItsAction() throws Exception {
        card.customerno = user.customerno;
        // operateCode 0 makes the row button open the unbind screen, and 1 opens the loss report
        // screen. In both cases the card number and type description are passed on.
        for (int operateCode : new int[] {0, 1}) {
            MyCardActivity screen = open(MyCardActivity.class, new Intent().putExtra("operateCode", operateCode));
            ListView list = (ListView) screen.findViewById(R.id.lv_my_card_list);
            // The row is built through the adapter directly, so no list layout pass is needed.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("230100000001", ((TextView) row.findViewById(R.id.tv_card_faceno)).getText().toString());
            row.findViewById(R.id.btn_card_operate).performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals((operateCode == 0 ? CardJieActivity.class : CardGuaShiActivity.class).getName(), next.getComponent().getClassName());
            assertEquals("1500123400005678", next.getStringExtra("cardno"));
            assertEquals("普通卡", next.getStringExtra("cardtypedesc"));
        }
    }

    @Test
    public void bindingACardTakesItsFaceNumberTwiceAPhotoAndTheSmsCode() throws Exception {
        CardBangActivity screen = open(CardBangActivity.class, new Intent());
        type(screen, R.id.et_card_bang_card, "230100000001");
        type(screen, R.id.et_card_bang_verify_card, "230100000001");
        // The picture must be picked after the face numbers are typed and before the code is sent.
        // Binding then sets the card's owner and stores the uploaded photo's URL.
        pickPicture(screen, R.id.btn_card_bang_select_pic);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_card_bang_select_pic).getVisibility());
        smsCode(screen, R.id.btn_card_bang_verifyCode, R.id.et_card_bang_verifyCode, "CardBind_0");
        tap(screen, R.id.btn_card_bang_verify);
        assertEquals("恭喜你绑定成功", dialogTitle());
        assertEquals(user.customerno, card.customerno);
        assertPicked(card.cardphoto);
    }

    @Test
    public void unbindingACardTakesTheSmsCode() throws Exception {
        card.customerno = user.customerno;
        CardJieActivity screen = open(CardJieActivity.class, new Intent()
                .putExtra("cardfaceno", "230100000001").putExtra("cardno", "1500123400005678"));
        assertEquals("你即将解绑的卡面号为：230100000001", ((TextView) screen.findViewById(R.id.tv_card_jie_card)).getText().toString());
        // Unbinding uses SMS type "CardBind_1" rather than "CardBind_0", and on success it clears
        // the card's owner.
        smsCode(screen, R.id.btn_card_jie_verifyCode, R.id.et_card_jie_verifyCode, "CardBind_1");
        tap(screen, R.id.btn_card_jie_verify);
        assertEquals("恭喜你解绑成功", dialogTitle());
        assertNull(card.customerno);
    }

    @Test
    public void reportingALossWithoutRealNameSendsTheIdPhoto() throws Exception {
        card.customerno = user.customerno;
        CardGuaShiActivity screen = open(CardGuaShiActivity.class, new Intent().putExtra("cardfaceno", "230100000001")
                .putExtra("cardno", "1500123400005678").putExtra("cardtypedesc", "普通卡"));
        // The agreement link opens the static page with operation "guashi".
        screen.findViewById(R.id.tv_guashi_agreement).performClick();
        Intent agreement = shadowOf(screen).getNextStartedActivity();
        assertEquals(StaticPageActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("guashi", agreement.getStringExtra("operation"));
        pickPicture(screen, R.id.btn_card_guashi_select_pic);
        smsCode(screen, R.id.btn_card_guashi_verifyCode, R.id.et_card_guashi_verifyCode, "CardLosser");
        ((CheckBox) screen.findViewById(R.id.cb_guashi_agreement)).setChecked(true);
        tap(screen, R.id.btn_card_guashi_verify);
        // With cert "0", the report stores the uploaded ID photo, moves the card to
        // ID_UNDER_REVIEW, and sets the saved cert flag to "1".
        assertEquals("挂失成功", dialogTitle());
        assertEquals(MyCardTxns.ID_UNDER_REVIEW, card.cardstatus);
        assertPicked(card.iccardurl);
        assertEquals("1", UserInfoUtil.init(screen).getUserCert());
    }

    @Test
    public void aLossReportNeedsThePhotoWithoutRealNameAndTheAgreement() throws Exception {
        card.customerno = user.customerno;
        Intent intent = new Intent().putExtra("cardfaceno", "230100000001").putExtra("cardno", "1500123400005678");
        CardGuaShiActivity screen = open(CardGuaShiActivity.class, intent);
        // The photo check comes before the agreement check. The first attempt, with cert "0" and
        // no photo, must stop at the photo toast even though the box is ticked.
        type(screen, R.id.et_card_guashi_verifyCode, "123456");
        ((CheckBox) screen.findViewById(R.id.cb_guashi_agreement)).setChecked(true);
        tap(screen, R.id.btn_card_guashi_verify);
        assertEquals("请上传照片", ShadowToast.getTextOfLatestToast());
        // The screen is reopened after the flag is set, because the photo section's visibility is
        // decided when the screen is created.
        UserInfoUtil.init(screen).setUserCert("1");
        screen = open(CardGuaShiActivity.class, intent);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_card_guashi_select_pic_main).getVisibility());
        type(screen, R.id.et_card_guashi_verifyCode, "123456");
        tap(screen, R.id.btn_card_guashi_verify);
        // With no photo needed and the box unticked, the agreement toast is shown, and the card
        // stays IN_USE.
        assertEquals("是否同意协议", ShadowToast.getTextOfLatestToast());
        assertEquals(MyCardTxns.IN_USE, card.cardstatus);
    }

    @Test
    public void aGalleryAnswerWithoutAPictureUploadsNothing() throws Exception {
        Activity[] screens = {open(CardGuaShiActivity.class, new Intent()), open(CardBangActivity.class, new Intent())};
        int[] buttons = {R.id.btn_card_guashi_select_pic, R.id.btn_card_bang_select_pic};
        for (int i = 0; i < 2; i++) {
            screens[i].findViewById(buttons[i]).performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_from_gallery).performClick();
            // A RESULT_OK answer with null data must end in the upload failure toast, with the
            // progress dialog no longer showing, on both screens.
            shadowOf(screens[i]).receiveResult(shadowOf(screens[i]).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            Servers.awaitReplies();
            assertEquals("网络异常，图片上传失败!请稍后尝试....", ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void cardTransactionsOfThePickedCard() throws Exception {
        card.customerno = user.customerno;
        // Two records are added: a spend of 200 fen and then a recharge of 5000. The recharge is
        // expected at the top of the list as 50.00 yuan, so newer records come first.
        backend.myCards.record("1500123400005678", "消费", 200);
        backend.myCards.record("1500123400005678", "充值", 5000);
        CardDealActivity screen = open(CardDealActivity.class, new Intent());
        screen.findViewById(R.id.ll_card_deal_select_cardno).performClick();
        // The picker dialog's list is found through its content view, and picking row 0 fills in
        // the face number of the bound card.
        shadowOf(cardList(ShadowDialog.getLatestDialog())).performItemClick(0);
        assertEquals("230100000001", ((TextView) screen.findViewById(R.id.tv_card_deal_cardno)).getText().toString());
        tap(screen, R.id.btn_card_deal_query);
        ListView deals = (ListView) screen.findViewById(R.id.lv_card_deal_list);
        assertEquals(2, deals.getAdapter().getCount());
        View newest = deals.getAdapter().getView(0, null, deals);
        assertEquals("充值", ((TextView) newest.findViewById(R.id.tv_deal_type)).getText().toString());
        assertEquals("50.00元", ((TextView) newest.findViewById(R.id.tv_deal_amount)).getText().toString());
    }

    private static ListView cardList(Dialog dialog) {
        // Assumes the dialog's content frame has the card list as its first child.
        View content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
        return (ListView) ((android.view.ViewGroup) content).getChildAt(0);
    }

    @Test
    public void theTemplateShowsItsTitle() throws Exception {
        CopyActivity screen = open(CopyActivity.class, new Intent());
        assertEquals("卡片解绑", ((TextView) screen.findViewById(R.id.tv_titlebar_title)).getText().toString());
    }

    @Test
    public void bindingChecksTheFaceNumberThePhotoAndTheSmsCode() throws Exception {
        CardBangActivity screen = open(CardBangActivity.class, new Intent());
        type(screen, R.id.et_card_bang_card, "230100000001");
        // Each attempt fixes one check at a time, showing the order of the checks: photo first,
        // then the two face numbers agreeing, then a face number of at least 12 digits (11 fail),
        // then the SMS code.
        type(screen, R.id.et_card_bang_verify_card, "230100000002");
        type(screen, R.id.et_card_bang_verifyCode, "123456");
        tap(screen, R.id.btn_card_bang_verify);
        assertEquals("请上传照片", ShadowToast.getTextOfLatestToast());
        pickPicture(screen, R.id.btn_card_bang_select_pic);
        tap(screen, R.id.btn_card_bang_verify);
        assertEquals("两次卡面号输入不一致", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_card_bang_card, "23010000000");
        type(screen, R.id.et_card_bang_verify_card, "23010000000");
        tap(screen, R.id.btn_card_bang_verify);
        assertEquals("卡面号不能少于12位", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.et_card_bang_card, "230100000001");
        type(screen, R.id.et_card_bang_verify_card, "230100000001");
        tap(screen, R.id.btn_card_bang_verifyCode);
        // Types a code that is sure to differ from the one sent: "111111" if the sent code is
        // "000000", otherwise "000000". The card must stay unbound.
        type(screen, R.id.et_card_bang_verifyCode, "000000".equals(backend.smsCode(user.mobileno, "CardBind_0")) ? "111111" : "000000");
        tap(screen, R.id.btn_card_bang_verify);
        assertEquals("短信验证码错误", ShadowToast.getTextOfLatestToast());
        assertNull(card.customerno);
    }
}
