/*
 * Launch screen that records the screen size in ApplicationConstants, starts two background tasks,
 * and then picks the next screen after a two-second wait. DatabaseTask builds the country and
 * province tables and the message and user-info tables. VersionTask asks the server for an update
 * url and stores it. The forward decision runs on its own thread and does not wait for either
 * task. A user whose info is complete and who has a non-empty token goes to the activity named in
 * this activity's "forward" meta-data. Everyone else goes to the guide on first run, or to login
 * after that.
 */
package com.melraro.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import com.melraro.base.R;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.database.MessageManager;
import com.melraro.base.database.UserInfoManager;
import com.melraro.base.model.UserInfo;
import com.melraro.base.utils.HttpClientUtil;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.MessageUtil;
import com.melraro.base.utils.SQLiteDBUtil;
import com.melraro.base.utils.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {

	private static final String TAG = "SplashScreen";

	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		WindowManager wm = this.getWindowManager();
		Display screenDisplay = wm.getDefaultDisplay();
		screenDisplay.getMetrics(mDisplayMetrics);
		int width = mDisplayMetrics.widthPixels;
		int height = mDisplayMetrics.heightPixels;
		// Width and height are stored in pixels from the default display's metrics.
		ApplicationConstants applicationConstants = ApplicationConstants.getInstant(this);
		applicationConstants.setScreenHeight(height);
		applicationConstants.setScreenWidth(width);

		// 准备数据库
		prepareDB();
		// 检查版本
		checkVersion();
		
		// The thread sleeps 2000 ms to keep the splash visible, then starts the next activity and
		// finishes this one.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				boolean isCompleted = false;

				ApplicationConstants application = ApplicationConstants.getInstant(SplashScreen.this);
				UserInfo userInfo = application.getUserInfo();

				if (userInfo != null) {
					// Completeness is judged against the client value from the manifest; with no
					// stored user, isCompleted stays false.
					isCompleted = userInfo.isCompleted(ManifestUtil.getClient(SplashScreen.this));
				}
				if (isCompleted && !StringUtil.isEmpty(ApplicationConstants.getToken()) ) {	
					try {
						Log.e(TAG, "hasToken");
						// The class name comes from this activity's "forward" meta-data and is
						// loaded by reflection.
						String className = ManifestUtil.getActivityMetaValue(SplashScreen.this, SplashScreen.this.getComponentName(), "forward");						
						Intent intent = new Intent(SplashScreen.this, Class.forName(className));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
						return;
					} catch (ClassNotFoundException e) {
						// If the class cannot be found, control falls through to the guide or
						// login route below.
						e.printStackTrace();
					}
				}				
				// "isFirstIn" defaults to true when the key is absent, which routes to
				// GuideScreen.
				boolean isFirstIn = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE).getBoolean("isFirstIn", true);
				Intent intent = new Intent(SplashScreen.this, isFirstIn ? GuideScreen.class : LoginScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}

		}).start();
	}

	public void checkVersion() {
		VersionTask versionTask = new VersionTask(this);
		versionTask.execute();
	}

	private void prepareDB() {
		DatabaseTask databaseTask = new DatabaseTask(this);
		databaseTask.execute();
	}

	/**
	 * Runs off the UI thread and creates the local tables in order, then closes the helper.
	 */
	public class DatabaseTask extends AsyncTask<Object, String, Void> {

		private Context context;

		public DatabaseTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Object... params) {

			// Opens "doctor.db" at schema version 1.
			SQLiteDBUtil sqLiteDBUtil = new SQLiteDBUtil(context,"doctor.db", null, 1);

			// Column name to SQL type; both country columns are text.
			Map<String, String> countryFields = new HashMap<String, String>();
			countryFields.put("zh_title", "text");
			countryFields.put("pre_tele", "text");
			SQLiteDBUtil.genCommonData(sqLiteDBUtil, "COUNTRY", countryFields,context);

			Map<String, String> provinceFields = new HashMap<String, String>();
			provinceFields.put("code", "text");
			provinceFields.put("title", "text");
			SQLiteDBUtil.genCommonData(sqLiteDBUtil, "PROVINCE", provinceFields,context);
			
			// 创建消息相关
			MessageManager.createTable(context);
			
			// 创建用户信息
			UserInfoManager.createTable(context);

			sqLiteDBUtil.close();
			return null;
		}

	}

	/**
	 * Posts client, dev_type "2" and the version code, and stores the returned "url" in
	 * ApplicationConstants whenever the result code is RESULT_SUCCESS.
	 */
	public class VersionTask extends AsyncTask<Object, String, Void> {

		private Context context;

		public VersionTask(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Object... params) {
			String url = ServiceConstants.BASEURL + ServiceConstants.POST_CHECK_VERSION;
			String client = ManifestUtil.getClient(context);
			String devType = "2";
			int version = ManifestUtil.getVersionCode(context);
			
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("client", client);
			requestParams.put("dev_type", devType);
			requestParams.put("version", version + "");
			try {
				String result = HttpClientUtil.post(url, requestParams, context);
				Log.d(TAG, result);
				Message message = MessageUtil.genMessage(result, context);
				// The "upgrade" flag is not read here; any successful response must contain "url",
				// or JSONException is thrown and printed.
				if (message.what == MessageUtil.RESULT_SUCCESS) {
					JSONObject jsonObject = (JSONObject) message.obj;
					ApplicationConstants.getInstant(context).setUpdateUrl(jsonObject.getString("url"));
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
	
	@Override
	protected void onResume() {
		// Reports resume and pause to the JPush SDK, alongside the normal lifecycle calls.
		JPushInterface.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		JPushInterface.onPause(this);
		super.onPause();
	}
	
}
