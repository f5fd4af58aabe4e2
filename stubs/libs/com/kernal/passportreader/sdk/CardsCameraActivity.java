/*
 * Stand-in for the Kernal ID-card OCR SDK's camera screen. There is no camera or recogniser here:
 * a test lays a card before it with showCard(result, picture). On start the screen saves the
 * picture (and its cut, when CardOcrRecogConfigure asks for it) in the configured folder and
 * answers as the SDK's screen does: RESULT_OK with "resultbundle" {"resultMessage", "picpath"}, or
 * with "error" when a recognition stage failed. With no card shown it closes as a user backing
 * out does.
 */
package com.kernal.passportreader.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.kernal.passportreader.sdk.utils.ManageIDCardRecogResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kernal.idcard.android.ResultMessage;
import kernal.idcard.camera.CardOcrRecogConfigure;

public class CardsCameraActivity extends Activity {
    private static ResultMessage card;
    private static Bitmap picture;

    /** Lays the next card before the camera: what the recogniser reads off it, and its picture. */
    public static void showCard(ResultMessage result, Bitmap image) {
        card = result;
        picture = image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResultMessage result = card;
        card = null;
        if (result == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        String error = ManageIDCardRecogResult.managerErrorRecogResult(this, result);
        if (error.isEmpty()) {
            try {
                Bundle bundle = new Bundle();
                bundle.putSerializable("resultMessage", result);
                bundle.putStringArray("picpath", savePictures());
                data.putExtra("resultbundle", bundle);
            } catch (IOException e) {
                data.putExtra("error", e.toString());
            }
        } else {
            data.putExtra("error", error);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private String[] savePictures() throws IOException {
        CardOcrRecogConfigure configure = CardOcrRecogConfigure.getInstance();
        String name = configure.getSavePath().getSavePicPath() + "/" + System.currentTimeMillis();
        String whole = save(name + ".jpg");
        return configure.isSaveCut() ? new String[]{whole, save(name + "_cut.jpg")} : new String[]{whole};
    }

    private String save(String path) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(path));
        picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return path;
    }
}
