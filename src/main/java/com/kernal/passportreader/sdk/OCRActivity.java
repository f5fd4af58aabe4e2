/*
 * Runs one card-scan round trip and reports the outcome through the static callback held by
 * OCRBuilder. It first asks for camera and storage permissions. A full grant configures the
 * recognition singleton and opens CardsCameraActivity for a result. The returned bundle becomes a
 * map, and one saved picture is compressed, JPEG-encoded as Base64 and added under "image" before
 * the map goes to callbackSuccess. Failures reach callbackFailed as "cancel", "error", "compress"
 * or "base64".
 */
package com.kernal.passportreader.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.kernal.passportreader.sdk.utils.DefaultPicSavePath;
import com.kernal.passportreader.sdk.utils.ManageIDCardRecogResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kernal.idcard.android.ResultMessage;
import kernal.idcard.camera.CardOcrRecogConfigure;
import kernal.idcard.camera.SharedPreferencesHelper;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class OCRActivity extends Activity {
    private static String TAG = "OCRActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XXPermissions.with(this)
                .permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .request(new OnPermission() {

                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        System.out.println("all = " + isAll);
                        // The camera starts only when every requested permission is granted. A
                        // partial grant or a denial is answered "cancel" in noPermission.
                        if (isAll) {
                            // The type IDs come from shared preferences, defaulting to 2 and 1
                            // when nothing is stored, and the singleton is configured before the
                            // camera activity is launched.
                            CardOcrRecogConfigure.getInstance().initLanguage(OCRActivity.this.getApplicationContext())
                                    .setSaveCut(true)
                                    .setSaveHeadPic(true)
                                    .setSavePath(new DefaultPicSavePath(OCRActivity.this, true))
                                    .setnMainId(SharedPreferencesHelper.getInt(OCRActivity.this.getApplicationContext(), "nMainId", 2))
                                    .setnSubID(SharedPreferencesHelper.getInt(OCRActivity.this.getApplicationContext(), "nSubID", 1))
                                    .setnCropType(1);
                            Intent in = new Intent(OCRActivity.this, CardsCameraActivity.class);
                            // Request code 1 must match the check in onActivityResult; any other
                            // code would be handled as a cancel.
                            startActivityForResult(in, 1);
                        }

                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        // The callback is a static field that may never have been set, so every
                        // report is null-checked.
                        if(OCRBuilder.fetchOcrInfoCallback!=null) {
                            OCRBuilder.fetchOcrInfoCallback.callbackFailed("cancel");
                        }
                        finish();
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK counts as a finished scan; a back press or any other
        // result code falls to the cancel branch below.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getBundleExtra("resultbundle");
                if (bundle != null) {
                    scanSuccess(bundle);
                }else{
                    // A result without "resultbundle" is a failure; the "error" extra is passed
                    // along, though scanError reports only the fixed code "error".
                    scanError(data.getStringExtra("error"));
                }
            } else {
                scanError(null);
            }
        } else {
            if(OCRBuilder.fetchOcrInfoCallback!=null) {
                OCRBuilder.fetchOcrInfoCallback.callbackFailed("cancel");
            }
            finish();
        }
    }


    /**
     * 识别成功后返回识别结果
     *
     * @param bundle
     */
    private void scanSuccess(Bundle bundle) {
        ResultMessage message = (ResultMessage) bundle.getSerializable("resultMessage");
        final String[] picPath = bundle.getStringArray("picpath");
        try {
            // Any exception from converting the message or reading picPath, such as a null array
            // or one with fewer than two entries, is caught below and reported as "error".
            final Map<String, Object> result = ManageIDCardRecogResult.transResultMessage(message);
            // Index 1 of the picture paths is the image that gets compressed and returned.
            final File file = new File(picPath[1]);
            // Luban compresses asynchronously and reports through this listener; ignoreBy(150)
            // leaves files of 150 KB or less uncompressed, and launch starts the work.
            Luban.with(this).load(file).ignoreBy(150).setCompressListener(new OnCompressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(File file) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // A file that cannot be decoded gives a null bitmap, which bitmap2Base64
                        // turns into a null "image" entry rather than an exception.
                        String headImage = bitmap2Base64(bitmap);
                        result.put("image", headImage);
                        Log.e(TAG, "onSuccess: " + file.getAbsolutePath());
                        // The file handed to onSuccess is removed once its bytes are encoded, so
                        // the result carries the picture only as Base64.
                        if (file.exists()) {
                            file.delete();
                        }
                        if(OCRBuilder.fetchOcrInfoCallback!=null) {
                            OCRBuilder.fetchOcrInfoCallback.callbackSuccess(result);
                        }
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if(OCRBuilder.fetchOcrInfoCallback!=null) {
                            OCRBuilder.fetchOcrInfoCallback.callbackFailed("base64");
                        }
                        finish();
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    if(OCRBuilder.fetchOcrInfoCallback!=null) {
                        OCRBuilder.fetchOcrInfoCallback.callbackFailed("compress");
                    }
                    finish();
                }
            }).launch();

        } catch (Exception e) {
            e.printStackTrace();
            scanError(e.toString());
        }
    }

    /**
     * The error argument is not forwarded; a missing bundle, null data or a conversion failure all
     * reach the caller as the single code "error".
     */
    private void scanError(String error) {
        if(OCRBuilder.fetchOcrInfoCallback!=null) {
            OCRBuilder.fetchOcrInfoCallback.callbackFailed("error");
        }
        finish();
    }

    /**
     * bitmap转为base64
     *
     * @param bitmap
     * @return
     */
    private static String bitmap2Base64(Bitmap bitmap) {
        // Returns null for a null bitmap; quality 30 trades detail for a shorter string, and
        // NO_WRAP keeps the Base64 free of newline characters.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);

                baos.flush();
                // Closing a ByteArrayOutputStream leaves its buffer intact, so toByteArray still
                // returns the written bytes and the second close in finally is harmless.
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
