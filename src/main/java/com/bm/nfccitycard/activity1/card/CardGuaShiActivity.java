/*
 * Reports a card as lost. The card face number, card number and card type description come from
 * the launching Intent. A photo can be taken with the camera or picked from the gallery through
 * the popup, which starts request code 1 or 2. onActivityResult decodes and rotates the image and
 * posts it through imageUploader, and a returned URL is kept in iccardUrl. The submit button runs
 * checkInput and then submitCardLoss, which sends the extras, the stored phone and user id, the
 * typed SMS code and iccardUrl. The stored user cert flag decides whether a photo is required, and
 * a successful loss sets it to "1".
 */
package com.bm.nfccitycard.activity1.card;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity1.StaticPageActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.ImageUploadBean;
import com.bm.nfccitycard.bean.MyCardBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.util.BitmapUtil;
import com.bm.nfccitycard.util.DownTimer;
import com.bm.nfccitycard.util.FileUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ImageDispose;
import com.bm.nfccitycard.util.ImageUploader;
import com.bm.nfccitycard.util.ShowMessageUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

/**
 * 卡片挂失
 **/
public class CardGuaShiActivity extends BaseActivity {

    private TextView titleText = null;
    private TextView cardText = null;
    // 上传照片区域
    private LinearLayout picMainLayout = null;
    private Button selectPicButton = null;
    private ImageView picImageView = null;  // 选择好的图片预览View
    private LinearLayout picContainer = null;    // 选择图片区域,上传成功后隐藏
    private EditText verifyCodeEdit = null;
    private Button verifyCodeButton = null;
    private CheckBox agreementCheckBox = null;
    private TextView agreementText = null;
    private boolean agreed = false;
    private ServerRequester request = null;
    private Button verifyButton = null;
    /**
     * Attached to verifyCodeButton and started only after the server accepts an SMS request.
     * onDestroy cancels it.
     */
    DownTimer timer = new DownTimer(120000L, 1000L);
    private PopupWindow popupWindow = null;
    private View popupView = null;
    private ImageUploader imageUploader;
    /**
     * Created alongside cameraDir in openCamera before the camera intent starts.
     */
    public String picDir = Environment.getExternalStorageDirectory() + "/NFC/picture/";
    public String picPath = picDir + "pic1.jpg";
    File photoFile = null;

    private String cameraDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";
    /**
     * Built once when the activity instance is constructed, so every capture made in this instance
     * targets the same timestamped file name.
     */
    private String cameraFilePath = cameraDir + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
    /**
     * Stays empty until an upload returns a photo URL. checkInput requires it only when the user
     * cert is "0", and submitCardLoss sends it as iccardurl, empty or not.
     */
    private String iccardUrl = "";// 照片URL

    // 发送验证码
    private void sendSmsCode() {
        try {
            // Both callbacks dismiss this dialog, whether the request succeeds or fails.
            loadingDialog.show();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("txncode", "GetSmsMessage");

            final String phone = UserInfoUtil.init(context).getUserPhone();
            map.put("mobileno", phone);
            map.put("smstype", "CardLosser");

            final JsonObject object = new JsonObject();
            // attach is a JSON string holding the card face number and card type description from
            // the launching Intent.
            object.addProperty("cardfaceno", getIntent().getStringExtra("cardfaceno"));
            object.addProperty("cardtypedesc", getIntent().getStringExtra("cardtypedesc"));
            map.put("attach", object.toString());

            request.sendRequest(map, true, new RequestCallback<BaseData>() {

                @Override
                public void onSuccess(BaseData bean) {
                    loadingDialog.dismiss();
                    System.out.println("===验证码=======" + bean.txninfo);
                    BaseEntity baseEntity = GsonParseUtil.getInstance().parseToBean(bean.txninfo, BaseEntity.class);
                    // Only responsecode "000000" counts as sent. Any other code shows the server's
                    // responsedesc instead.
                    if (baseEntity.responsecode.equals("000000")) {
                        // Keeps the first 3 and last 4 characters of the phone. For example,
                        // "12345678901" becomes "123****8901".
                        String str = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4, phone.length());
                        showToast("验证码已发送至手机" + str);

                        // The timer runs only on this success path. A rejected or failed request
                        // never starts it.
                        timer.setButton(verifyCodeButton);
                        timer.start();
                    } else {
                        showToast(baseEntity.responsedesc);
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                }
            });

        } catch (JSONException e) {
            System.out.println("error");
            e.printStackTrace();
        }
    }

