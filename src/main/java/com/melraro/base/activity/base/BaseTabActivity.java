/*
 * Keeps a WebSocket open to the message server, stores each pushed chat or system message in the
 * local database and sends a read acknowledgement back, and fetches news and sender profiles over
 * HTTP. connect opens the socket with the session token as a Base64 ticket and also starts a news
 * request. Each successful frame goes through addRecord or addSysRecord, then a read command
 * through sendMessage, then doRefresh. HTTP calls run in TimeConsumingTask, which posts its result
 * to handler; handler calls doSuccess, doFailed or doError, and doSuccess either saves a user
 * profile or stores news items. Pressing back twice within two seconds ends the process.
 */
package com.melraro.base.activity.base;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ChatType;
import com.melraro.base.application.MessageType;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.application.SocketCommand;
import com.melraro.base.database.MessageManager;
import com.melraro.base.database.UserInfoManager;
import com.melraro.base.database.po.Userinfo;
import com.melraro.base.model.socket.SocketContent;
import com.melraro.base.model.socket.SocketRequest;
import com.melraro.base.model.socket.SocketResponse;
import com.melraro.base.service.UpGradeService;
import com.melraro.base.utils.HttpClientUtil;
import com.melraro.base.utils.HttpDownLoader;
import com.melraro.base.utils.JSONUtil;
import com.melraro.base.utils.MessageUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.widgets.ProgressHUD;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses plug in by overriding doRefresh, doSuccess, doFailed, doError or doConfirmAction; the
 * socket callbacks and task results all end in these hooks.
 */
public class BaseTabActivity extends TabActivity {
	private String TAG = "BaseTabActivity";

	/**
	 * One connection per activity instance, shared by connect and sendMessage.
	 */
	protected WebSocketConnection wsc = new WebSocketConnection();

