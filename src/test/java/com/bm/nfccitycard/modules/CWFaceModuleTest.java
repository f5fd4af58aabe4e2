/*
 * Drives the face-liveness plug-in through PluginHost on a Robolectric activity and checks the
 * single word or image it answers for each outcome. Each test first grants or denies camera and
 * storage permission and then calls start with JSON params. It then does what the system would do:
 * it builds the screens the plug-in started, or calls the static Builder.frontDetectCallback as
 * the liveness screen would. Answers are read back from host.answers in arrival order.
 */
package com.bm.nfccitycard.modules;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.bm.nfccitycard.PluginHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.cloudwalk.libproject.Builder;
import cn.cloudwalk.libproject.LiveActivity;
import cn.cloudwalk.libproject.LiveStartActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CWFaceModuleTest {
    private static final String[] CAMERA_AND_STORAGE = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Each call builds a fresh PluginHost on the same activity, so several hosts can be started in
     * one test, and each collects only its own answers.
     */
    private PluginHost start(String params) throws Exception {
        PluginHost host = new PluginHost(activity, "CWFaceModule");
        host.call("start", params);
        return host;
    }

    @Test
    public void faceCheckUnderALicenceItCannotCheckFails() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_AND_STORAGE);
        // With showGuide set to Y the plug-in opens LiveStartActivity first, and that guide screen
        // in turn starts LiveActivity; the test follows both hops by building each started screen
        // from the intent its predecessor sent.
        PluginHost host = start("{\"authCode\":\"licence\",\"showGuide\":\"Y\",\"actions\":\"1,3\"}");
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveStartActivity.class.getName(), guide.getComponent().getClassName());
        Intent check = shadowOf(Robolectric.buildActivity(LiveStartActivity.class, guide).setup().get()).getNextStartedActivity();
        Robolectric.buildActivity(LiveActivity.class, check).setup();
        // Going through the guide under this licence ends in exactly one "fail" answer.
        assertEquals(Arrays.<Object>asList("fail"), host.answers);
    }

    @Test
    public void passedCheckAnswersTheBestFaceImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_AND_STORAGE);
        PluginHost host = start("{\"authCode\":\"licence\"}");
        // Without showGuide the plug-in skips the guide and starts LiveActivity directly.
        assertEquals(LiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        byte[] face = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Builder.frontDetectCallback.onLivenessSuccess(face, "best", new byte[]{4}, "next", null);
        // The answer is the first byte array, Base64 without line breaks; the other arguments do
        // not appear in it.
        assertEquals(Arrays.<Object>asList(Base64.encodeToString(face, Base64.NO_WRAP)), host.answers);
    }

    @Test
    public void cancelMissingImagesAndRefusedCameraAnswerAWord() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA_AND_STORAGE);
        PluginHost host = start("{\"authCode\":\"licence\"}");
        Builder.frontDetectCallback.onLivenessCancel();
        PluginHost noVideo = start("{\"authCode\":\"licence\"}");
        // The callback is static, so it now reaches the module started last: noVideo gets "fail"
        // for a success with null third and fourth arguments, and the first host keeps only its
        // "cancel".
        Builder.frontDetectCallback.onLivenessSuccess(new byte[]{1}, "best", null, null, null);
        assertEquals(Arrays.<Object>asList("cancel"), host.answers);
        assertEquals(Arrays.<Object>asList("fail"), noVideo.answers);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA_AND_STORAGE);
        PluginHost refused = start("{\"authCode\":\"licence\"}");
        Fragment request = activity.getFragmentManager().findFragmentByTag("XXPermissions");
        // Plays the system's reply to the permission fragment with request code 1 and both
        // permissions denied; the module answers "fail" instead of opening the camera.
        request.onRequestPermissionsResult(1, CAMERA_AND_STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.<Object>asList("fail"), refused.answers);
    }
}
