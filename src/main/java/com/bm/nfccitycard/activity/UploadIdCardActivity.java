package com.bm.nfccitycard.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.maincard.UnBindingMsgCodeActivity;
import com.bm.nfccitycard.bean.ImageUploadBean;
import com.bm.nfccitycard.util.FileUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ImageUploader;
import com.bm.nfccitycard.view.NavigationBar;
import com.bm.nfccitycard.view.PhotoPickDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * 上传身份证
 */
public class UploadIdCardActivity extends BaseActivity implements
        View.OnClickListener,ImageUploader.OnResultListener {
    private NavigationBar navBar; // 导航栏
    private ImageView line; // 下划线
    private EditText idNoEdit; // 身份证号文本框
    private ImageView idCardImage; // 身份证图片按钮
    private Button nextButton; // 下一步按钮

    private ImageUploader imageUploader; // 上传图片请求接口

    private PhotoPickDialog photoDialog; // 选择照片对话框
    /**
     * Set only after a crop result has been written to disk. While it is null, the next button
     * refuses to submit.
     */
    private File photoFile;
    /**
     * Set just before the camera is launched. The request-1 result branch reads the picture's path
     * from this field, not from the returned Intent.
     */
    private File cameraFile;

    /**
     * The three card values come from intent extras and are only passed on to the next screen.
     */
    private String cardNo;
    private String cardFaceNo;
    private String cardType;

    /**
     * 获取图片
     *
     * @return
     */
    private Bitmap getBitmapFromIntent(Intent intent) {
        // Reads the "data" parcelable that the crop request asks for with "return-data". Returns
        // null when the Intent has no extras.
        Bitmap bitmap = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            bitmap = extras.getParcelable("data");
        }
        return bitmap;
    }

    /**
     * 裁剪照片
     *
     * @param uri
     */
    private void cropPhoto(Uri uri) {
        // 调用系统中自带的图片剪裁
        Intent intent = new Intent("com.android.camera.action.CROP");
        // 设置数据类型
        intent.setDataAndType(uri, "image/*");
        // 裁剪框比例
        intent.putExtra("crop", "true");
        // A 1:1 crop frame with a 340x340 pixel output.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 输出图片大小
        intent.putExtra("outputX", 340);
        intent.putExtra("outputY", 340);
        // 数据返回的标志
        intent.putExtra("return-data", true);
        // Request code 3 sends the cropped result to the first branch of onActivityResult.
        startActivityForResult(intent, 3);

    }

    /**
     * Kept across results. If a crop result arrives with no Intent, the previous bitmap is the one
     * that is compressed and saved again.
     */
    Bitmap photo = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
        // Cancelled or failed results are ignored for all three request codes, but the superclass
        // is still called.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 裁剪后的结果
                case 3:
                    if (imageReturnIntent != null) {
                        photo = getBitmapFromIntent(imageReturnIntent);
                    }

                    photo = imageUploader.compressBitmap(photo);
                    // Any exception while writing the file is caught and dropped. photoFile then
                    // keeps its earlier value and the preview is not refreshed.
                    try {
                        this.photoFile = imageUploader.bitmapTofile(photo);
                        if (photo != null) {
                            // The preview is loaded from the written file rather than the bitmap,
                            // so it shows the exact image that will be uploaded.
                            Picasso.with(context)
                                    .load(photoFile)
                                    .into(idCardImage);

                        }
                    } catch (Exception e) {

                    }
                    break;
                case 1:
                    if (cameraFile != null) {
                        cropPhoto(Uri.fromFile(cameraFile));
                    }
                    break;
                case 2:
                    // A gallery pick returns the chosen image as the Intent's data Uri, which is
                    // handed straight to the crop step.
                    Uri orgUri = imageReturnIntent.getData();
                    if (orgUri != null) {
                        cropPhoto(orgUri);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, imageReturnIntent);
    }

    public void findViews() {
        navBar = (NavigationBar) findViewById(R.id.navi);
        line = (ImageView) findViewById(R.id.iv_uploadidcard_line);
        idNoEdit = (EditText) findViewById(R.id.et_uploadidcard_text);
        idCardImage = (ImageView) findViewById(R.id.iv_uploadidcard_idcard);
        nextButton = (Button) findViewById(R.id.btn_uploadidcard_next);
    }

    /**
     * The dialog's take, pick and cancel buttons all use this activity as their listener, which is
     * why onClick handles their ids.
     */
    public void initData() {
        navBar.setTitle("身份证");
        photoDialog = new PhotoPickDialog(this, R.style.transparentFrameWindowStyle);
        imageUploader = new ImageUploader(this);
        photoDialog.setTakePhotoListener(this);
        photoDialog.setPickPhotoListener(this);
        photoDialog.setCancelListener(this);
        cardFaceNo = getIntent().getStringExtra("cardfaceno");
        cardNo = getIntent().getStringExtra("cardno");
        cardType = getIntent().getStringExtra("cardtype");

    }

    public void initListeners() {


        idCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoDialog.show();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo is checked before the number, so with both missing only the photo
                // prompt appears.
                if (photoFile == null) {
                    showToast("请上传照片");
                    return;
                }
                if (TextUtils.isEmpty(getTrimmedText(idNoEdit))) {
                    showToast("请输入身份证号");
                    return;
                }

                loadingDialog.show();
                // The file goes in under the key "photo". The result listener is attached just
                // before posting so the reply reaches onResultOk or onResultErr.
                HashMap map = new HashMap<>();
                map.put("photo", photoFile);
                imageUploader.setOnResultListener(UploadIdCardActivity.this);
                imageUploader.post(map);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.civ_am_icon:
                photoDialog.show();
                break;
            // The camera is used only when external storage is mounted. The output file is named
            // from the current time in yyyyMMdd_hhmmss form plus ".jpg", inside DCIM/Camera, which
            // is created if missing.
            case R.id.btn_takephoto1:
                // 用来保存照片的文件夹
                if (Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED)) {
                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // 用当前时间给取得的图片命名
                    String fileName = DateFormat.format("yyyyMMdd_hhmmss",
                            Calendar.getInstance(Locale.CHINA)) + ".jpg";
                    File dir = new File(
                            Environment.getExternalStorageDirectory()
                                    + "/DCIM/Camera");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    cameraFile = new File(dir, fileName);
                    FileUtil.putCameraOutput(intent, cameraFile, this);
                    startActivityForResult(intent, 1);

                } else {
                    Toast.makeText(getApplicationContext(), "请确认已经插入SD卡",
                            Toast.LENGTH_LONG).show();
                }
                // The dialog is dismissed whether or not the camera could be started.
                photoDialog.dismiss();
                break;
            case R.id.btn_takephoto2:
                Intent pickIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickIntent, 2);
                photoDialog.dismiss();
                break;
            case R.id.btn_takephoto_cancel:
                photoDialog.dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploadidcard);
        findViews();
        initData();
        initListeners();
    }

    @Override
    public void onResultOk(int code, int status, String msg) {
        loadingDialog.dismiss();
        System.out.println(msg);
        ImageUploadBean imageUploadBean = GsonParseUtil.getInstance().parseToBean(msg, ImageUploadBean.class);

        if (imageUploadBean.putInData.photo != null) {
            Picasso.with(context)
                    .load(imageUploadBean.putInData.photo)
                    .into(idCardImage);
        }

        Intent intent = new Intent(context, UnBindingMsgCodeActivity.class);

        intent.putExtra("idcard", getTrimmedText(idNoEdit));
        intent.putExtra("url", imageUploadBean.putInData.photo);
        intent.putExtra("cardfaceno", cardFaceNo);
        intent.putExtra("cardno", cardNo);
        intent.putExtra("cardtype", cardType);
        intent.putExtra("from", 1);
        startActivity(intent);
        finish();

    }

    @Override
    public void onResultErr(int code, int status, String msg) {
        loadingDialog.dismiss();

    }
}