    // 提交卡片挂失
    private void submitCardLoss() {
        loadingDialog.show();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("txncode", "CardLosser");
        map.put("cardfaceno", getIntent().getStringExtra("cardfaceno"));
        map.put("cardno", getIntent().getStringExtra("cardno"));
        // voucherno carries the stored phone number and customerno carries the stored user id.
        map.put("voucherno", UserInfoUtil.init(context).getUserPhone());
        map.put("customerno", UserInfoUtil.init(context).getUserId());
        map.put("messagecheck", verifyCodeEdit.getText().toString());
        // Sent even when empty. checkInput has already allowed that case for users whose cert is
        // not "0".
        map.put("iccardurl", iccardUrl);

        JsonObject object = new JsonObject();
        object.addProperty("cardtypedesc", getIntent().getStringExtra("cardtypedesc"));
        // Unlike the SMS request, this attach holds only the card type description, because the
        // face number is a field of its own.
        map.put("attach", object.toString());

        try {
            request.sendRequest(map, true, new RequestCallback<BaseData>() {

                @Override
                public void onSuccess(BaseData bean) {
                    loadingDialog.dismiss();
                    System.out.println("===卡片挂失=======" + bean.txninfo);
                    MyCardBean cardBean = GsonParseUtil.getInstance().parseToBean(bean.txninfo, MyCardBean.class);
                    if (cardBean.responsecode.equals("000000")) {
                        ShowMessageUtil.showDialogBackHomePager(context, "挂失成功", "");
                        // Setting the cert to "1" means a later visit hides the photo section in
                        // initData, and checkInput stops asking for a photo.
                        UserInfoUtil.init(context).setUserCert("1");
                    } else {
                        showToast(cardBean.responsedesc);
                    }

                }

                @Override
                public void onError(VolleyError error) {
                    loadingDialog.dismiss();
                    showToast("服务器连接超时，请稍后再试");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    // 初始化选择图片弹出菜单
    private void showPicturePopup() {
        // Built once from initData. Both show handlers in initListeners reuse this same popup
        // instance.
        popupView = LayoutInflater.from(context).inflate(R.layout.ac_select_picture, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that touching outside the focusable popup dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);

        //添加pop窗口关闭事件，恢复背景透明度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Restores the full alpha after the 0.5 dimming that the show handlers apply,
                // however the popup closes.
                setWindowAlpha(1f);
            }
        });

        Button cameraBtn = (Button) popupView.findViewById(R.id.btn_from_camera);
        cameraBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openCamera();

                // The popup is dismissed after the intent is started, which also resets the window
                // alpha through the dismiss listener.
                popupWindow.dismiss();
            }
        });

        Button galleryBtn = (Button) popupView.findViewById(R.id.btn_from_gallery);
        galleryBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 2 routes the picked image to the gallery branch of
                // onActivityResult.
                startActivityForResult(intent, 2);

