/*
 * Previews a bitmap passed in the "data" extra. On save, it writes the bitmap to a file and
 * uploads it as the "file" parameter of the user-info update request. On success it stores any
 * returned "head" value in the cached user info, then returns the bitmap with RESULT_OK through an
 * intent aimed at the class named by the "return" extra. The bitmap is recycled in onDestroy, so
 * this screen owns it for its whole life.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.UserInfo;
import com.melraro.base.utils.BitmapUtil;
import com.melraro.base.utils.FileUtil;
import com.melraro.base.utils.NetworkUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePreviewScreen extends BaseActivity {

	private ImageView imageView = null;

	private Uri imageUri = null;

	private Bitmap compressBitmap;
	private String className;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepreview);
		imageView = (ImageView) findViewById(R.id.imagepreview_image);
		Intent intent = getIntent();
		// Expects a Bitmap parcelable under "data". It is kept in a field because the save, result
		// and destroy steps all use it.
		compressBitmap = (Bitmap) intent.getParcelableExtra("data");
		imageView.setImageBitmap(compressBitmap);
		className = intent.getStringExtra("return");
	}

	@Override
	protected void onDestroy() {
		// Frees the bitmap's pixel memory when the screen is destroyed, so compressBitmap must not
		// be used after onDestroy.
		compressBitmap.recycle();
		super.onDestroy();
	}

	public void onClickSave(View view) {
		// The bitmap bytes are written to a file before the network check, because the request
		// sends a File. The file is therefore created even when nothing is uploaded.
		File file = FileUtil.createFile(BitmapUtil
				.bitmap2Bytes(compressBitmap));
		if (NetworkUtil.isNetworkAvailable(this)) {
			Map<String, Object> params = new HashMap<String, Object>();
			ApplicationConstants.getInstant(this);
			params.put("file", file);
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL
					+ ServiceConstants.POST_UPDATE_USER_INFO, params,
					"正在上传...", "POST");
		}
	}

	@Override
	protected void doSuccess(Object obj) {
		JSONObject jsonObject = (JSONObject) obj;
		// A missing or null "head" leaves the cached user info unchanged, and the bitmap is still
		// returned.
		if (!jsonObject.isNull("head")) {
			ApplicationConstants.getInstant(this);
			try {
				UserInfo userInfo = ApplicationConstants.getUserInfo();
				userInfo.setHead(jsonObject.getString("head"));
				ApplicationConstants.setUserInfo(userInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		try {
			// If the class name cannot be resolved, the error is only logged and the screen stays
			// open.
			Intent intent = new Intent(this, Class.forName(className));
			intent.putExtra("bitmap", compressBitmap);
			setResult(RESULT_OK, intent);
			finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
