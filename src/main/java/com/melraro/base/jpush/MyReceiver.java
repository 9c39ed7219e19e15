/*
 * Receives push-service broadcasts and branches on the intent action. Registration,
 * custom-message, rich-push and connection-change broadcasts are only logged, and an arriving
 * notification wakes the screen for ten seconds. When a notification is opened, users without a
 * stored token go to the splash screen. Otherwise the "cmd" and "extra" fields of the
 * notification's JSON extras open a chat, book or order screen, and any other case falls back to a
 * main screen chosen by client type. The wake lock lives in an instance field, and onReceive
 * releases it, if set, before handling each broadcast.
 */
package com.melraro.base.jpush;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.melraro.base.activity.BookDetailScreen;
import com.melraro.base.activity.ChatScreen;
import com.melraro.base.activity.OrderDetailScreen;
import com.melraro.base.activity.SplashScreen;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	/**
	 * Created at most once per receiver instance, because acquireWakeLock only builds it while
	 * null and nothing resets it to null.
	 */
	private PowerManager.WakeLock m_wakeLockObj = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every branch that reads push data takes it from this bundle, except the
		// connection-change branch, which reads the intent directly.
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction()
				+ ", extras: " + printBundle(bundle));

		// Releasing first ends a lock from an earlier notification when the next broadcast
		// arrives, instead of only when its timeout expires.
		if (m_wakeLockObj != null)
			m_wakeLockObj.release();

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle
					.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG,
					"[MyReceiver] 接收到推送下来的自定义消息: "
							+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle
					.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			// 10000 ms, so the screen is woken and kept on for ten seconds after a notification
			// arrives.
			acquireWakeLock(10000, context);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
				.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			// Without a token, the click only opens the splash screen and is not reported to the
			// push service as opened.
			if (!isLogin(context)) {
				gotoLogin(context);
				return;
			}
			JPushInterface.reportNotificationOpened(context,
					bundle.getString(JPushInterface.EXTRA_MSG_ID));
			// Missing extras default to "{}". That parses, but it has no "cmd", so control falls
			// through to gotoMain.
			String extra = bundle.getString(JPushInterface.EXTRA_EXTRA, "{}");
			try {
				JSONObject jsonObject = new JSONObject(extra);
				// isNull is true for an absent key and for a JSON null, so both fields must hold
				// real values before cmd is examined.
				if (!jsonObject.isNull("cmd") && !jsonObject.isNull("extra")) {
					String cmd = jsonObject.getString("cmd");
					if (StringUtil.checkStr(cmd)) {
						// Example: extras {"cmd":"talk","extra":"42"} open the chat screen with
						// userid "42". Each routed screen returns early so that gotoMain is
						// skipped.
						if (cmd.equals("talk")) {
							String userId = jsonObject.getString("extra");

							if (StringUtil.checkStr(userId)) {
								Intent chatIntent = new Intent(context, ChatScreen.class);
								chatIntent.putExtra("userid", userId);
								// NEW_TASK is required to start an activity from a receiver's
								// non-activity context, and CLEAR_TOP removes any activities
								// stacked above an existing instance of the target.
								chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(chatIntent);
								return;
							}
						} else if (cmd.equals("book")) {
							String bookId = jsonObject.getString("extra");

							if (StringUtil.checkStr(bookId)) {
								Intent bookIntent = new Intent(context,
										BookDetailScreen.class);
								bookIntent.putExtra("bookId", bookId);
								bookIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(bookIntent);
								return;
							}
						} else if (cmd.equals("order")) {
							String orderId = jsonObject.getString("extra");

							if (StringUtil.checkStr(orderId)) {
								Intent orderIntent = new Intent(context,
										OrderDetailScreen.class);
								orderIntent.putExtra("orderId", orderId);
								orderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(orderIntent);
								return;
							}
						} else if (cmd.equals("text")) {
							
						}else if(cmd.equals("admin")){
							
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached for "text", "admin" and unknown commands, for ids rejected by checkStr, and
			// for JSON that failed to parse (which is only printed).
			gotoMain(context);
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent
				.getAction())) {
			Log.d(TAG,
					"[MyReceiver] 用户收到到RICH PUSH CALLBACK: "
							+ bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent
				.getAction())) {
			boolean connected = intent.getBooleanExtra(
					JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.e(TAG, "[MyReceiver]" + intent.getAction()
					+ " connected state change to " + connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// Notification id and connection flag are read with typed getters because they are stored
		// as int and boolean; every other key is read with getString, which gives null for
		// non-string values.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	private void processCustomMessage(Context context, Bundle bundle) {

	}

	private boolean isLogin(Context context) {
		// getInstant is called with the context before the static getToken is read, and its return
		// value is ignored.
		ApplicationConstants.getInstant(context);
		String token = ApplicationConstants.getToken();
		return StringUtil.isNotEmpty(token);
	}

	private void gotoLogin(Context context) {
		// The splash screen is the entry point for users without a token.
		Intent myIntent = new Intent(context, SplashScreen.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myIntent);
	}

	private void gotoMain(Context context) {
		// The main screen is loaded by class name at runtime, so a build that lacks the chosen
		// class only prints the ClassNotFoundException and opens nothing.
		String main_cls = null;
		if (isDoctor(context)) {
			main_cls = "com.seldelor.doctor.activity.BottomMenuScreen";
		} else {
			main_cls = "com.seldelor.patients.activity.BottomMenuScreen";
		}
		// main_cls always holds one of two non-empty literals here, so this check always passes.
		if (StringUtil.isNotEmpty(main_cls)) {
			try {
				Intent myIntent = new Intent(context, Class.forName(main_cls));
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isDoctor(Context context) {

		// Only a client value of "1" selects the doctor screen; any other value, including null,
		// selects the patient screen.
		String client = ManifestUtil.getClient(context);
		if ("1".equals(client)) {
			return true;
		}
		return false;
	}

	/**
	 * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it
	 * lit briefly after release. Because acquire is given a timeout, the system releases the lock
	 * after milltime milliseconds.
	 */
	@SuppressLint("Wakelock")
	public void acquireWakeLock(long milltime, Context context) {
		if (m_wakeLockObj == null) {
			PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			m_wakeLockObj = powerManager.newWakeLock(
					PowerManager.FULL_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE, TAG);
			m_wakeLockObj.acquire(milltime);
		}
	}
}
