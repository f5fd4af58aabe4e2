/*
 * Exercises the OCR plug-in by playing the screens it starts. The card scan path goes from start,
 * to OCRActivity, to CardsCameraActivity, whose result is fed back to OCRActivity. Answers often
 * arrive on the main looper after a delay, so the tests poll them with await. Further tests cover
 * device info with a local echo server, emulator detection through the build fingerprint, and
 * reading a bank card number from hex TLV data.
 */
package com.bm.nfccitycard.modules;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.bm.nfccitycard.PluginHost;
import com.bm.nfccitycard.standin.IpEchoServer;
import com.kernal.passportreader.sdk.CardsCameraActivity;
import com.kernal.passportreader.sdk.OCRActivity;
import com.kernal.passportreader.sdk.utils.DeviceTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kernal.idcard.android.ResultMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OCRModuleTest {
    /**
     * The OCR scan asks for read as well as write storage, three permissions in the order the
     * denial test's result array follows.
     */
    private static final String[] CAMERA_AND_STORAGE = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds a recognition result with three name, ID number and address fields; isCopy and
     * recognised fill IsIDCopy and ReturnRecogIDCard so tests can pick the outcome.
     */
    private static ResultMessage card(int isCopy, int recognised) {
        ResultMessage card = new ResultMessage();
        card.GetFieldName = new String[]{"姓名", "公民身份号码", "住址"};
        card.GetRecogResult = new String[]{"张三", "230102199001011234", "哈尔滨市南岗区"};
        card.IsIDCopy = isCopy;
        card.ReturnRecogIDCard = recognised;
        return card;
    }

    /**
     * Polls at most 200 times at 25 ms, about 5 seconds, idling the main looper each time so
     * posted callbacks run; it returns early on the first answer and never fails by itself.
     */
    private static void await(List<Object> answers) throws InterruptedException {
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the scan as the script does; the system runs the screens it opens. */
    private List<Object> scan() throws Exception {
        PluginHost host = new PluginHost(activity, "OCRModule");
        host.call("start", "");
        // OCRActivity is built from the intent the plug-in started and may start the camera screen
        // during setup.
        OCRActivity ocr = Robolectric.buildActivity(OCRActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent camera = shadowOf(ocr).getNextStartedActivity();
        if (camera != null) {
            CardsCameraActivity cameraScreen = Robolectric.buildActivity(CardsCameraActivity.class, camera).setup().get();
            // Hands the camera screen's result code and intent back to OCRActivity, as the system
            // would on return.
            shadowOf(ocr).receiveResult(camera, shadowOf(cameraScreen).getResultCode(), shadowOf(cameraScreen).getResultIntent());
        }
        await(host.answers);
        // Every path through a scan ends with OCRActivity finishing.
        assertTrue(ocr.isFinishing());
        return host.answers;
    }

    @Test
    public void scanAnswersTheCardsFieldsAndPicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_AND_STORAGE);
        Bitmap picture = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // The static showCard sets what the next camera screen recognises.
        CardsCameraActivity.showCard(card(1, 1), picture);

        Map<?, ?> answer = (Map<?, ?>) scan().get(0);
        assertEquals("张三", answer.get("name"));
        assertEquals("230102199001011234", answer.get("idno"));
        assertEquals("哈尔滨市南岗区", answer.get("address"));
        // IsIDCopy of 1 shows up as realIdCard false.
        assertEquals(false, answer.get("realIdCard"));
        byte[] jpeg = Base64.decode((String) answer.get("image"), Base64.NO_WRAP);
        // The picture comes back as Base64 JPEG, so the first two bytes are the JPEG start marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void scanFailuresAnswerAWord() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_AND_STORAGE);
        // A scan with no card shown answers "cancel".
        assertEquals(Arrays.<Object>asList("cancel"), scan());

        CardsCameraActivity.showCard(card(0, -6), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // A result with IsIDCopy 0 and ReturnRecogIDCard -6 answers "error".
        assertEquals(Arrays.<Object>asList("error"), scan());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA_AND_STORAGE);
        PluginHost host = new PluginHost(activity, "OCRModule");
        host.call("start", "");
        OCRActivity ocr = Robolectric.buildActivity(OCRActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Fragment request = ocr.getFragmentManager().findFragmentByTag("XXPermissions");
        // Camera denied while both storage permissions are granted is enough for the scan to
        // answer "cancel" and close the OCR screen.
        request.onRequestPermissionsResult(1, CAMERA_AND_STORAGE, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.<Object>asList("cancel"), host.answers);
        assertTrue(ocr.isFinishing());
    }

    @Test
    public void deviceInfoTellsTheOutsideAddress() throws Exception {
        IpEchoServer server = new IpEchoServer();
        // Points the outside-address lookup at the local server, so the test never leaves the
        // machine.
        DeviceTool.netIpUrl = server.url();
        try {
            PluginHost host = new PluginHost(activity, "OCRModule");
            host.call("getDeviceInfo", "");
            await(host.answers);
            JSONObject info = (JSONObject) host.answers.get(0);
            // The echo server sees the request arrive from loopback, so outip is 127.0.0.1.
            assertEquals("127.0.0.1", info.getString("outip"));
            assertTrue(info.containsKey("ip") && info.containsKey("mac"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void rootCheckTellsAnEmulatorFromADevice() throws Exception {
        PluginHost host = new PluginHost(activity, "OCRModule");
        host.call("checkIsRootAVD", "");
        // The default Robolectric fingerprint counts as a real device; this generic SDK
        // fingerprint counts as an emulator for the second call.
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:9/PSR1/1:userdebug/test-keys");
        host.call("checkIsRootAVD", "");

        // 真机 marks a real device and 模拟器 marks an emulator.
        assertEquals("真机", ((JSONObject) host.answers.get(0)).getString("runstatus"));
        assertEquals(Build.MODEL, ((JSONObject) host.answers.get(0)).getString("devicemodel"));
        assertEquals("模拟器", ((JSONObject) host.answers.get(1)).getString("runstatus"));
    }

    @Test
    public void bankCardNumberIsReadFromTrack2() throws Exception {
        String track2 = "6222021234567890D2512201123456789F";
        PluginHost host = new PluginHost(activity, "OCRModule");
        // Template 70 has long-form length 81 19, which is 25 bytes: tag 5F20 with 3 value bytes
        // takes 6, and tag 57 with length 11 takes 2 plus 17 bytes of track-2 data. The number
        // answered is the digits before the D separator.
        host.call("ReadCardTlvData", "{\"tlvdata\":\"708119" + "5F2003414243" + "5711" + track2 + "\"}");
        assertEquals(Arrays.<Object>asList("6222021234567890"), host.answers);
    }

    @Test
    public void tlvWithoutACardNumberAnswersFail() throws Exception {
        PluginHost host = new PluginHost(activity, "OCRModule");
        // Tag 70 holding only tag 5A has no tag 57, so the answer is "fail".
        host.call("ReadCardTlvData", "{\"tlvdata\":\"70035A0112\"}");
        // Empty input also answers "fail".
        host.call("ReadCardTlvData", "{\"tlvdata\":\"\"}");
        // The declared length of 5 is longer than the content, and the content is not hex, so the
        // answer is "fail".
        host.call("ReadCardTlvData", "{\"tlvdata\":\"7005zz\"}");
        // Tag 57 holds eight bytes with no D separator, so no number can be cut out and the answer
        // is "fail".
        host.call("ReadCardTlvData", "{\"tlvdata\":\"700A57086222021234567890\"}");
        assertEquals(Arrays.<Object>asList("fail", "fail", "fail", "fail"), host.answers);
    }
}
