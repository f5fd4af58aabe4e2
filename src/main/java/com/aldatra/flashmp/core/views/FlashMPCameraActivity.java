/*
 * Shows a live camera, captures one photo and returns it to the caller as a base64 string. The
 * MethodTakePhotoBean from the launching intent decides whether the face outline and tip are
 * shown, which way the camera faces, and whether the photo is rotated. takePhoto starts the
 * capture. onPictureTaken saves the JPEG, Luban compresses it, and onSuccess stores the result in
 * takeBitmap and shows the preview. selectPhoto then returns takeBitmap, and retryTakePhoto clears
 * it and restarts the camera.
 */
package com.aldatra.flashmp.core.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import com.aldatra.flashmp.core.R;
import com.aldatra.flashmp.core.bean.MethodTakePhotoBean;
import com.aldatra.weex.uitil.BitmapUtil;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class FlashMPCameraActivity extends AppCompatActivity {

    //脸部边框背景
    ImageView mp_face_bg;

    TextView mp_face_tips_tv;

    //摄像头
    CameraView mp_camera_view;

    //拍照后显示
    LinearLayout mp_preview_lay;
    ImageView mp_preview_iv;

    private MethodTakePhotoBean takePhotoBean;
    /**
     * Written by the compression callback and read by the preview, selectPhoto and retryTakePhoto.
     * It is null until a capture has been compressed, and null again after a retry.
     */
    private Bitmap takeBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flashmp_camera_activity);
        mp_face_bg = (ImageView) findViewById(R.id.mp_face_bg);
        mp_face_tips_tv = (TextView) findViewById(R.id.mp_face_tips_tv);
        mp_camera_view = (CameraView) findViewById(R.id.mp_camera_view);

        mp_preview_lay = (LinearLayout) findViewById(R.id.mp_preview_lay);
        mp_preview_iv = (ImageView) findViewById(R.id.mp_preview_iv);


        // The launcher must supply this extra, because the check below dereferences it with no
        // null guard.
        takePhotoBean = (MethodTakePhotoBean) getIntent().getSerializableExtra("MethodTakePhotoBean");

        if (takePhotoBean.isFrontFigure()) {
            mp_face_bg.setVisibility(View.VISIBLE);
            mp_face_tips_tv.setVisibility(View.VISIBLE);
        }
        // onResume also calls start, so on first launch the camera is started twice.
        mp_camera_view.start();


        //设置摄像头
        if (takePhotoBean.isFrontFigure() || takePhotoBean.getFace() == 2) {
            // The toggle flips away from the initial facing, so it runs only for a front-figure
            // shot or a face value of 2.
            mp_camera_view.toggleFacing();
        }

        //设置监听
        mp_camera_view.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] data) {
                try {
                    //设置文件保存目录
                    String targetDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                            + FlashMPCameraActivity.this.getPackageName() + File.separator
                            + "formbackup";
                    File targetDir = new File(targetDirPath);
                    // The mkdirs result is not checked. If the folder cannot be made, opening the
                    // output stream throws and the outer catch cancels the activity.
                    targetDir.mkdirs();
                    //保存拍摄的照片到SD卡
                    File targetFile = new File(targetDir, System.currentTimeMillis() + ".jpg");
                    // A millisecond timestamp names the file, so captures only collide within the
                    // same millisecond. If the bytes do not decode, bitmap is null and compress
                    // throws into the outer catch.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);//将拍摄的照片保存到指定的文件夹下面
                    fileOutputStream.flush();
                    // The stream is closed before Luban reads the file, so the compressor sees the
                    // whole image. Luban writes its output into the same folder and skips files
                    // under 150 KB.
                    fileOutputStream.close();
                    //压缩图片
                    Luban.with(FlashMPCameraActivity.this)
                            .load(targetFile)
                            .ignoreBy(150)
                            .setTargetDir(targetDirPath)
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(File file) {
                                    try {
                                        //获取图片高度和宽度
                                        ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                                        // Missing tags read as 0, and 0 < 0 is false, so no
                                        // rotation happens. For example, an image 1280 wide and
                                        // 720 long has its length below its width, so a
                                        // front-figure shot is turned -90 degrees into 720 by
                                        // 1280.
                                        int imageLength = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                                        int imageWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                                        //获取图片
                                        Bitmap compressBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        //如果是前置镜头，底片高度小于宽度，旋转图片-90度
                                        if (takePhotoBean.isFrontFigure() && imageLength < imageWidth) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(-90);
                                            compressBitmap = Bitmap.createBitmap(compressBitmap, 0, 0, compressBitmap.getWidth(), compressBitmap.getHeight(), matrix, true);
                                            //重新保存到压缩目录，压缩
                                            try {
                                                // The rotated image overwrites Luban's output at
                                                // quality 50. A write failure is only logged, and
                                                // the rotated bitmap is still used for the preview
                                                // and the result.
                                                FileOutputStream rotaterOutStream = new FileOutputStream(file);
                                                compressBitmap.compress(Bitmap.CompressFormat.JPEG, 50, rotaterOutStream); // 把数据写入文件
                                                rotaterOutStream.flush();
                                                rotaterOutStream.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        takeBitmap = compressBitmap;
                                        // The view changes are posted to the UI thread, so they
                                        // happen there whichever thread delivers onSuccess.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                //修改布局显示状态
                                                mp_preview_lay.setVisibility(View.VISIBLE);
                                                //设置预览图片
                                                mp_preview_iv.setImageBitmap(takeBitmap);
                                            }
                                        });
                                    } catch (IOException e) {
                                        // An unreadable EXIF header ends the activity with
                                        // RESULT_OK but no data intent, so the caller gets no
                                        // imageBase64 extra.
                                        e.printStackTrace();
                                        setResult(RESULT_OK);
                                        finish();
                                    }


                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A compression failure ends the same way, with RESULT_OK and
                                    // no data.
                                    e.printStackTrace();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }).launch();
                } catch (Exception e) {
                    // Any failure while saving the original, including a null decode, ends with
                    // RESULT_CANCELED.
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });
    }


    /**
     * 关闭拍照页面
     *
     * @param view
     */
    public void close(View view) {
        // Finishing without setResult gives the caller RESULT_CANCELED, which is the Android
        // default.
        finish();
    }

    /**
     * 开始拍照
     *
     * @param view
     */
    public void takePhoto(View view) {
        mp_camera_view.capturePicture();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mp_camera_view.start();
    }

    @Override
    protected void onPause() {
        //离开页面时释放摄像头
        mp_camera_view.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mp_camera_view.destroy();
    }

    /**
     * 重新拍照
     *
     * @param view
     */
    public void retryTakePhoto(View view) {
        // After this, selectPhoto has no image to convert until the next capture finishes
        // compressing.
        takeBitmap = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mp_preview_lay.setVisibility(View.GONE);
            }
        });
        // The files already written to storage are left in place when the camera restarts.
        mp_camera_view.start();
    }

    /**
     * 选择照片，返回结果
     *
     * @param view
     */
    public void selectPhoto(View view) {
        //转成base64
        String imageBase64 = BitmapUtil.bitmap2Base64(takeBitmap);
        // The image goes back under the imageBase64 key with RESULT_OK. This relies on onSuccess
        // having set takeBitmap.
        Intent intent = new Intent();
        intent.putExtra("imageBase64", imageBase64);
        setResult(RESULT_OK, intent);
        finish();
    }
}
