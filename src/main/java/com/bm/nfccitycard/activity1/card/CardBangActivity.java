/*
 * Binds a city card to the signed-in user: the user enters the card face number twice, requests an
 * SMS code, uploads a card photo and submits. The photo comes from the camera (request code 1) or
 * the gallery (request code 2), both chosen from a bottom popup. onActivityResult decodes the
 * image, uploads it with ImageUploader and stores the returned URL in photoUrl. validateInput
 * gates submission on every field and on that URL, and bindCard then sends a CardBind request.
 * onCreate runs findViews before initData and initListeners, because the listeners use the views,
 * popup and request channel that those calls create.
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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.net.RequestHelper.ResponseCallback;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.ImageUploadBean;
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
 * 卡片绑定界面
 * 
 */
public class CardBangActivity extends BaseActivity {

	private TextView titleView = null;								// 标题栏
	private EditText cardNoEdit = null;								// 卡面号
	private EditText verifyCardNoEdit = null;						// 确认卡面号
	private EditText verifyCodeEdit = null;							// 验证码
	private Button sendCodeButton = null;							// 发送验证码
	private Button selectPicButton = null;							// 选择照片按钮
	private ImageView pictureView = null;							// 预览照片
	private LinearLayout pictureLayout = null;						// 上传照片图层
	private Button submitButton = null;								// 确认按钮
	
	private ImageUploader imageUploader;
	private ServerRequester requestClient = null;				// 请求通道
	
	/**
	 * The timer is attached to the send-code button only after the server accepts a code request,
	 * and it is cancelled in onDestroy.
	 */
	DownTimer countDownTimer = new DownTimer(120000, 1000);			// 短信等待定时器

	private PopupWindow popupWindow = null;							// 选择图片控件
	private View popupView = null;									// 弹窗对应的View
	
	public String pictureDir = Environment.getExternalStorageDirectory() + "/NFC/picture/";		// 照片所在的目录
	public String picturePath = pictureDir + "pic1.jpg";					// 照片的路径
	File photoFile = null;
	private String cameraDir = Environment.getExternalStorageDirectory() + "/DCIM/Camera/";		// 相机照片所在的目录	
	/**
	 * The file name is fixed when the activity is created, so every camera shot from one instance
	 * targets the same file; hh is the 12-hour field.
	 */
	private String cameraFilePath = cameraDir + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
	/**
	 * Set only by a successful upload in onActivityResult; validateInput refuses to submit while
	 * it is empty, and bindCard sends it as "attach".
	 */
	private String photoUrl = "";									// 上传照片后的地址
	
	
	/**
	 * 请求短信验证码
	 */
	private void requestSmsCode() {
		
		try {
			loadingDialog.show();
			
			HashMap<String, String> map = new HashMap<String, String>(); // 保存参数

			map.put("txncode", "GetSmsMessage");

			// The phone is final so the callback can mask it for the toast.
			final String phone = UserInfoUtil.init(context).getUserPhone();
			map.put("mobileno", phone);
			map.put("smstype", "CardBind_0");
			
			JsonObject object = new JsonObject();
			object.addProperty("cardfaceno", cardNoEdit.getText().toString());
			// The card face number is sent inside a JSON object serialized into the "attach"
			// parameter, not as a field of its own.
			map.put("attach", object.toString());
			
			requestClient.send(map, true, new ResponseCallback<BaseData>() {
				
				@Override
				public void onFailure(VolleyError error) {
					
					// 请求网络时请求失败的回调
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onSuccess(BaseData baseData) {

					// 请求成功的回调
					loadingDialog.dismiss();
					System.out.println("===验证码=======" + baseData.txninfo);
					
					BaseEntity entity = GsonParseUtil.getInstance().parseToBean(baseData.txninfo, BaseEntity.class);
					
					// "000000" is the code this screen treats as success; any other code shows the
					// server's description.
					if (entity.responsecode.equals("000000")) {
						
						// Masks the middle of the number and keeps the first three and last four
						// digits, so 12345678901 becomes 123****8901.
						String phoneNum = phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4, phone.length());
						showToast("验证码已发送至手机" + phoneNum);
						countDownTimer.setButton(sendCodeButton);
						countDownTimer.start();
						
					} else {
						
						showToast(entity.responsedesc);
					}
				}
			});

		} catch (JSONException e) {
			// 捕获json解析时可能出现的异常
			System.out.println("error");
			e.printStackTrace();
		}
	}
	
