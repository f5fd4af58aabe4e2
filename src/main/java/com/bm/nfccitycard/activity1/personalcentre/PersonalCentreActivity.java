/*
 * Runs the personal centre screen. onCreate binds the views, builds the picture popup and the
 * request clients, and wires the click handlers; onResume then redraws the avatar, nickname and
 * phone from UserInfoUtil, whose non-empty user id is the login test most handlers check. Changing
 * the avatar runs through activity results: the camera (request 1) or the gallery (request 2)
 * yields a file path, ClipImageActivity (request 3) writes the clipped image to userPicturePath,
 * and case 3 scales, rotates and uploads it. The returned URL is then saved with an UserInfoModify
 * request. Version and authorisation checks post txncode maps through ServerRequester and share
 * loadingDialog with the upload.
 */
package com.bm.nfccitycard.activity1.personalcentre;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bm.corelibs.http.callback.RequestCallback;
import com.bm.corelibs.util.ToastUtil;
import com.bm.nfccitycard.R;
import com.bm.nfccitycard.ImageResizer.ClipImageActivity;
import com.bm.nfccitycard.activity.BaseActivity;
import com.bm.nfccitycard.activity1.PayOrderActivity;
import com.bm.nfccitycard.activity1.StaticPageActivity;
import com.bm.nfccitycard.activity1.user.LoginActivity;
import com.bm.nfccitycard.config.AppConfig;
import com.bm.nfccitycard.bean.Appversionbean;
import com.bm.nfccitycard.bean.BaseData;
import com.bm.nfccitycard.bean.ImageUploadBean;
import com.bm.nfccitycard.request.ServerRequester;
import com.bm.nfccitycard.entity.AuthQuery;
import com.bm.nfccitycard.entity.BaseEntity;
import com.bm.nfccitycard.util.AppDownLoadUtil;
import com.bm.nfccitycard.util.BitmapUtil;
import com.bm.nfccitycard.util.CommonUtil;
import com.bm.nfccitycard.util.FileUtil;
import com.bm.nfccitycard.util.GsonParseUtil;
import com.bm.nfccitycard.util.ImageDispose;
import com.bm.nfccitycard.util.ImageUploader;
import com.bm.nfccitycard.util.ShowMessageUtil;
import com.bm.nfccitycard.util.UserInfoUtil;
import com.bm.nfccitycard.view.CircleImageView;
import com.bm.nfccitycard.view.ConfirmDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 个人中心页
 */
public class PersonalCentreActivity extends BaseActivity {

	private TextView titleText = null;
	private ServerRequester apiClient = null;

	private ImageView messageIcon = null;
	private LinearLayout personalInfoLayout = null;
	private CircleImageView userIcon = null;
	private TextView nicknameText = null;
	private TextView phoneText = null;
	private Button orderButton = null;
	private Button accreditCancelButton = null;
	private LinearLayout feedbackLayout = null;
	private LinearLayout hotlineLayout = null;
	private LinearLayout helpLayout = null;
	private LinearLayout aboutUsLayout = null;
	private LinearLayout settingsLayout = null;
	private LinearLayout updateLayout = null;
	private TextView appVersionText;
	private Button logoutButton = null;

	private PopupWindow pictureSelectPopup = null;
	private View pictureSelectView = null;
	private ImageUploader imageUploader;

	/**
	 * Folder on external storage that receives the clipped avatar; openCamera creates it if
	 * absent.
	 */
	public String appDirPath = Environment.getExternalStorageDirectory()
			+ "/NFCCityOneCard/";
	/**
	 * Output file of the clip step, read in request-code case 3 and deleted by
	 * deleteUserPictureFile once the upload reports back.
	 */
	public String userPicturePath = appDirPath + "userpicture.jpg";
	/**
	 * Set only by openCamera and read in case 1, so a camera result with no file recorded is
	 * skipped.
	 */
	File cameraTempFile = null;
	private String cameraDirPath = Environment.getExternalStorageDirectory()
			+ "/NFCCityOneCardCamera/";// 调用系统相机保存图片的文件夹路径
	private String cameraPicturePath = cameraDirPath + "userpicture.jpg";// 调用系统相机保存图片的路径

	/**
	 * Kept as a field so the confirm listener built inside the authorisation callback can dismiss
	 * the same dialog.
	 */
	private ConfirmDialog confirmDialog;

	/**
	 * Empty until an upload returns a photo URL; updateUserPicture sends this value and, on
	 * success, stores it as the cached user picture.
	 */
	private String uploadedPicUrl = "";

