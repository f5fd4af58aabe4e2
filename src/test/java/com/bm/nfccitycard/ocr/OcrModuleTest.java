/*
 * Drives the OCR plugin end to end under Robolectric: a PluginHost on a plain activity receives
 * "startOCR", and the OcrActivity it launches starts the card camera for a result. That camera
 * screen's result is fed back to OcrActivity, whose reply lands in host.answers.
 * CardsCameraActivity.showCard fixes in advance which recognition result and picture the camera
 * screen returns, so each test calls it before scanning. The tests check that the OCR screen
 * finishes every time and that the host gets either a map of card fields and picture or the string
 * "error".
 */
package com.bm.nfccitycard.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.bm.nfccitycard.PluginHost;
import com.kernal.passportreader.sdk.CardsCameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import kernal.idcard.android.ResultMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmap creation and compression real, and the check on the encoded
 * image's length depends on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrModuleTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own host activity.
     * Screens started from it are found through its shadow.
     */
    private final Activity page = Robolectric.buildActivity(Activity.class).setup().get();

    /** Runs the OCR screen and the camera screen it starts, as Android does; returns the OCR screen. */
    private OcrActivity scan(PluginHost host) throws Exception {
        // The steps must run in this order: the OCR screen can only be built from the intent the
        // host started, and the camera intent exists only once the OCR screen has been set up.
        host.call("startOCR", "");
        // getNextStartedActivity takes the intent off the queue, so two scans on one host each
        // build their own OcrActivity.
        OcrActivity ocr = Robolectric.buildActivity(OcrActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(ocr).getNextStartedActivityForResult();
        Activity cameraScreen = Robolectric.buildActivity(CardsCameraActivity.class, camera.intent).setup().get();
        // The camera screen's own result code and intent are passed back unchanged, so OcrActivity
        // sees exactly what the camera screen set during setup.
        shadowOf(ocr).receiveResult(camera.intent, shadowOf(cameraScreen).getResultCode(), shadowOf(cameraScreen).getResultIntent());
        return ocr;
    }

    @Test
    public void startOcrAnswersTheCardsFieldsAndPicture() throws Exception {
        ResultMessage card = new ResultMessage();
        // Field names and recognised values pair by index: the value under the first name is
        // expected back as "name" and the one under the second as "idno".
        card.GetFieldName = new String[]{"姓名", "公民身份号码"};
        card.GetRecogResult = new String[]{"张三", "230102199001011234"};
        // With ReturnRecogIDCard set to 2, the answer is expected to carry realIdCard as true.
        card.ReturnRecogIDCard = 2;
        CardsCameraActivity.showCard(card, Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888));
        PluginHost host = new PluginHost(page, "ocr");
        // The OCR screen must close itself once it has answered.
        assertTrue(scan(host).isFinishing());
        // The first answer is a map. Its file entry must name a picture file that was written, and
        // its image entry must be a string of more than 100 characters made from the 320 by 200
        // bitmap.
        Map<String, Object> answer = (Map<String, Object>) host.answers.get(0);
        assertEquals("张三", answer.get("name"));
        assertEquals("230102199001011234", answer.get("idno"));
        assertEquals(true, answer.get("realIdCard"));
        assertTrue(new File((String) answer.get("file")).isFile());
        assertTrue(((String) answer.get("image")).length() > 100);
    }

    @Test
    public void unrecognisedOrNoCardAnswersError() throws Exception {
        // A negative ReturnRecogIDCard with no field names or values must be answered with
        // "error".
        ResultMessage blurred = new ResultMessage();
        blurred.ReturnRecogIDCard = -6;
        CardsCameraActivity.showCard(blurred, Bitmap.createBitmap(32, 20, Bitmap.Config.ARGB_8888));
        // One host serves both scans, so answers collects one entry per scan in call order;
        // showCard was called once, before both scans.
        PluginHost host = new PluginHost(page, "ocr");
        assertTrue(scan(host).isFinishing());
        assertTrue(scan(host).isFinishing());
        assertEquals(2, host.answers.size());
        assertEquals("error", host.answers.get(0));
        assertEquals("error", host.answers.get(1));
    }

    @Test
    public void aPictureGoneBeforeCompressionAnswersError() throws Exception {
        ResultMessage card = new ResultMessage();
        card.GetFieldName = new String[]{"姓名"};
        card.GetRecogResult = new String[]{"张三"};
        card.ReturnRecogIDCard = 1;
        CardsCameraActivity.showCard(card, Bitmap.createBitmap(32, 20, Bitmap.Config.ARGB_8888));
        PluginHost host = new PluginHost(page, "ocr");
        // The scan is written out step by step here so that the picture can be removed after the
        // camera screen has written its result and before OcrActivity receives it.
        host.call("startOCR", "");
        OcrActivity ocr = Robolectric.buildActivity(OcrActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        Intent camera = shadowOf(ocr).getNextStartedActivityForResult().intent;
        Activity cameraScreen = Robolectric.buildActivity(CardsCameraActivity.class, camera).setup().get();
        Intent result = shadowOf(cameraScreen).getResultIntent();
        // Deletes the file at index 1 of picpath in the result bundle. The fields are still
        // recognised, yet the only answer must be "error".
        new File(result.getBundleExtra("resultbundle").getStringArray("picpath")[1]).delete();
        // RESULT_OK is passed explicitly, so the error can only come from the missing file and not
        // from the result code.
        shadowOf(ocr).receiveResult(camera, Activity.RESULT_OK, result);
        assertTrue(ocr.isFinishing());
        assertEquals(Collections.<Object>singletonList("error"), host.answers);
    }
}