	/**
	 * 卡片绑定
	 */
	private void bindCard() {
		
		try {
			loadingDialog.show();
			
			HashMap<String, String> map = new HashMap<String, String>(); // 保存参数
			// CardDealActivity uses the same CardBind transaction with optype "3" to list bound
			// cards; "0" here performs the binding.
			map.put("txncode", "CardBind");
			map.put("cardfaceno", cardNoEdit.getText().toString());
			map.put("attach", photoUrl);
			map.put("messagecheck", verifyCodeEdit.getText().toString());
			map.put("optype", "0");
			map.put("voucherno", UserInfoUtil.init(context).getUserPhone());
			map.put("customerno", UserInfoUtil.init(context).getUserId());
			
			
			requestClient.send(map, true, new ResponseCallback<BaseData>() {
				
				@Override
				public void onFailure(VolleyError error) {
					
					// 请求网络时请求失败的回调
					loadingDialog.dismiss();
					showToast("服务器连接超时，请稍后再试");
				}

				@Override
				public void onSuccess(BaseData baseData) {

					// 请求成功的回调
					loadingDialog.dismiss();
					System.out.println("======卡片绑定======" + baseData.txninfo);
					
					BaseEntity entity = GsonParseUtil.getInstance().parseToBean(baseData.txninfo, BaseEntity.class);
					
					if (entity.responsecode.equals("000000")) {
						
						// On success this shows the ShowMessageUtil dialog; the activity itself is
						// not finished here.
						ShowMessageUtil.showDialogBackHomePager(context, "恭喜你绑定成功", "");
						
					} else {
						
						showToast(entity.responsedesc);
					}
				}
			});

		} catch (JSONException e) {
			// 捕获json解析时可能出现的异常
			System.out.println("error");
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化窗口弹窗
	 */
	private void initPopupWindow() {
		
		popupView = LayoutInflater.from(context).inflate(R.layout.ac_select_picture, null);
		// The last argument makes the popup focusable, so it receives back presses and outside
		// touches.
		popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set because older Android versions dismiss a PopupWindow on an
		// outside touch only when it has one.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(R.style.popwin_anim_style);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			// 在dismiss中恢复透明度
			@Override
			public void onDismiss() {
				// Undoes the 0.5 dimming applied when the popup was opened in initListeners.
				setWindowAlpha(1f);
			}
		});
		
		Button cameraButton = (Button) popupView.findViewById(R.id.btn_from_camera);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				openCamera();
				// Dismissing also fires the listener above, which restores full window opacity.
				popupWindow.dismiss();
			}
		});
		
		Button galleryButton = (Button) popupView.findViewById(R.id.btn_from_gallery);
		galleryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// The gallery branch of onActivityResult handles request code 2.
				startActivityForResult(intent, 2);
				popupWindow.dismiss();
			}
		});
		
	}
	
	/**
	 * 调用相机拍摄照片
	 */
	private void openCamera() {
		
		// 判断是否安装了SD卡
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			
			// 检查目录是否存在，若不存在，创建目录
			File file = new File(cameraDir);
			if(!file.exists()) {
				file.mkdirs();
			}
			
			File picture = new File(pictureDir);
			if (!picture.exists()) {
				picture.mkdirs();
			}
			
			// onActivityResult decodes the shot from cameraFilePath, so that path must be the one
			// handed to the camera here.
			photoFile = new File(cameraFilePath);
			
			FileUtil.putCameraOutput(intent, photoFile, this);
			// The camera branch of onActivityResult handles request code 1.
			startActivityForResult(intent, 1);
			
		} else {
			
			showToast("请确认已经插入SD卡");
		}
	}
	
	/**
	 * 输入的验证
	 */
	private boolean validateInput() {
		// 1、验证卡面号是不是12位
		// 2、验证两次输入的卡面号是否一致
		// 3、验证卡片照片是否有上传
		// 4、验证验证码是否填写
		// 5、验证码是不是6位
		boolean isValidate = false;
		// The checks run in a fixed order and stop at the first failure, so only one toast shows:
		// first each field's emptiness, then the lengths, then the match. For example,
		// 123456789012 against 123456789013 passes every emptiness and length check and fails on
		// the match.
		if (TextUtils.isEmpty(cardNoEdit.getText().toString())) {

			showToast("请输入卡面号");
			
		} else if (TextUtils.isEmpty(verifyCardNoEdit.getText().toString())) {

			showToast("请确认卡面号");
			
		} else if (TextUtils.isEmpty(photoUrl)) {

			showToast("请上传照片");
			
		}  else if (TextUtils.isEmpty(verifyCodeEdit.getText().toString())) {

			showToast("请输入验证码");
			
		} else if (cardNoEdit.getText().toString().length() < 12 || verifyCardNoEdit.getText().toString().length() < 12) {

			showToast("卡面号不能少于12位");
			
		} else if (!(cardNoEdit.getText().toString().equals(verifyCardNoEdit.getText().toString()))) {

			showToast("两次卡面号输入不一致");
			
		} else if (verifyCodeEdit.getText().toString().length() < 6) {

			showToast("验证码不能少于6位");
			
		} else {
			isValidate = true;
		} 
		
		return isValidate;
		
	}
	
	/**
	 * 设置窗体的透明度
	 */
	public void setWindowAlpha(float alpha) {
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = alpha;
		// The alpha applies to the whole window: 0.5 dims it behind the popup and 1 restores it.
		getWindow().setAttributes(lp);
	}

	/**
	 * 获取控件
	 */
	public void findViews() {
		
		titleView = (TextView) findViewById(R.id.tv_titlebar_title);
		titleView.setText("卡片绑定");
		cardNoEdit = (EditText) findViewById(R.id.et_card_bang_card);
		verifyCardNoEdit = (EditText) findViewById(R.id.et_card_bang_verify_card);
		verifyCodeEdit = (EditText) findViewById(R.id.et_card_bang_verifyCode);
		sendCodeButton = (Button) findViewById(R.id.btn_card_bang_verifyCode);
		selectPicButton = (Button) findViewById(R.id.btn_card_bang_select_pic);
		pictureView = (ImageView) findViewById(R.id.iv_card_bang_select_pic);
		pictureLayout = (LinearLayout) findViewById(R.id.ll_card_bang_select_pic);
		submitButton = (Button) findViewById(R.id.btn_card_bang_verify);
	}

	/**
	 * 初始化弹窗、图片上传和请求通道
	 */
	public void initData() {

		initPopupWindow();							// 照片上传控件
		// The uploader is created once and reused; each upload in onActivityResult replaces its
		// result listener.
		imageUploader = new ImageUploader(this);
		
		requestClient = new ServerRequester(context);
	}
	
	/**
	 * 读取监听器
	 */
	public void initListeners() {
		
		// All three picture views open the same popup, anchored to the title bar at the screen
		// bottom, and dim the window until the popup is dismissed.
		selectPicButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				popupWindow.showAtLocation(titleView, Gravity.BOTTOM, 0, 0);
				// 控件透明度变换
				setWindowAlpha(0.5f);
			}
		});
		
		pictureView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				popupWindow.showAtLocation(titleView, Gravity.BOTTOM, 0, 0);
				// 控件透明度变换
				setWindowAlpha(0.5f);
			}
		});
		
		pictureLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				popupWindow.showAtLocation(titleView, Gravity.BOTTOM, 0, 0);
				// 控件透明度变换
				setWindowAlpha(0.5f);
			}
		});
		
		sendCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// 1、验证卡面号是否为空
				if (!TextUtils.isEmpty(cardNoEdit.getText().toString())) {
					
					// Only the face number is needed here, because requestSmsCode sends it in
					// "attach".
					requestSmsCode();
					
				} else {

					showToast("请输入卡面号");
				}
				
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (validateInput()) {
					
					// bindCard runs only after validateInput has passed without showing an error
					// toast.
					bindCard();
				}
				
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Bitmap bitmap = null; 
		// Cancelled pickers and cancelled shots skip both decoding and upload.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 1: {

				if (photoFile != null) {
					
					// The bitmap from BitmapUtil.getimage is passed to rotaingImageView with the
					// angle from readPictureDegree, and both read the same camera file path.
					bitmap = ImageDispose.rotaingImageView(ImageDispose.readPictureDegree(cameraFilePath), BitmapUtil.getimage(cameraFilePath));
				}
				

				break;
			}

			case 2: {
				String path = null;
				if (data != null) { // 是否返回数据
					
					Uri originalUri = data.getData(); // 获得图片的uri
					System.out.println("========uri==========" + originalUri.toString());
					path = originalUri.toString();
					if("file".equals(path.substring(0, path.indexOf(":")))){
						path = originalUri.getPath();
					}else{
						
						String[] proj = {MediaStore.Images.Media.DATA};
						// 通过媒体库查询图片路径
						Cursor cursor = managedQuery(originalUri, proj, null, null, null); 
						// 获得图片路径所在列的索引
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						// 将光标移至开头
						cursor.moveToFirst();
						// 根据索引值获取图片路径
						path = cursor.getString(column_index);
					}
					System.out.println("========选择图片路径==========" + path);
					bitmap = ImageDispose.rotaingImageView(ImageDispose.readPictureDegree(path), BitmapUtil.getimage(path));

				}
				break;
			} default:
				
				break;
			}

			// Runs after any RESULT_OK result; imageUploader writes the bitmap to a file, which is
			// posted under the key "photo".
			loadingDialog.show();
			HashMap<String, File> hashMap = new HashMap<String, File>();
			try {
				hashMap.put("photo", bitmap == null ? null : imageUploader.bitmapTofile(bitmap));
				
				// The listener is set before post so that the result of this upload reaches it.
				imageUploader.setOnResultListener(new ImageUploader.OnResultListener() {
					
					@Override
					public void onResultOk(int code, int responseCode, String data) {
						
						loadingDialog.dismiss();
						System.out.println("=====data======" + data);
						
						ImageUploadBean imageUploadBean = GsonParseUtil.getInstance().parseToBean(data, ImageUploadBean.class);
						
						// Only a returned photo URL replaces the placeholder layout with the
						// preview and enables submission through photoUrl.
						if (imageUploadBean.putInData.photo != null) {
							
							pictureLayout.setVisibility(View.GONE);
							pictureView.setVisibility(View.VISIBLE);
							
							photoUrl = imageUploadBean.putInData.photo;
							Picasso.with(context).load(photoUrl).into(pictureView);
						}
						
					}
					
					@Override
					public void onResultErr(int code, int responseCode, String message) {
						
						loadingDialog.dismiss();
						showToast("网络异常，图片上传失败!请稍后尝试....");
					}
				});
				imageUploader.post(hashMap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_card_bang);
		findViews();
		initData();
		initListeners();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the SMS countdown started in requestSmsCode.
		countDownTimer.cancel();
	}

}