	/**
	 * Besides opening the socket, every call also queues a news fetch when the network is up, so
	 * each reconnect from sendMessage re-requests news.
	 */
	protected void connect(){
		Log.d(TAG, "开始连接websocket///");
		try {
			ApplicationConstants.getInstant(this);
			Log.d(TAG, ServiceConstants.SOCKET_HOST+"?ticket="+Base64.encodeToString(ApplicationConstants.getToken().getBytes(), Base64.NO_WRAP));
			// NO_WRAP keeps the encoded token on one line; the default Base64 flags append a line
			// break that would end up inside the query string.
			wsc.connect(ServiceConstants.SOCKET_HOST+"?ticket="+Base64.encodeToString(ApplicationConstants.getToken().getBytes(), Base64.NO_WRAP), new WebSocketHandler() {
				@Override
				public void onOpen() {
					Log.d(TAG, "onOpen");
				}

				@Override
				public void onTextMessage(String payload) {
					Log.d(TAG, "onTextMessage"+payload);
					ApplicationConstants.getInstant(BaseTabActivity.this);
					String uid = ApplicationConstants.getUserInfo().getUserId();
					// A frame is skipped only when the stored user id is the empty string.
					if (!"".equals(uid)) {
						SocketResponse response = JSONUtil.format(payload, SocketResponse.class);
						// Only parsed responses whose result reports stat true are handled;
						// anything else is ignored without a refresh.
						if (response!=null && response.getResult()!=null && response.getResult().isStat()){
							String cmd = response.getCmd();
							SocketContent data = response.getResult().getData();
							// The push branch is checked first: a command such as "msg.push"
							// (index 4) saves a chat record and acknowledges it with READ carrying
							// message_id, while the system branch acknowledges with SYSTEMREAD
							// carrying id.
							if (cmd.indexOf("push")>0 && data!=null) {
								addRecord(data);
								SocketContent message = new SocketContent();
								message.setMessage_id(data.getMessage_id());
								SocketRequest<SocketContent> request = new SocketRequest<SocketContent>();
								request.setCmd(SocketCommand.READ.getValue());
								request.setParams(message);
								sendMessage(request);
							}else if (cmd.indexOf("system")>=0 && data!=null){
								addSysRecord(data, uid);
								SocketContent message = new SocketContent();
								message.setId(data.getId());
								SocketRequest<SocketContent> request = new SocketRequest<SocketContent>();
								request.setCmd(SocketCommand.SYSTEMREAD.getValue());
								request.setParams(message);
								sendMessage(request);
							}
							// Runs after every handled response, even when the command matched
							// neither branch.
							doRefresh();
						}
					}
				}

				@Override
				public void onClose(int code, String reason) {
					Log.d(TAG, "onClose reason=" + reason);
				}

				@Override
				public void onBinaryMessage(byte[] payload) {
					Log.d(TAG, "onBinaryMessage size="+payload.length);
				}

				@Override
				public void onRawTextMessage(byte[] payload) {
					Log.d(TAG, "onRawTextMessage size="+payload.length);
				}
			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "开始加载资讯列表");
		if (NetworkUtil.isNetworkAvailable(BaseTabActivity.this)) {
			TimeConsumingTask t = new TimeConsumingTask(BaseTabActivity.this,false);
			t.execute(ServiceConstants.BASEURL
					+ ServiceConstants.GET_NEWS_TODAY, null,"正在加载...", "GET");
		}
	}

	/**
	 * Saves the message as unread, then downloads picture or audio payloads on a background
	 * thread, and requests the sender's profile if it is not yet stored locally.
	 */
	private void addRecord(SocketContent content) {
		content.setIs_read(false);
		MessageManager.saveMessage(this, content);
		if (MessageType.getType(content.getM_type()).equals(MessageType.PICTURE)){
			final String url = content.getContent();
			// The file name is the last path segment of the content URL: a URL ending in
			// "/a/b/x.jpg" yields "x.jpg".
			final String filename =  content.getContent().split("/")[content.getContent().split("/").length-1];
			new Thread(new Runnable() {
				public void run() {
					String path = "DOCTOR/images";
					HttpDownLoader downLoader = new HttpDownLoader();
					downLoader.downfile(url,path,filename);
				}
			}).start();
		}else if (MessageType.getType(content.getM_type()).equals(MessageType.AUDIO)){
			final String url = content.getContent();
			final String filename =  content.getContent().split("/")[content.getContent().split("/").length-1];
			new Thread(new Runnable() {
				@Override
				public void run() {
					String path = "DOCTOR/records";
					HttpDownLoader downLoader = new HttpDownLoader();
					downLoader.downfile(url,path,filename);
				}
			}).start();
		}

		// The profile reply comes back through handler as a JSONObject without "list", so
		// doSuccess hands it to parseUserinfo.
		if (!UserInfoManager.isExistRecord(this,content.getFrom_uid())
				&& StringUtil.isNotEmpty(content.getFrom_uid())) {
			if (NetworkUtil.isNetworkAvailable(BaseTabActivity.this)) {
				TimeConsumingTask t = new TimeConsumingTask(BaseTabActivity.this,false);
				t.execute(ServiceConstants.BASEURL
						+ ServiceConstants.GET_USER_INFO_BY_USER_ID + "?user_id="+content.getFrom_uid(), null,"", "GET");
			}
		}
	}

	/**
	 * 添加一条系统消息
	 */
	private void addSysRecord(SocketContent content, String uid) {
		content.setIs_read(false);
		content.setMessage_id(content.getId());
		// Server type "1" becomes SYSTEM_BOOK, "2" becomes SYSTEM_ORDER and any other value
		// becomes TEXT; type is then overwritten with the chat type and the sender with the fixed
		// system id and name.
		if ("1".equals(content.getType())){
			//预约成功
			content.setM_type(MessageType.SYSTEM_BOOK.getValue());
		}else if ("2".equals(content.getType())) {
			//预约变更
			content.setM_type(MessageType.SYSTEM_ORDER.getValue());
		}else{
			content.setM_type(MessageType.TEXT.getValue());
		}
		content.setType(ChatType.CUSTOMER.getValue());
		content.setFrom_uid(getString(R.string.msg_system_id));
		content.setFrom_user_realname(getString(R.string.msg_system));
		String messageid = content.getMessage_id();
		// Because message_id was copied from id, a frame resent with the same id and m_type is not
		// saved twice.
		if (!MessageManager.isExistRecordByMessageId(this, uid, messageid, content.getM_type()))
			MessageManager.saveMessage(this, content);
	}

	/**
	 * 添加一条系统资讯
	 */
	private void addSysNews(SocketContent content, String uid) {
		// Keeps a single news notice: a new id first removes the existing SYSTEM_NEWS records,
		// while an id already stored changes nothing.
		if (!MessageManager.isExistRecordByMessageId(this, uid, content.getId(), MessageType.SYSTEM_NEWS.getValue())) {
			//删除之前的系统资讯通知
			MessageManager.deleteCustomRecord(this, uid, MessageType.SYSTEM_NEWS.getValue(), "-1");
			content.setIs_read(false);
			content.setMessage_id(content.getId());
			content.setM_type(MessageType.SYSTEM_NEWS.getValue());
			MessageManager.saveMessage(this, content);
		}
	}

	/**
	 * 通过socket发送消息
	 */
	private void sendMessage(SocketRequest<SocketContent> request) {
		// If the socket still reports disconnected after connect returns, the request is not sent
		// and is not retried.
		if (!wsc.isConnected()){
			connect();
		}
		if (wsc.isConnected()){
			Log.d(TAG,JSONUtil.parse(request));
			wsc.sendTextMessage(JSONUtil.parse(request));
		}
	}

	/**
	 * Created on the thread that builds the activity, so the hooks run there even though the task
	 * posts from its background thread.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case MessageUtil.RESULT_SUCCESS:
					doSuccess(msg.obj);
					break;
				case MessageUtil.RESUTL_FAILED:
					doFailed(msg.obj);
					break;
				case MessageUtil.RESUTL_FAILED_EMPTY:
					doError();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Expects execute arguments in order: URL, form map for POST (null for GET), progress text,
	 * then "GET" or "POST". Any other method leaves the result empty.
	 */
	public class TimeConsumingTask extends AsyncTask<Object, String, Void>
			implements DialogInterface.OnCancelListener {
		ProgressHUD mProgressHUD;
		Context cotext;
		/**
		 * The one-argument constructor keeps the progress dialog on; every use of mProgressHUD is
		 * guarded by this flag because the dialog exists only when it is true.
		 */
		boolean isShow = true;

		public TimeConsumingTask(Context context) {
			cotext = context;
		}

		public TimeConsumingTask(Context context, boolean isShow) {
			cotext = context;
			this.isShow = isShow;
		}

		protected void onPreExecute() {
			if (isShow) {
				// The dialog is cancelable and reports cancellation to onCancel, which cancels the
				// task.
				mProgressHUD =  ProgressHUD.show(cotext, getText(R.string.msg_connect),
						true, true, this);
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Object... params) {
			String result = "";
			String url = params[0].toString();
			String method = params[3].toString();
			String message = params[2].toString();
			if (isShow) {
				publishProgress(message);
			}
			// After an IO failure the result stays "" and is still posted, so the handler receives
			// a message for that run.
			try {
				Log.d("BaseTabAcitvity_Task", method + ":" + url);
				if ("GET".equals(method)) {
					result = HttpClientUtil.get(url, BaseTabActivity.this);
				} else if ("POST".equals(method)){
					@SuppressWarnings("unchecked")
					Map<String, String> param = (Map<String, String>) params[1];
					result = HttpClientUtil.post(url,
							param, BaseTabActivity.this);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d("result", result);
			// Crosses to the handler's thread; MessageUtil.genMessage chooses the what code that
			// handleMessage switches on.
			handler.sendMessage(MessageUtil.genMessage(result, BaseTabActivity.this));
			return null;
		}

		protected void onProgressUpdate(String... values) {
			if (isShow) {
				mProgressHUD.setMessage(values[0]);
			}

			super.onProgressUpdate(values);
		}

		protected void onPostExecute(Void result) {
			if (isShow) {
				mProgressHUD.dismiss();
			}
			super.onPostExecute(result);
		}

		public void onCancel(DialogInterface dialog) {
			cancel(true);
			if (isShow) {
				mProgressHUD.dismiss();
			}
		}
	}

	/**
	 * Maps the JSON onto Userinfo, filling the basic fields by hand if the mapping returns null,
	 * then always adds location and, when present, doctor details.
	 */
	private void parseUserinfo(Object object){
		try {
			JSONObject obj = (JSONObject) object;
			Userinfo userinfo = JSONUtil.format(obj.toString(), Userinfo.class);
			if (userinfo == null){
				userinfo = new Userinfo();
				userinfo.setUser_id(obj.getString("user_id"));
				userinfo.setHead(obj.getString("head"));
				userinfo.setRealname(obj.getString("realname"));
				userinfo.setUtype(obj.getString("utype"));
				userinfo.setBirthday(obj.getString("birthday"));
			}
			String province = obj.getJSONObject("location").getJSONObject("province").getString("title");
			String city = obj.getJSONObject("location").getJSONObject("city").getString("title");
			String address = obj.getJSONObject("location").getString("address");
			// Address joins the three parts with spaces: province "A", city "B", address "C" gives
			// "A B C".
			userinfo.setAddress(province+" "+city+" "+address);
			userinfo.setProvince(province);
			userinfo.setCity(city);
			if (!obj.isNull("doctorinfo")){
				userinfo.setHospital(obj.getJSONObject("doctorinfo").getJSONObject("hospital").getString("title"));
				userinfo.setPoffice(obj.getJSONObject("doctorinfo").getJSONObject("poffice").getString("title"));
				userinfo.setOffice(obj.getJSONObject("doctorinfo").getJSONObject("office").getString("title"));
				userinfo.setRank(obj.getJSONObject("doctorinfo").getJSONObject("rank").getString("title"));
			}

			Log.e("----", "UserInfoManager.save" + userinfo.getUser_id());
			// An existing record is never updated; a missing key anywhere above throws, is caught
			// below, and nothing is saved.
			if (!UserInfoManager.isExistRecord(this,obj.getString("user_id")))
				UserInfoManager.save(this, userinfo);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Dispatches on the result's shape: a JSONArray is the news list, a JSONObject with "list"
	 * holds it, and a JSONObject without "list" is a profile that returns before doRefresh; any
	 * other object leaves the list empty but still refreshes.
	 */
	protected void doSuccess(Object obj) {
		//处理系统资讯
		JSONArray news = new JSONArray();
		try{
			if (obj instanceof JSONArray) {
				news = (JSONArray) obj;
			}else if (obj instanceof JSONObject){
				JSONObject jsonObj = (JSONObject) obj;
				if (!jsonObj.has("list")){
					parseUserinfo(obj);
					return;
				}
				news = jsonObj.getJSONArray("list");
			}
			// A JSONException on any item stops the loop; items already saved stay in the
			// database.
			int len = news.length();
			ApplicationConstants.getInstant(this);
			String uid = ApplicationConstants.getUserInfo().getUserId();
			Log.d("base tab dosuccess2 len= ", ""+len);
			for (int i = 0; i < len; i++) {
				JSONObject newItem = news.getJSONObject(i);
				String title = newItem.getString("title");
				// getString throws when the key is absent, so an item without content stops
				// processing of it and every later item.
				newItem.getString("content");
				String createTime = newItem.getString("created_time");
				String id = newItem.getString("id");
				SocketContent socketContent = new SocketContent();
				// The news title becomes the message text, addressed from the fixed news sender to
				// the current user.
				socketContent.setContent(title);
				socketContent.setCreated_time(createTime);
				socketContent.setUser_id(uid);
				socketContent.setTo_uid(uid);
				socketContent.setId(id);
				socketContent.setM_type(MessageType.SYSTEM_NEWS.getValue());
				socketContent.setExtra(MessageType.SYSTEM_NEWS.getValue());
				socketContent.setFrom_uid(getString(R.string.msg_system_news_id));
				socketContent.setFrom_user_realname(getString(R.string.msg_system_news));
				addSysNews(socketContent,uid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (ClassCastException e){
			e.printStackTrace();
		}
		doRefresh();
	}
	protected void doFailed(Object obj) {
		String msg = "";
		// Falls back to the default text when obj is null or is the string "null".
		if(obj != null && !"null".equals(obj)){
			msg = obj.toString();
		}else{
			msg = "请求失败";
		}
		showToast(msg);
	}

	protected void doError() {
		showToast(getText(R.string.error_netlink));
	}

	/**
	 * Shows the text in the custom toast layout, centered and with the long duration.
	 */
	protected void showToast(CharSequence message){
		View toastView = getLayoutInflater().inflate(
				R.layout.customer_toast, null);
		TextView textView = (TextView) toastView
				.findViewById(R.id.toast_message);
		textView.setText(message);

		Toast toast = new Toast(this);
		toast.setView(toastView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Empty hook, called after each handled socket frame and after news processing so subclasses
	 * can reload their views.
	 */
	public void doRefresh(){
	};

	/**
	 * A title of 0 keeps the layout's own title; message, okTxt and cancelTxt must be valid string
	 * resources.
	 */
	protected void showConfirm(int title, int message, int okTxt,   int cancelTxt){

		LayoutInflater flater = this.getLayoutInflater();
		View customerView = flater.inflate(R.layout.customer_confirm, null);
		TextView titleTextView = (TextView) customerView.findViewById(R.id.confirm_title);
		TextView messageTextView = (TextView) customerView.findViewById(   R.id.confirm_message);

		if (title!=0){
			titleTextView.setText(title);
		}
		messageTextView.setText(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(customerView)
				.setNegativeButton(getText(R.string.btn_cancel), null);

		builder.setPositiveButton(okTxt,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doConfirmAction();
					}
				});
		// The builder keeps one negative button, so this call's cancelTxt label replaces the
		// default cancel label set above.
		builder.setNegativeButton(cancelTxt,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		builder.show();
	}

	public void checkVersion(){
		ApplicationConstants.getInstant(this);
		// The prompt appears only when an update URL is stored; confirming starts UpGradeService
		// through doConfirmAction.
		if (StringUtil.isNotEmpty(ApplicationConstants.getUpdateUrl())){
			showConfirm(0, R.string.msg_version_upgrade, R.string.btn_version_ok,  R.string.btn_version_cancel);
		}
	}

	protected void doConfirmAction() {
		Intent updateService=new Intent(this,UpGradeService.class);
		startService(updateService);
	};

	private long exitTime = 0;
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(this, getText(R.string.msg_exit_app), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				return true;
			} else {
				quit();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void quit() {
		finish();
		// Ends the whole process after finishing, including the socket and any download threads
		// still running.
		System.exit(0);
	}
}
