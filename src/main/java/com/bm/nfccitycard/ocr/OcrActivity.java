/*
 * Starts a card recognition camera as soon as the activity is created and hands the outcome back
 * to the script layer through the static HRBCSTApplication.mJSCallback. onCreate configures the
 * recognizer singleton and then starts CardsCameraActivity with request code 1. onActivityResult
 * sends the reply to scanSuccess or scanError; each of these invokes the shared callback and then
 * finishes. The callback must be stored before this activity starts, as OcrModule does.
 */
package com.bm.nfccitycard.ocr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.bm.nfccitycard.HRBCSTApplication;
import com.aldatra.weex.uitil.BitmapUtil;
import com.kernal.passportreader.sdk.CardsCameraActivity;
import com.kernal.passportreader.sdk.utils.DefaultPicSavePath;
import com.kernal.passportreader.sdk.utils.ManageIDCardRecogResult;
import com.nanchen.compresshelper.CompressHelper;

import java.io.File;
import java.util.Map;

import kernal.idcard.android.ResultMessage;
import kernal.idcard.camera.CardOcrRecogConfigure;
import kernal.idcard.camera.SharedPreferencesHelper;

/**
 * Launches the card recognizer as soon as it is created and returns the result through
 * HRBCSTApplication.mJSCallback.
 */
public class OcrActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The main and sub type IDs come from shared preferences, defaulting to 2 and 1, so the
        // last stored choice is reused. The cut images are saved under the given path, and
        // scanSuccess reads its picture file from that path.
        CardOcrRecogConfigure.getInstance()
                .initLanguage(getApplicationContext())
                .setSaveCut(true)
                .setSavePath(new DefaultPicSavePath(this, true))
                .setnMainId(SharedPreferencesHelper.getInt(getApplicationContext(), "nMainId", 2))
                .setnSubID(SharedPreferencesHelper.getInt(getApplicationContext(), "nSubID", 1))
                .setnCropType(1);
        Intent i = new Intent(this, CardsCameraActivity.class);
        // onActivityResult matches request code 1; a cancelled result, a null intent or any other
        // code reports "error" and closes the activity.
        startActivityForResult(i, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            if (data != null) {
                // A result bundle means the scan succeeded. Without one, the "error" extra is
                // passed on, but scanError replies only with the fixed string "error".
                Bundle bResult = data.getBundleExtra("resultbundle");
                if (bResult != null) {
                    scanSuccess(bResult);
                } else {
                    scanError(data.getStringExtra("error"));
                }
            }
        }else {
            HRBCSTApplication.mJSCallback.invoke("error");
            finish();
        }
    }

    private void scanSuccess(Bundle data){
        ResultMessage resultMessage = (ResultMessage) data.getSerializable("resultMessage");
        // Index 1 of the picture paths is the image that gets compressed. A null array or one with
        // fewer than two entries throws here and falls through to scanError.
        String[] picPaths = data.getStringArray("picpath");
        try {
            Map<String, Object> result = ManageIDCardRecogResult.transResultMessage(resultMessage);
            File f = new File(picPaths[1]);
            // The picture is compressed to a JPEG file, and that file is compressed again into a
            // bitmap for the Base64 field. The map therefore carries both the inline image and the
            // path of the compressed file.
            File newFile = new CompressHelper.Builder(this)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .build()
                    .compressToFile(f);
            result.put("image", BitmapUtil.bitmap2Base64(new CompressHelper.Builder(this)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .build()
                    .compressToBitmap(newFile)));
            result.put("file", newFile.getAbsolutePath());
            result.put("realIdCard" ,true);
            HRBCSTApplication.mJSCallback.invoke(result);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            scanError(e.toString());
        }
    }

    private void scanError(String error){
        HRBCSTApplication.mJSCallback.invoke("error");
        finish();
    }
}