                popupWindow.dismiss();
            }
        });
    }

    // 打开相机
    private void openCamera() {
        // The output file lives on external storage, so a capture needs it mounted. Otherwise only
        // a toast is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File cameraFolder = new File(cameraDir);
            if (!cameraFolder.exists()) {
                cameraFolder.mkdirs();
            }
            File picFolder = new File(picDir);
            if (!picFolder.exists()) {
                picFolder.mkdirs();
            }
            photoFile = new File(cameraFilePath);
            // The camera is told to write into photoFile. Request code 1 later reads the image
            // back from cameraFilePath, which is the same path.
            FileUtil.putCameraOutput(intent, photoFile, this);
            startActivityForResult(intent, 1);
        } else {
            showToast("请确认已经插入SD卡");
        }
    }

    /**
     * The checks run in order and stop at the first failure: photo, empty code, short code, then
     * agreement. Each failure shows a toast and returns false.
     */
    private boolean checkInput() {
        if ("0".equals(UserInfoUtil.init(context).getUserCert()) && TextUtils.isEmpty(iccardUrl)) {
            showToast("请上传照片");
        } else if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {
            showToast("请输入验证码");
        } else if (verifyCodeEdit.getText().toString().length() < 6) {
            showToast("验证码不能少于6位");
        } else if (!agreed) {
            showToast("是否同意协议");
        } else {
            return true;
        }
        return false;
    }

    /**
     * 设置添加屏幕的背景透明度
     *
     * @param bgAlpha
     */
    public void setWindowAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window to dim or restore the screen behind the
        // popup.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    public void findViews() {
        titleText = (TextView) findViewById(R.id.tv_titlebar_title);
        titleText.setText("卡片挂失");
        cardText = (TextView) findViewById(R.id.tv_card_guashi_card);

        picMainLayout = (LinearLayout) findViewById(R.id.ll_card_guashi_select_pic_main);
        selectPicButton = (Button) findViewById(R.id.btn_card_guashi_select_pic);
        picImageView = (ImageView) findViewById(R.id.iv_card_guashi_select_pic);
        picContainer = (LinearLayout) findViewById(R.id.ll_card_guashi_select_pic);
        verifyCodeEdit = (EditText) findViewById(R.id.et_card_guashi_verifyCode);
        verifyCodeButton = (Button) findViewById(R.id.btn_card_guashi_verifyCode);
        verifyButton = (Button) findViewById(R.id.btn_card_guashi_verify);

        agreementCheckBox = (CheckBox) findViewById(R.id.cb_guashi_agreement);
        agreementText = (TextView) findViewById(R.id.tv_guashi_agreement);

    }

    public void initData() {
        showPicturePopup();
        cardText.setText("你即将挂失的卡面号为：" + getIntent().getStringExtra("cardfaceno"));

        request = new ServerRequester(context);
        imageUploader = new ImageUploader(this);

        // Users with cert "1" never see the photo section, which matches checkInput skipping the
        // photo check for them.
        if ("1".equals(UserInfoUtil.init(context).getUserCert())) {
            picMainLayout.setVisibility(View.GONE);
        }
    }

    public void initListeners() {
        selectPicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is anchored to titleText and shown at the bottom of the screen, and
                // the window is dimmed until the dismiss listener restores it.
                popupWindow.showAtLocation(titleText, Gravity.BOTTOM, 0, 0);
                setWindowAlpha(0.5f);
            }
        });

        picImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the uploaded preview reopens the same popup, so the user can replace the
                // photo.
                popupWindow.showAtLocation(titleText, Gravity.BOTTOM, 0, 0);
                setWindowAlpha(0.5f);
            }
        });

        verifyCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });

        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    submitCardLoss();
                }
            }
        });

        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // checkInput reads this flag, so the agreement is tracked here rather than queried
                // from the checkbox.
                agreed = isChecked;
            }
        });

        agreementText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "guashi" operation extra tells StaticPageActivity which agreement page to
                // show.
                startActivity(new Intent(context, StaticPageActivity.class).putExtra("operation", "guashi"));
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or capture skips both decoding and upload.
        if (resultCode == RESULT_OK) {
            Bitmap temp = null;
            switch (requestCode) {
                case 1:
                    // photoFile is set only by openCamera. If it is still null, temp stays null
                    // and the upload below runs without a bitmap.
                    if (photoFile != null) {

                        int degree = ImageDispose.readPictureDegree(cameraFilePath);
                        Bitmap bitmap = BitmapUtil.getimage(cameraFilePath);
                        temp = ImageDispose.rotaingImageView(degree, bitmap);
                    }
                    break;
                case 2:
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        String str = selectedImage.toString();

                        String photoPath;
                        if ("file".equals(str.substring(0, str.indexOf(":")))) {
                            photoPath = selectedImage.getPath();
                        } else {
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            // managedQuery ties the cursor's lifecycle to the activity.
                            // moveToFirst positions the cursor on the single row for this image.
                            Cursor cursor = managedQuery(selectedImage, filePathColumn,
                                    null, null, null);
                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst(); //游标移至第一位
                            photoPath = cursor.getString(column_index);
                        }
                        // The same decode-and-rotate path is used as in the camera branch, so both
                        // sources upload an upright, scaled bitmap.
                        int degree = ImageDispose.readPictureDegree(photoPath);
                        Bitmap bitmap = BitmapUtil.getimage(photoPath);
                        temp = ImageDispose.rotaingImageView(degree, bitmap);
                    }
                    break;
            }

            // The upload runs for both request codes, sending the bitmap as a file under the key
            // "photo". Without a bitmap it ends in onResultErr.
            loadingDialog.show();
            HashMap<String, File> map = new HashMap<>();
            try {
                // The bitmap is written to a file before the upload, and the map carries that file
                // under "photo".
                File photofile = temp == null ? null : imageUploader.bitmapTofile(temp);
                map.put("photo", photofile);

                imageUploader.setOnResultListener(new ImageUploader.OnResultListener() {

                    @Override
                    public void onResultOk(int what, int code, String result) {
                        loadingDialog.dismiss();
                        ImageUploadBean bean = GsonParseUtil.getInstance().parseToBean(result, ImageUploadBean.class);
                        // The preview and iccardUrl change only when the response contains a photo
                        // URL. Otherwise the picker stays visible.
                        if (bean.putInData.photo != null) {
                            picContainer.setVisibility(View.GONE);
                            picImageView.setVisibility(View.VISIBLE);
                            iccardUrl = bean.putInData.photo;
                            Picasso.with(context)
                                    .load(iccardUrl)
                                    .into(picImageView);
                        }
                    }

                    @Override
                    public void onResultErr(int what, int code, String errorMsg) {
                        loadingDialog.dismiss();
                        showToast("网络异常，图片上传失败!请稍后尝试....");
                    }
                });
                imageUploader.post(map);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The superclass is called for every result, whether or not it was OK.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_card_guashi);

        // Order matters: findViews binds the views initData writes to. initData creates
        // popupWindow and request, which the initListeners handlers use.
        findViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops the countdown from running after the activity is gone.
        timer.cancel();
    }
}
