/*
 * Lets the signed-in user edit profile fields, change the avatar and carry a password change
 * through to the server. On create, stored values from PersonalHelper fill the form. A tap on the
 * avatar opens a photo dialog, and its camera or gallery choice feeds a crop step. The cropped
 * bitmap is compressed and uploaded by ImageUploader, whose answer replaces userIcon. Choosing
 * password change opens AlterPasswordActivity, and the old and new passwords it returns are kept
 * in fields. The title bar's save button validates the form and sends everything, including
 * userIcon and both passwords, in one updateUserInfo request; a changed password then ends the
 * session and returns to login.
 */
package com.bm.nfccitycard.activity.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper;
import com.bm.corelibs.util.SharedPreferencesUtil;
import com.bm.corelibs.util.ToastUtil;
import com.bm.corelibs.util.ValidateUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity.LoginActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.ImageUploadBean;
import com.bm.nfccitycard.bean.ResCommonBean;
import com.bm.nfccitycard.request.ApiService;
import com.bm.nfccitycard.util.FileUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ImageUploader;
import com.bm.nfccitycard.util.PersonalHelper;
import com.bm.nfccitycard.view.CircleImageView;
import com.bm.nfccitycard.view.NavigationBar;
import com.bm.nfccitycard.view.PhotoPickDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class UserManagementActivity extends BaseActivity implements View.OnClickListener, ImageUploader.OnResultListener {

    private NavigationBar titleBar;
    private CircleImageView avatarView;//头像
    private LinearLayout deleteLayout;//删除按钮
    private EditText nicknameEdit;//昵称
    private EditText trueNameEdit;//真实姓名
    private EditText idCardEdit;//身份证号
    private EditText emailEdit;//邮箱
    private LinearLayout updatePwdLayout;//密码修改布局
    private TextView telView;//电话号码
    private PhotoPickDialog photoDialog;
    private ImageUploader imageUploader;
    /**
     * Avatar address sent with each save; it starts as the stored icon and is replaced in
     * onResultOk when an upload answer carries a photo address.
     */
    private String userIcon;
    private ApiService profileRequester;
    /**
     * Both start as the stored password, so they stay equal unless AlterPasswordActivity returns
     * values under request code 4; saveProfile compares them to decide whether the user must log
     * in again.
     */
    private String oldPassword;
    private String newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usermanagement);

        // Views must be bound before initData fills them and before initListeners attaches
        // handlers.
        findViews();
        initData();
        initListeners();
    }

    public void findViews() {
        titleBar = (NavigationBar) findViewById(R.id.navbar);
        avatarView = (CircleImageView) findViewById(R.id.civ_am_icon);
        deleteLayout = (LinearLayout) findViewById(R.id.ll_am_delete);
        nicknameEdit = (EditText) findViewById(R.id.et_am_nickname);
        trueNameEdit = (EditText) findViewById(R.id.et_am_truename);
        idCardEdit = (EditText) findViewById(R.id.et_am_idcard);
        emailEdit = (EditText) findViewById(R.id.et_am_email);
        updatePwdLayout = (LinearLayout) findViewById(R.id.ll_am_updatepwd);
        telView = (TextView) findViewById(R.id.tv_am_tel);
    }

    public void initData() {
        titleBar.setTitle("账户管理");
        titleBar.setRightTextButtonListener("保存", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        // These are read once here; later uploads and password changes update the fields directly
        // rather than re-reading the store.
        userIcon = PersonalHelper.getInstance(context).getUserIcon();
        oldPassword = PersonalHelper.getInstance(context).getUserPassword();
        newPassword = PersonalHelper.getInstance(context).getUserPassword();

        // The dialog must exist before initListeners registers this activity on its three buttons.
        photoDialog = new PhotoPickDialog(this, R.style.transparentFrameWindowStyle);
        nicknameEdit.setText(PersonalHelper.getInstance(this).getUserNickName());
        trueNameEdit.setText(PersonalHelper.getInstance(this).getUserTrueName());
        idCardEdit.setText(PersonalHelper.getInstance(this).getUserIDNumber());
        emailEdit.setText(PersonalHelper.getInstance(this).getUserMailBox());
        telView.setText(PersonalHelper.getInstance(this).getUserPhone());

        imageUploader = new ImageUploader(this);
        profileRequester = new ApiService();
    }

    public void initListeners() {
        deleteLayout.setOnClickListener(this);
        updatePwdLayout.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        // This activity handles both its own views and the dialog's buttons in one onClick, told
        // apart by view id.
        photoDialog.setTakePhotoClickListener(this);
        photoDialog.setPickPhotoClickListener(this);
        photoDialog.setCancelClickListener(this);
    }

    private boolean isFieldEmpty(TextView view) {
        return android.text.TextUtils.isEmpty(view.getText().toString().trim());
    }

    /**
     * Maps an empty or null string to null; whitespace-only text is kept as is, since nothing is
     * trimmed here.
     */
    private String emptyToNull(String str) {
        return android.text.TextUtils.isEmpty(str) ? null : str;
    }

    /**
     * Checks run in order and stop at the first failure with a toast: nickname present and 4 to 20
     * characters after trimming (for example "ab" fails, "abcd" passes), real name present and 2
     * to 4 characters, then ID number and email through ValidateUtil. Only after all pass is the
     * loading dialog shown and the request sent.
     */
    private void saveProfile() {
        if (isFieldEmpty(nicknameEdit)) {
            showToast("请输入昵称");
            return;
        }
        if (nicknameEdit.getText().toString().trim().length() >= 4 && nicknameEdit.getText().toString().trim().length() <= 20) {

        } else {
            showToast("昵称为4-20个字符");
            return;
        }
        if (TextUtils.isEmpty(trueNameEdit.getText().toString().trim())) {
            showToast("请输入真实姓名");
            return;
        }
        if (trueNameEdit.getText().toString().trim().length() >= 2 && trueNameEdit.getText().toString().trim().length() <= 4) {

        } else {
            showToast("姓名为2-4个字符");
            return;
        }
        // The ID number is upper-cased for this check only; the request and the stored profile use
        // the text as typed.
        if (!ValidateUtil.isIdCardNo(emptyToNull(idCardEdit.getText().toString().toUpperCase()))) {
            showToast("请输入正确的身份证号");
            return;
        }
        if (!ValidateUtil.isEmail(emptyToNull(emailEdit.getText().toString()))) {
            showToast("请输入正确的邮箱");
            return;
        }
        try {
            loadingDialog.show();
            // Phone and user id come from the stored profile, not from the form; the phone number
            // on screen is display-only.
            profileRequester.updateUserInfo(userIcon, PersonalHelper.getInstance(this).getUserPhone(),
                    PersonalHelper.getInstance(this).getUserId(), emptyToNull(nicknameEdit.getText().toString()),
                    emptyToNull(trueNameEdit.getText().toString()), emptyToNull(idCardEdit.getText().toString()), emptyToNull(emailEdit.getText().toString()), oldPassword, newPassword, new RequestHelper.ResponseCallback<BaseData>() {
                        @Override
                        public void onFailure(VolleyError error) {
                            loadingDialog.dismiss();
                        }

                        @Override
                        public void onSuccess(BaseData result) {
                            loadingDialog.dismiss();
                            // The local profile is updated only when responsecode is 000000, and
                            // it stores the form text untrimmed, as typed.
                            ResCommonBean bean = GsonParseUtil.getInstance().parseToBean(result.txninfo, ResCommonBean.class);
                            if (bean.responsecode.equals("000000")) {
                                PersonalHelper.getInstance(UserManagementActivity.this).setUserNickName(nicknameEdit.getText().toString());
                                PersonalHelper.getInstance(UserManagementActivity.this).setUserIDNumber(idCardEdit.getText().toString());
                                PersonalHelper.getInstance(UserManagementActivity.this).setUserTrueName(trueNameEdit.getText().toString());
                                PersonalHelper.getInstance(UserManagementActivity.this).setUserMailBox(emailEdit.getText().toString());

                                // Equal passwords mean no change was made on this screen, so it
                                // just closes. Otherwise every activity is finished, the stored
                                // profile and the logined flag are cleared, and the login screen
                                // is opened.
                                if (oldPassword.equals(newPassword)) {
                                    finish();
                                    ToastUtil.show("个人信息修改成功");
                                } else {
                                    // 密码已改，清除登录状态后重新登录
                                    com.bm.corelibs.AppManager.getInstance().finishAllActivities();
                                    PersonalHelper.getInstance(UserManagementActivity.this).clearAll();
                                    new SharedPreferencesUtil(context, "NfCCitycard").remove("logined");

                                    startActivity(new Intent(context, LoginActivity.class));
                                    finish();
                                    ToastUtil.show("密码已修改,请重新登陆");

                                }
                            } else {
                                ToastUtil.show(bean.responsedesc);
                            }
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Request codes passed to startActivityForResult: 1 camera, 2 gallery, 3 crop, 4 password
        // change; onActivityResult dispatches on these same numbers.
        switch (v.getId()) {
            case R.id.civ_am_icon:
                photoDialog.show();
                break;
            case R.id.ll_am_delete:
                // The delete control clears only the nickname field.
                nicknameEdit.setText("");
                break;
            case R.id.ll_am_updatepwd:
                startActivityForResult(new Intent(UserManagementActivity.this, AlterPasswordActivity.class), 4);
                break;
            case R.id.btn_takephoto1:
                // The photo goes to a timestamp-named JPEG under DCIM/Camera on external storage,
                // so that storage must be mounted. cameraFile is kept so the result handler knows
                // which file to crop.
                String status = Environment.getExternalStorageState();
                if (status.equals(Environment.MEDIA_MOUNTED)) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String fileName = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
                    File dir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                    if (!dir.exists()) dir.mkdirs();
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
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2);
                photoDialog.dismiss();
                break;
            case R.id.btn_takephoto_cancel:
                photoDialog.dismiss();
                break;
        }
    }

    private File cameraFile;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK are ignored for every request code; super is still called
        // afterwards.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap;
            switch (requestCode) {
                case 1:
                    // Crops the file chosen in onClick rather than anything carried in the
                    // returned Intent.
                    if (cameraFile != null) {
                        startCrop(Uri.fromFile(cameraFile));
                    }
                    break;
                case 2:
                    Uri uri = data.getData();
                    if (uri != null) {
                        startCrop(uri);
                    }
                    break;
                case 3:
                    // The crop result carries the bitmap in the data extra because startCrop asks
                    // for return-data; if that extra is missing, the bitmap stays null when it is
                    // passed to compression.
                    bitmap = null;
                    if (data != null) {
                        bitmap = getBitmapFromIntent(data);
                    }
                    Bitmap newBitmap = imageUploader.compressBitmap(bitmap);
                    HashMap<String, File> map = new HashMap<String, File>();
                    try {
                        // The file is posted under the key photo, and the upload answer arrives in
                        // onResultOk.
                        map.put("photo", imageUploader.bitmapTofile(newBitmap));
                        imageUploader.post(map);
                        imageUploader.setOnResultListener(this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    // Keeps the passwords returned by AlterPasswordActivity for the next save;
                    // nothing reaches the server until saveProfile runs.
                    oldPassword = data.getStringExtra("oldPassword");
                    newPassword = data.getStringExtra("newPassword");
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the Parcelable stored under data, or null when the Intent has no extras.
     */
    private Bitmap getBitmapFromIntent(Intent data) {
        Bitmap bitmap = null;
        Bundle extras = data.getExtras();
        if (extras != null) {
            bitmap = extras.getParcelable("data");
        }
        return bitmap;
    }

    /**
     * Asks a crop activity for a square 1:1 crop scaled to 340 by 340 pixels, returned inline as a
     * bitmap, with the result coming back under request code 3.
     */
    private void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", 340);
        intent.putExtra("outputY", 340);

        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onResultOk(int requestCode, int statusCode, String result) {

        // With a non-null photo address, the new icon is saved locally and shown at once; it
        // reaches the server profile only with the next save.
        ImageUploadBean bean = GsonParseUtil.getInstance().parseToBean(result, ImageUploadBean.class);
        if (bean.putInData.photo != null) {
            userIcon = bean.putInData.photo;
            PersonalHelper.getInstance(context).setUserIcon(userIcon);
            Picasso.with(context).load(bean.putInData.photo).resize(320, 320).into(avatarView);
        }

    }

    @Override
    public void onResultErr(int requestCode, int statusCode, String errStr) {

    }

    /**
     * Runs on every start, not only on create, so the avatar shows the stored icon again after
     * returning from other screens.
     */
    @Override
    protected void onStart() {
        // 有头像地址时加载头像
        if (!TextUtils.isEmpty(PersonalHelper.getInstance(context).getUserIcon()))
            Picasso.with(context).load(PersonalHelper.getInstance(context).getUserIcon()).resize(320, 320).into(avatarView);
        super.onStart();
    }
}
