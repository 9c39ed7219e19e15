/*
 * Lets the user set an avatar and a nickname. Tapping the avatar overlays a camera/gallery menu
 * and locks the other controls. A camera shot or gallery pick goes through a 1:1 crop at 320x320,
 * then to ImagePreviewScreen, and the bitmap it returns is shown in the avatar view;
 * onActivityResult routes each step by request code. The next-step button posts the nickname, and
 * on success doSuccess stores any returned head value in the shared user info, then opens the
 * activity named by this activity's nextScreen manifest meta-data.
 */
package com.melraro.base.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.UserInfo;
import com.melraro.base.utils.BitmapUtil;
import com.melraro.base.utils.FileUtil;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.SDcardUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.TakePicUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UserInfoScreen extends BaseActivity {

	private ImageView logoImageView = null;
	private EditText nickEditText = null;
	private Button nextStepButton = null;
	private TextView textView = null;
	private RelativeLayout rootLayout = null;
	private View menuView = null;

	/**
	 * Request codes for the picture flow: 0 for a gallery pick, 1 for a camera shot, 2 for
	 * ImagePreviewScreen's answer and 3 for the crop result.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	private static final int CROP_REQUEST_CODE = 3;

	/**
	 * Set by saveHeaderImage before the upload, and shown in the avatar view by doSuccess once the
	 * server answers with a head value.
	 */
	private Bitmap compressBitmap;

	/**
	 * Camera output path chosen in onClickCamera and read back when the CAMERA_REQUEST_CODE result
	 * arrives, so it only holds a value within the same activity instance.
	 */
	private String tempFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo);

		logoImageView = (ImageView) findViewById(R.id.userinfo_logo);
		nickEditText = (EditText) findViewById(R.id.userinfo_nick);
		nextStepButton = (Button) findViewById(R.id.userinfo_nextstep);
		rootLayout = (RelativeLayout) findViewById(R.id.userinfo_layout);

		// Hides the soft keyboard whenever the nickname loses focus, for example when onClickImage
		// moves focus to rootLayout.
		nickEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
				}
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored completely, including the call to super.
		if (resultCode == RESULT_OK) {
			Uri uri = null;
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:

				uri = data.getData();
				startPhotoZoom(uri);
				break;

			case CAMERA_REQUEST_CODE:

				// The file at tempFile only receives the photo when onClickCamera could set
				// EXTRA_OUTPUT, that is, when SDcardUtil reported a card.
				uri = Uri.fromFile(new File(tempFile));
				startPhotoZoom(uri);
				break;
			case RESULT_REQUEST_CODE:
				rootLayout.removeView(textView);
				setClickable(true);
				// ImagePreviewScreen hands the chosen picture back under the "bitmap" extra.
				Bitmap bitmap = data.getExtras().getParcelable("bitmap");
				logoImageView.setImageBitmap(bitmap);
				break;
			case CROP_REQUEST_CODE:
				// Because startPhotoZoom asks for return-data, the crop result carries the cropped
				// bitmap in its "data" extra.
				previewImage(data);
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Writes the bitmap from the "data" extra to a file through FileUtil and posts it as the
	 * "file" parameter to the update-user-info endpoint; nothing is sent without a bitmap or a
	 * network.
	 */
	private void saveHeaderImage(Intent data) {
		this.compressBitmap = data.getExtras().getParcelable("data");

		if (compressBitmap != null) {
			File file = FileUtil.createFile(BitmapUtil.bitmap2Bytes(compressBitmap));

			// 网络是否可用
			if (NetworkUtil.isNetworkAvailable(this)) {

				Map<String, Object> params = new HashMap<String, Object>();
				ApplicationConstants.getInstant(this);
				params.put("file", file);

				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_UPDATE_USER_INFO, params, "正在上传...",
						"POST");
			}

		}
	}

	private void previewImage(Intent data) {
		if (data != null) {
			Intent intent = new Intent(this, ImagePreviewScreen.class);
			// Passes the cropped bitmap itself rather than a URI; the preview screen's answer
			// comes back under RESULT_REQUEST_CODE.
			intent.putExtra("data", (Bitmap) data.getExtras().getParcelable("data"));
			intent.putExtra("return", "com.melraro.base.activity.UserInfoScreen");
			startActivityForResult(intent, RESULT_REQUEST_CODE);
		}

	}

	/**
	 * Variant of the preview step that hands ImagePreviewScreen a URI instead of a bitmap.
	 */
	private void preveiwImage(Uri uri) {
		Intent intent = new Intent(this, ImagePreviewScreen.class);
		intent.putExtra("uri", uri);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	public void onClickImage(View view) {
		// Closing first keeps a second tap from adding a second overlay, since closeShader only
		// removes the menuView currently held.
		closeShader();
		showShader();
		setClickable(false);

		// Taking focus from the nickname field triggers the listener set in onCreate, which hides
		// the keyboard.
		rootLayout.requestFocus();
	}

	public void onClickCamera(View view) {
		closeShader();
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		tempFile = TakePicUtil.getLocalImgPath(this);
		// 判断存储卡是否可以用，可用进行存储
		if (SDcardUtil.hasSDcard()) {
			// Without a card no output location is given, so the camera app returns the shot its
			// own way and nothing is written to tempFile by this intent.
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempFile)));
		}
		startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
	}

	public void onClickPhoto(View view) {
		closeShader();
		Intent intent = new Intent(Intent.ACTION_PICK, null);

		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, IMAGE_REQUEST_CODE);
	}

	public void onClickCancel(View view) {
		closeShader();
		setClickable(true);
	}

	/**
	 * Locks or unlocks the avatar, nickname and next-step controls together, so they cannot be
	 * used while the menu overlay is shown.
	 */
	private void setClickable(boolean isEnabled) {
		logoImageView.setClickable(isEnabled);
		nickEditText.setClickable(isEnabled);
		nextStepButton.setClickable(isEnabled);
		nickEditText.setFocusable(isEnabled);
		nickEditText.setFocusableInTouchMode(isEnabled);
	}

	public void onClickNextStep(View view) {
		// 验证没有昵称不能进行下一步
		String nickName = nickEditText.getText().toString();
		// An empty nickname only raises an alert; with no network the nickname is not sent and no
		// message is shown.
		if (StringUtil.isEmpty(nickName))
			showAlert(getText(R.string.userinfo_validate_nick));
		else {
			// 网络是否可用
			if (NetworkUtil.isNetworkAvailable(this)) {
				ApplicationConstants.getInstant(this);
				Map<String, String> params = new HashMap<String, String>();
				// The user id comes from the shared user info held by ApplicationConstants.
				params.put("user_id", ApplicationConstants.getUserInfo().getUserId());
				params.put("nickname", nickEditText.getText().toString());

				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_UPDATE_USER_INFO, params, "正在保存...",
						"POST");
			}
		}
	}

	@Override
	protected void doSuccess(Object object) {
		JSONObject jsonObject = (JSONObject) object;
		// Only responses that contain head update the stored avatar; a nickname save without head
		// goes straight to navigation.
		if (!jsonObject.isNull("head")) {

			// 保存头像
			ApplicationConstants.getInstant(this);
			try {
				UserInfo userInfo = ApplicationConstants.getUserInfo();
				userInfo.setHead(jsonObject.getString("head"));
				ApplicationConstants.setUserInfo(userInfo);

				if (compressBitmap != null) {
					rootLayout.removeView(textView);
					setClickable(true);
					logoImageView.setImageBitmap(compressBitmap);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// 获取当前页面需要跳转的下一个页面，通过读AndroidManifest文件
		String className = ManifestUtil.getActivityMetaValue(this, this.getComponentName(), "nextScreen");
		if (StringUtil.isNotEmpty(className)) {

			try {
				// The meta-data must hold a fully qualified class name; if it cannot be loaded the
				// error is only printed and the screen stays open.
				Class clz = Class.forName(className);
				Intent mIntent = new Intent(this, clz);
				// CLEAR_TOP removes the activities above the target if it is already in the task.
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 阴影,图片背景
	 */
	public void showShader() {
		LayoutInflater inflater = getLayoutInflater();
		// A fresh overlay is inflated on every call, and menuView keeps the latest one so that
		// closeShader can remove it.
		this.menuView = inflater.inflate(R.layout.menu_button, null);
		Button cameraButton = (Button) menuView.findViewById(R.id.menu_item_camera);
		cameraButton.setText(getText(R.string.menu_camera));
		Button photoButton = (Button) menuView.findViewById(R.id.menu_item_photo);
		photoButton.setText(getText(R.string.menu_photo));
		rootLayout.addView(menuView);
		// Locks the underlying controls while the overlay is visible; closeShader unlocks them
		// again.
		setClickable(false);
	}

	public void closeShader() {
		rootLayout.removeView(this.menuView);
		setClickable(true);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Asks for a square crop (aspectX and aspectY both 1) scaled to 320x320, with return-data
		// so the bitmap comes back in the intent that previewImage reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, CROP_REQUEST_CODE);
	}
}