	/**
	 * 获取到图片path后的响应方法，裁剪图片
	 */
	private void cropPicture(String picturePath) {
		Log.i("======", "图片存储path:" + picturePath);
		// Request code 3 sends the clip result to case 3 of onActivityResult, which reads the
		// output from userPicturePath rather than from the returned Intent.
		ClipImageActivity.startClipForResult(PersonalCentreActivity.this, picturePath, 3,
				userPicturePath);
	}

	/**
	 * 刷新用户信息视图
	 */
	private void refreshUserView() {
		// A non-empty user id counts as logged in; logging out sets the id to "", which makes this
		// check fall through to the empty branch.
		if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())) {
			if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserPic())) {
				// Shows icon_empty while the URL loads and icon_error if loading fails.
				Picasso.with(context).load(UserInfoUtil.init(context).getUserPic())
						.placeholder(R.drawable.icon_empty).error(R.drawable.icon_error)
						.into(userIcon);
			} else {
				Picasso.with(context).load(R.drawable.ic_default_photo).into(userIcon);
			}
			nicknameText.setText(UserInfoUtil.init(context).getUserNickName());
			phoneText.setText(UserInfoUtil.init(context).getUserPhone());
			// The same button serves for login and logout; its listener tests the same user id to
			// decide which action to take.
			logoutButton.setText("退出登录");
		} else {
			Picasso.with(context).load(R.drawable.ic_default_photo).into(userIcon);

			nicknameText.setText("");
			phoneText.setText("");
			logoutButton.setText("登录");
		}
	}

	/**
	 * 检测app版本
	 */
	private void checkAppVersion() {
		// The installed version name is read before the request so the callback can compare it
		// with the server value.
		final String localVersion = CommonUtil.getVersionName(this);
		loadingDialog.show();
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("txncode", "Appversion");
		try {
			apiClient.post(hashMap, true,
					new RequestCallback<BaseData>() {
						@Override
						public void onError(VolleyError error) {
							loadingDialog.dismiss();
							showToast("服务器连接超时，请检查网络");
						}

						@Override
						public void onSuccess(BaseData returnObject) {
							loadingDialog.dismiss();
							System.out.println("===版本更新======="
									+ returnObject.txninfo);
							final Appversionbean appver = GsonParseUtil
									.getInstance().parseToBean(
											returnObject.txninfo,
											Appversionbean.class);
							// A bean that fails to parse or has no curversion is reported as
							// already up to date.
							String version = appver == null ? null : appver.getCurversion();
							if (version != null) {

								// The server version is stored globally in AppConfig before the
								// comparison.
								AppConfig.serverVersion = version;
								Log.i("======", "app version:" + localVersion
										+ "\n后台版本：" + AppConfig.serverVersion);
								// Any difference counts, not only a newer server value: local
								// "1.0.3" against server "1.0.2" still goes on to the validflag
								// check.
								if (!localVersion
										.equals(AppConfig.serverVersion)) {
									// 弹出版本更新提示对话框
									String validflag = appver.getValidflag();
									// Flag "0" builds the downloader with false and 1 and shows
									// "发现新版本"; flag "1" builds it with true and a more urgent
									// prompt; any other flag reports the latest version.
									if ("0".equals(validflag)) {
										String url = appver.getDownurl();
										AppDownLoadUtil downLoadUtil = new AppDownLoadUtil(
												PersonalCentreActivity.this,
												url, false, 1);
										downLoadUtil
												.showUpdateNoticeDialog("发现新版本");
									} else if ("1".equals(validflag)) {
										String url = appver.getDownurl();
										AppDownLoadUtil downLoadUtil = new AppDownLoadUtil(
												PersonalCentreActivity.this,
												url, true);
										downLoadUtil
												.showUpdateNoticeDialog("有重大更新，请立即下载");
									} else {
										ToastUtil.show("已是最新版本");
									}

								} else {
									ToastUtil.show("已是最新版本");
								}
							} else {
								ToastUtil.show("已是最新版本");
							}
						}
					}
			);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries the payment authorisation state of the current user with type "0"; its only caller
	 * checks first that a user id exists.
	 */
	private void checkAccreditStatus() {
		loadingDialog.show();
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("txncode", "payAuthQuery");
		hashMap.put("customerno", UserInfoUtil.init(context).getUserId());
		hashMap.put("type", "0");
		try {
			apiClient.post(hashMap, true,
					new RequestCallback<BaseData>() {
						@Override
						public void onError(VolleyError arg0) {
							loadingDialog.dismiss();
							showToast("服务器连接超时，请稍后再试");
							// A network failure here also closes this activity, unlike the other
							// requests, which only show a toast.
							finish();
						}

						@Override
						public void onSuccess(BaseData returnObject) {
							loadingDialog.dismiss();
							System.out.println("===银行授权管理======="
									+ returnObject.txninfo);
							final AuthQuery authQuery = GsonParseUtil
									.getInstance().parseToBean(
											returnObject.txninfo,
											AuthQuery.class);
							// "000000" is the success code; any other code shows the server's
							// responsedesc.
							if (authQuery.responsecode.equals("000000")) {
								// Cancellation is offered only when authstatus is "0"; every other
								// status reports that the user is not authorised.
								if (authQuery.authstatus.equals("0")) {
									confirmDialog = ShowMessageUtil
											.showDialoglistener(
													"确定",
													context,
													"取消授权",
													"请确认取消授权",
													new OnClickListener() {
														@Override
														public void onClick(
																View v) {

															// The inherited intent is given the cancel action
															// and the authid and sent to PayOrderActivity, which
															// carries out the cancellation.
															intent.setAction("取消授权");
															intent.putExtra(
																	"authid",
																	authQuery.authid);
															startActivity(intent
																	.setClass(
																			context,
																			PayOrderActivity.class));
															// Dismisses the dialog after launching, provided it
															// is still showing.
															if (confirmDialog != null
																	&& confirmDialog
																			.isShowing()) {
																confirmDialog
																		.dismiss();
															}
														}
													});
								} else {
									ToastUtil.show("该用户未授权");
								}
							} else {
								showToast(authQuery.responsedesc);
							}
						}
					}
			);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新用户头像
	 */
	private void updateUserPicture() {
		// Called only after an upload returns a URL, so uploadedPicUrl is filled; the
		// loadingDialog shown in case 3 stays up until one of these callbacks dismisses it.
		try {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put("txncode", "UserInfoModify");
			hashMap.put("mobileno", UserInfoUtil.init(context).getUserPhone());
			hashMap.put("customerno", UserInfoUtil.init(context).getUserId());
			hashMap.put("picurl", uploadedPicUrl);
			apiClient
					.post(hashMap, true, new RequestCallback<BaseData>() {
						@Override
						public void onError(VolleyError arg0) {
							loadingDialog.dismiss();
							showToast("服务器连接超时，请稍后再试");
						}

						@Override
						public void onSuccess(BaseData returnObject) {
							loadingDialog.dismiss();
							System.out.println("===修改头像======="
									+ returnObject.txninfo);
							BaseEntity baseEntity = GsonParseUtil.getInstance()
									.parseToBean(returnObject.txninfo,
											BaseEntity.class);
							// The cached picture is updated only on "000000", so the next
							// refreshUserView loads the new URL; on failure the icon keeps the
							// image already shown from the upload.
							if (baseEntity.responsecode.equals("000000")) {
								showToast("上传头像成功");
								UserInfoUtil.init(context).setUserPic(
										uploadedPicUrl);
							} else {
								showToast(baseEntity.responsedesc);
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化图片选择弹出窗
	 */
	private void initPictureSelectPopup() {
		pictureSelectView = LayoutInflater.from(context).inflate(
				R.layout.ac_select_picture, null);
		// Passing true makes the popup focusable, so it receives key events such as back.
		pictureSelectPopup = new PopupWindow(pictureSelectView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// A non-null background drawable lets the popup close on outside touches and on back.
		pictureSelectPopup.setBackgroundDrawable(new BitmapDrawable());
		pictureSelectPopup.setAnimationStyle(R.style.popwin_anim_style);
		pictureSelectPopup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores the full alpha that the avatar click dimmed to 0.5, whichever way the
				// popup was closed.
				setWindowAlpha(1f);
			}
		});
		// 拍照
		((Button) pictureSelectView.findViewById(R.id.btn_from_camera))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openCamera();
						pictureSelectPopup.dismiss();
					}

				});
		// 相册选择图片
		((Button) pictureSelectView.findViewById(R.id.btn_from_gallery))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						final Intent pickIntent = new Intent(Intent.ACTION_PICK,
								null);
						pickIntent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						// Request code 2 routes the chosen image URI to case 2 of
						// onActivityResult.
						startActivityForResult(pickIntent, 2);
						pictureSelectPopup.dismiss();
					}

				});
	}

	private void openCamera() {
		// The camera is launched only when external storage is mounted; otherwise the user is
		// asked to insert an SD card.
		boolean isMounted = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (isMounted) {
			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			File dirFile = new File(cameraDirPath);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			// The app folder is created here too, because the clip step writes its output into it.
			File appDir = new File(appDirPath);
			if (!appDir.exists()) {
				appDir.mkdirs();
			}

			// Kept in the field so case 1 can locate the photo once the camera returns.
			cameraTempFile = new File(cameraPicturePath);
			FileUtil.putCameraOutput(cameraIntent, cameraTempFile, this);
			startActivityForResult(cameraIntent, 1);
		} else {
			showToast("请确认已经插入SD卡");
		}
	}

	/**
	 * Runs after both upload outcomes, so the clipped image does not stay on disk.
	 */
	private void deleteUserPictureFile() {
		File userPictureFile = new File(userPicturePath);
		if (userPictureFile.exists()) {
			userPictureFile.delete();
		}
	}

	/**
	 * 设置添加屏幕的背景透明度
	 */
	public void setWindowAlpha(float bgAlpha) {
		// Called with 0.5 when the popup opens and with 1 when it closes, dimming the screen
		// behind it.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setAttributes(lp);
	}

	/**
	 * Binds every view used by the listeners and fills the version label.
	 * It must run before initListeners and refreshUserView.
	 */
	public void findViews() {

		titleText = (TextView) findViewById(R.id.tv_personal_centre_title);
		titleText.setText("个人中心");
		messageIcon = (ImageView) findViewById(R.id.iv_personal_centre_message);
		personalInfoLayout = (LinearLayout) findViewById(R.id.ll_personal_centre_personal_info);
		userIcon = (CircleImageView) findViewById(R.id.civ_user_icon);
		nicknameText = (TextView) findViewById(R.id.tv_user_nickname);
		phoneText = (TextView) findViewById(R.id.tv_user_phone);
		orderButton = (Button) findViewById(R.id.btn_personal_centre_order);
		accreditCancelButton = (Button) findViewById(R.id.btn_accredit_cancel);
		feedbackLayout = (LinearLayout) findViewById(R.id.ll_personal_centre_feedback);
		hotlineLayout = (LinearLayout) findViewById(R.id.ll_personal_centre_hot_line);
		helpLayout = (LinearLayout) findViewById(R.id.ll_personal_centre_help);
		aboutUsLayout = (LinearLayout) findViewById(R.id.ll_personal_centre_about_us);
		settingsLayout = (LinearLayout) findViewById(R.id.ll_personal_centre_settings);
		updateLayout = (LinearLayout) findViewById(R.id.ll_personal_centre_update);
		appVersionText = (TextView) findViewById(R.id.tv_appversion);
		// The label is "V" plus the installed version name, e.g. "1.2" becomes "V1.2".
		String version = CommonUtil.getVersionName(this);
		appVersionText.setText("V" + version);
		logoutButton = (Button) findViewById(R.id.btn_personal_centre_logout);

	}

	public void initData() {
		// The popup must exist before initListeners, whose avatar handler shows it.
		initPictureSelectPopup();
		apiClient = new ServerRequester(context);
		// Created here because case 3 of onActivityResult needs it as soon as a clip result
		// arrives.
		imageUploader = new ImageUploader(this);
	}

	public void initListeners() {
		// Each gated handler below checks for a non-empty user id and otherwise shows the login
		// prompt instead of acting.
		messageIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())) {
					startActivity(intent.setClass(context,
							MessageListActivity.class));
				} else {
					ShowMessageUtil.showDialogLogin(context);
				}
			}
		});

		personalInfoLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())) {
					startActivity(intent.setClass(context,
							PersonalInfoActivity.class));
				} else {
					ShowMessageUtil.showDialogLogin(context);
				}
			}
		});
		userIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())) {
					pictureSelectPopup.showAtLocation(titleText,
							Gravity.BOTTOM, 0, 0);
					setWindowAlpha(0.5f);
				} else {
					ShowMessageUtil.showDialogLogin(context);
				}
			}
		});
		orderButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())) {
					startActivity(intent.setClass(context,
							OrderListActivity.class));
				} else {
					ShowMessageUtil.showDialogLogin(context);
				}
			}
		});
		accreditCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())) {
					checkAccreditStatus();
				} else {
					ShowMessageUtil.showDialogLogin(context);
				}
			}
		});
		feedbackLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())) {
					startActivity(intent.setClass(context,
							FeedbackActivity.class));
				} else {
					ShowMessageUtil.showDialogLogin(context);
				}
			}
		});
		// Dialling the hotline, the static pages and the version check need no login.
		hotlineLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowMessageUtil
						.showDial(context, "000-00000000");
			}
		});
		// Help, about-us and settings all open StaticPageActivity and differ only in the
		// "operation" extra.
		helpLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(intent.setClass(context,
						StaticPageActivity.class).putExtra("operation", "help"));
			}
		});
		aboutUsLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(intent.setClass(context,
						StaticPageActivity.class).putExtra("operation",
						"aboutUs"));
			}
		});
		settingsLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(intent.setClass(context,
						StaticPageActivity.class).putExtra("operation",
						"service"));
			}
		});
		updateLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkAppVersion();
			}
		});
		// When logged in, a confirm dialog is shown and only its confirm button clears the user id
		// and redraws the view; when logged out, the button opens LoginActivity.
		logoutButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(UserInfoUtil.init(context).getUserId())) {
					final ConfirmDialog dialog = new ConfirmDialog(context,
							R.style.customDialog);
					dialog.setTitleText("是否退出登录？");
					dialog.setMessageText("");
					dialog.setConfirmText("确定");
					dialog.setConfirmListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							UserInfoUtil.init(context).setUserId("");
							dialog.dismiss();
							refreshUserView();
						}
					});
					dialog.setCancelText("取消");
					dialog.setCancelListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				} else {
					startActivity(intent.setClass(context,
							LoginActivity.class));
				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored; super is called in every case.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1:
					// The camera returns no data, so the path comes from the file recorded by
					// openCamera.
					if (cameraTempFile != null) {
						cropPicture(FileUtil.getFilePath(
								Uri.fromFile(cameraTempFile),
								PersonalCentreActivity.this));
					}
					break;
				case 2:
					// Gallery picks carry the image as a content URI, which FileUtil turns into a
					// file path before clipping.
					if (data != null) {
						final Uri uri = data.getData();
						System.out.println("========uri==========" + uri);
						if (uri != null) {
							cropPicture(FileUtil.getFilePath(uri,
									PersonalCentreActivity.this));
						}
					}
					break;
				case 3:
					Bitmap rotaBitmap;
					// The clipped image is scaled down, then rotated by the angle
					// ImageDispose.readPictureDegree reports for the file.
					final Bitmap bitmap = BitmapUtil
							.getSmallimage(userPicturePath);
					rotaBitmap = ImageDispose.rotaingImageView(
							ImageDispose.readPictureDegree(userPicturePath),
							bitmap);
					loadingDialog.show();
					HashMap<String, File> maps = new HashMap<String, File>();
					try {
						// The rotated bitmap is written back to a file and uploaded under the form
						// field "photo".
						maps.put("photo", imageUploader.bitmapTofile(rotaBitmap));
						imageUploader.post(maps);
						Log.e("===========", "图片大小：" + BitmapUtil.getBitmapSize(rotaBitmap));

						imageUploader.setOnResultListener(new ImageUploader.OnResultListener() {
							@Override
							public void onResultErr(int code, int requestCode, String msg) {
								loadingDialog.dismiss();
								showToast("网络异常，图片上传失败!请稍后尝试....");
								deleteUserPictureFile();
							}

							@Override
							public void onResultOk(int code, int requestCode, String data) {
								Log.e("===========", "=====data======" + data);
								ImageUploadBean bean = GsonParseUtil.getInstance().parseToBean(data, ImageUploadBean.class);
								// Only a non-null photo URL updates the icon and the profile; the
								// clipped file is deleted whether or not a URL is present.
								if (bean.putInData.photo != null) {
									uploadedPicUrl = bean.putInData.photo;
									Picasso.with(context).load(uploadedPicUrl)
											.placeholder(R.drawable.icon_empty).error(R.drawable.icon_error)
											.into(userIcon);
									updateUserPicture();
								}
								deleteUserPictureFile();
							}
						});
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("=====个人中心onCreate=======");
		setContentView(R.layout.ac_personal_centre);
		// findViews must come first, because initData and initListeners use the bound views.
		findViews();
		initData();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("=====个人中心onResume=======");
		// Refreshing on each resume picks up logins, logouts and profile changes made in other
		// screens.
		refreshUserView();
	}
}
