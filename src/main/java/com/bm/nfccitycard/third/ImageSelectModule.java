/*
 * Lets the script layer capture a photo with the camera or pick a single image from the gallery,
 * each opened with GalleryFinal request code 1. Both handlers take the first photo and compress it
 * to a PNG file. They then compress that file again into a bitmap for Base64 and reply with a JSON
 * string holding the file path and the Base64 text. An empty result, a failure callback or an
 * exception during compression replies with the plain string "error", so callers must check for it
 * before parsing JSON.
 */
package com.bm.nfccitycard.third;

import android.graphics.Bitmap;

import cn.finalteam.galleryfinal.GalleryFinal;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.alibaba.fastjson.JSONObject;
import com.aldatra.weex.uitil.BitmapUtil;
import com.aldatra.weex.uitil.LogUtil;
import com.nanchen.compresshelper.CompressHelper;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.util.List;

/**
 * 拍照模块
 */
public class ImageSelectModule extends WXModule {

    /**
     * 拍照
     */
    @JSMethod
    public void takePhoto(String data, final JSCallback callback) {
        GalleryFinal.openCamera(1, new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
                // The size test repeats isEmpty; together they require at least one photo, and
                // only the first is used.
                if (!resultList.isEmpty() && resultList.size() >= 1) {
                    String path = resultList.get(0).getPhotoPath();
                    try {
                        File f = new File(path);
                        File newFile = new CompressHelper.Builder(mWXSDKInstance.getContext())
                                .setCompressFormat(Bitmap.CompressFormat.PNG)
                                .build()
                                .compressToFile(f);
                        // The Base64 text comes from a second compression of the already
                        // compressed file, not from the original photo.
                        String base64 = BitmapUtil.bitmap2Base64(new CompressHelper.Builder(mWXSDKInstance.getContext())
                                .setCompressFormat(Bitmap.CompressFormat.PNG)
                                .build()
                                .compressToBitmap(newFile));
                        LogUtil.i("[File]:" + newFile.getAbsolutePath());
                        // The entire Base64 string is logged, which can be very long for large
                        // images.
                        LogUtil.i("[Base64]:" + base64);

                        JSONObject o = new JSONObject();
                        o.put("file", newFile.getAbsolutePath());
                        o.put("base64", base64);
                        // The reply is JSON text rather than a map, with the keys "file" and
                        // "base64".
                        callback.invoke(o.toJSONString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.invoke("error");
                    }
                } else {
                    callback.invoke("error");
                }
            }

            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                // errorMsg is dropped; the script only ever receives "error".
                callback.invoke("error");
            }
        });
    }

    /**
     * 相册选择
     */
    @JSMethod
    public void selectPhoto(String data, final JSCallback callback) {
        // The gallery handler repeats the camera pipeline, so changes to the compression format or
        // reply shape must be made in both places to keep the replies alike.
        GalleryFinal.openGallerySingle(1, new GalleryFinal.OnHanlderResultCallback() {
            @Override
            public void onHanlderSuccess(int requestCode, List<PhotoInfo> resultList) {
                if (!resultList.isEmpty() && resultList.size() >= 1) {
                    String path = resultList.get(0).getPhotoPath();
                    try {
                        File f = new File(path);
                        File newFile = new CompressHelper.Builder(mWXSDKInstance.getContext())
                                .setCompressFormat(Bitmap.CompressFormat.PNG)
                                .build()
                                .compressToFile(f);
                        String base64 = BitmapUtil.bitmap2Base64(new CompressHelper.Builder(mWXSDKInstance.getContext())
                                .setCompressFormat(Bitmap.CompressFormat.PNG)
                                .build()
                                .compressToBitmap(newFile));
                        LogUtil.i("[File]:" + newFile.getAbsolutePath());
                        LogUtil.i("[Base64]:" + base64);

                        JSONObject o = new JSONObject();
                        o.put("file", newFile.getAbsolutePath());
                        o.put("base64", base64);
                        callback.invoke(o.toJSONString());

                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.invoke("error");
                    }
                } else {
                    callback.invoke("error");
                }
            }

            @Override
            public void onHanlderFailure(int requestCode, String errorMsg) {
                callback.invoke("error");
            }
        });
    }
}
