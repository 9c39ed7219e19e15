/*
 * Sets up process-wide state when the app starts: a static reference to itself, an ImageLoad,
 * stored user data, server URLs in ServiceConstants, JPush registration and the activity manager.
 * Registration tags the device with its IMEI through a private handler and retries on a timeout
 * result, and a persisted flag from ApplicationConstants stops it from repeating once it succeeds.
 * A second handler, mHandler, runs posted work and the kill-all-activities message on the thread
 * that built the application. runOnUiThread chooses between posting to that handler and running
 * directly.
 */
package com.melraro.base.ui.activity;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.selnerel.download.ImageLoad;
import com.melraro.base.R;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.database.UserData;
import com.melraro.base.utils.IMEIUtil;

import java.util.HashSet;
import java.util.Set;

public class MyApplication extends Application implements TagAliasCallback{
	public static final String TAG = "SeldelorApplication";
	/**
	 * Assigned in onCreate, so it is null until the application has been created; getContext
	 * returns it.
	 */
	public static MyApplication mContext;  //静态对象
	public ImageLoad mImgLoad;
	public Thread mUiThread;
	public final Handler mHandler;
	/**
	 * Message what value that makes mHandler call popAllActivity on activityManager.
	 */
	public final int MSGID_KILLACTIVITYS = 1;
	public ActivityManager activityManager;
	
    /**
     * Message what value for jHandler, used both for the first tag request and for the delayed
     * retry in gotResult.
     */
    private static final int MSG_SET_ALIAS = 1001;
    
    public static final int NOTICE_ID = 1222;

    @Override
	public void onCreate() {  
    	super.onCreate();  
    	// Set first because the ImageLoad and UserData below are built from mContext.
    	mContext = this;
    	mImgLoad=new ImageLoad(mContext);
    	initUserData();  //初始化用户数据
    	initPramsData();
    	
    	//启动极光推送服务
    	initJpush();
    	activityManager = ActivityManager.getActivityManagerInstance();
    	// Recorded last; runOnUiThread compares against it, and while it is still null every call
    	// is posted instead of run.
    	mUiThread = Thread.currentThread();
	}  
    
    public void initPramsData(){
    	ServiceConstants.BASEURL = getString(R.string.server_url);
    	ServiceConstants.SOCKET_HOST = getString(R.string.socket_url);
    	// Both are derived from the server URL: a BASEURL of X gives X/upload/apk/ and
    	// X/upload/apk/doctor.apk.
    	ServiceConstants.UPGRADE_APK_URL = ServiceConstants.BASEURL + "/upload/apk/";
    	ServiceConstants.DOWNLOAD_URL = ServiceConstants.UPGRADE_APK_URL + "doctor.apk";
    }
    
    private void initUserData(){
    	UserData userdata=new UserData(mContext);
    	userdata.setUserData();
	}
    
  public void initJpush() {
	  JPushInterface.setDebugMode(false); 	// 设置开启日志,发布时请关闭日志
      JPushInterface.init(this);     			// 初始化 JPush
      // Called right after init, so the tag request goes out once JPush is initialised.
      setJpushTag();
      BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
      builder.notificationDefaults = Notification.DEFAULT_SOUND | 
                                     Notification.DEFAULT_VIBRATE | 
                                     Notification.DEFAULT_LIGHTS;
      // Registers the builder under id 1, so those notifications use the default sound, vibration
      // and lights.
      JPushInterface.setPushNotificationBuilder(1, builder);
  }
  
  public void setJpushTag(){
	  Set<String> tagSet=new HashSet<String>();
	  tagSet.add(IMEIUtil.getImei(this));
	  // Skips the request once gotResult has recorded success with setJpushTag(true), so later
	  // launches do not send it again.
	  if(!ApplicationConstants.getInstant(this).isSetJpushTag()){
		  jHandler.sendMessage(jHandler.obtainMessage(MSG_SET_ALIAS,tagSet));
	  }
  }
  
  private final android.os.Handler jHandler = new android.os.Handler() {
      @Override
      public void handleMessage(android.os.Message msg) {
          super.handleMessage(msg);
          switch (msg.what) {
          case MSG_SET_ALIAS:
              Log.d(TAG, "Set alias in handler.");
              // Passes a null alias and the IMEI tag set; the result comes back to this
              // application's gotResult.
              JPushInterface.setAliasAndTags(getApplicationContext(), null, (Set<String>) msg.obj, MyApplication.this);
              break;
          default:
              Log.i(TAG, "Unhandled msg - " + msg.what);
          }
      }
  };
  
    public ActivityManager getActivityManager() {
  		return activityManager;
  	}

  	public void setActivityManager(ActivityManager activityManager) {
  		this.activityManager = activityManager;
  	}
    
  	public MyApplication(){
  		// Created in the constructor, so it is bound to the looper of the thread that constructs
  		// the application.
  		this.mHandler=new Handler(){
  			@Override
  			public void handleMessage(Message msg) {//消除activity时，添加在任务队列中。防止跨主线程操作ui
  				switch (msg.what) {
  				case MSGID_KILLACTIVITYS:
  					activityManager.popAllActivity();
  					break;
  				}
  			}
  		};
  	}
  	
  	final public void runOnUiThread(Runnable action){
		//如果在其他线程，添加在任务队列中。防止跨主线程操作ui
		if(Thread.currentThread()!=mUiThread){
			mHandler.post(action);
		}else{  //如果当前是在主线程，直接进行操作
			action.run();
		}
    }
  	
  	public Context getContext() {  
  		return mContext;  
  	}

	@Override
	public void gotResult(int code, String alias, Set<String> tags) {
		Log.i(TAG, "int code, String alias, Set<String> tags:" + code + "," + alias + "," + tags);
		String logs ;
       switch (code) {
       case 0:
           logs = "Set tag and alias success";
           Log.i(TAG, logs);
           ApplicationConstants.getInstant(this).setJpushTag(true);
           break;
       case 6002:
           logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
           Log.i(TAG, logs);
           // Sends the same tag set through jHandler again after 60000 ms, leaving the persisted
           // flag unset.
           jHandler.sendMessageDelayed(jHandler.obtainMessage(MSG_SET_ALIAS, tags), 1000 * 60);
           break;
       // Any other code is only logged, so the request is not repeated until setJpushTag runs
       // again on a later launch.
       default:
           logs = "Failed with errorCode = " + code;
           Log.e(TAG, logs);
       }
	}

}
