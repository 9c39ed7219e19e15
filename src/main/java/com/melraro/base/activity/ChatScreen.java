/*
 * Runs a one-to-one chat screen between the logged-in user and a peer named in the intent.
 * Messages are kept in a local store through MessageManager and exchanged over a WebSocket.
 * Outgoing text and case messages are saved, shown at once, then sent as a SEND request whose
 * extra field holds the local row id; the server's send reply echoes that id so the row is marked
 * "1" or "2". Pictures and voice clips are first uploaded over HTTP on a worker thread, and only
 * the returned url and id go over the socket. Incoming push messages are saved, shown and
 * acknowledged with a READ request, while a timer checks the connection every minute.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.adapter.ChatMsgEntity;
import com.melraro.base.adapter.ChatMsgViewAdapter;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ChatType;
import com.melraro.base.application.MessageType;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.application.SocketCommand;
import com.melraro.base.database.MessageManager;
import com.melraro.base.model.UserInfo;
import com.melraro.base.model.socket.SocketContent;
import com.melraro.base.model.socket.SocketRequest;
import com.melraro.base.model.socket.SocketResponse;
import com.melraro.base.utils.AppShortCutUtil;
import com.melraro.base.utils.BitmapUtil;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.ExtAudioRecorder;
import com.melraro.base.utils.FileUtil;
import com.melraro.base.utils.HttpClientUtil;
import com.melraro.base.utils.HttpDownLoader;
import com.melraro.base.utils.JSONUtil;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.SDcardUtil;
import com.melraro.base.utils.ScreenUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.TakePicUtil;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatScreen extends BaseNavigateActivity {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int SELECT_CASE_REQUEST = 2;

	private String TAG = "ChatScreen";
	private String userId;
	private String userName;
	private String userHead;
	private ImageView userHeadView;
	private String address;
	private String loginUserId;
	private String loginUserName;
	private String loginUserHead;
	private ImageView loginUserHeadView;
	private TextView chat_tv_disclaimer;

	/**
	 * Touch positions on the talk button; a finger that ends more than 30 pixels above downY
	 * counts as a cancel gesture.
	 */
	private float downY, upY, moveY;
	/**
	 * Caps a voice clip at 60 seconds with one-second ticks; created in onCreate before any
	 * long-press can start recording.
	 */
	private TimeCount time;
	/**
	 * Name of the current clip, the current millisecond time plus ".wav"; doRecord sets it and
	 * endRecord stores it as the message content.
	 */
	private String audioFile;

	/**
	 * Single socket shared by the send paths, the reconnect task and onDestroy.
	 */
	WebSocketConnection wsc;
	RelativeLayout chatLayout = null;
	RelativeLayout moreLayout = null;
	RelativeLayout caseLayout = null;
	Button sendButton = null;
	Button moreButton = null;
	Button recordButton = null;
	Button keyboardButton = null;
	Button talkButton = null;
	EditText editText = null;
	private ListView mListView;
	/**
	 * Overlay view added to the WindowManager while recording; each change of animation removes it
	 * and adds a freshly inflated one.
	 */
	RelativeLayout recordImageView = null;
	WindowManager mWindowManager = null;
	AnimationDrawable animaition = null;

	MediaRecorder recorder = null;
	ExtAudioRecorder extRecorder = null;

	/**
	 * Set once the cancel overlay is shown so repeated move events do not add it again; cleared on
	 * finger up.
	 */
	private boolean isShowingCancel = false;

	private ChatMsgViewAdapter mAdapter;
	/**
	 * Backing list of mAdapter; each change here is followed by notifyDataSetChanged so the list
	 * view stays in step.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	private String recordFile = "";

	private TextView chatTipTextView;
	private SimpleCursorAdapter simpleCursorAdapter;
	private Timer timer;
    /**
     * Path the camera writes to, set in onClickCamera and read back when CAMERA_REQUEST_CODE
     * returns.
     */
    private String tempFile;

	/**
	 * Milliseconds ThreadShow sleeps before each request to hide the disclaimer.
	 */
	private int timeDisclaimer = 6000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		wsc = new WebSocketConnection();
		// This local copy only decides whether the person button is shown; the field userId is
		// filled later by initData.
		String userId = getIntent().getStringExtra("userid");
		if (userId.equals(getString(R.string.msg_customer_id))) {
			setPersonVisibility(false);
		} else {
			setPersonVisibility(true);
		}
		// initView must run first because initData calls mAdapter, which initView creates.
		initView();
		initData();
		connect();
		time = new TimeCount(60000, 1000);
		new Thread(new ThreadShow()).start();// 开线程刷新UI界面
		timer = new Timer(true);
		// First check after one second, then every 60 seconds; the task only reconnects when the
		// socket is down.
		timer.schedule(task, 1000, 1000 * 60);

		new Thread(new ThreadShow()).start();//启动线程
	}

	@Override
	protected void onResume() {
		// Reloads the login user, the peer and the message list whenever the screen returns, so on
		// first start initData runs twice, once from onCreate and once here.
		initData();
		super.onResume();
	}

	private void initView() {
		chatLayout = (RelativeLayout) findViewById(R.id.chat_layout);
		moreLayout = (RelativeLayout) findViewById(R.id.chat_layout_more);
		caseLayout = (RelativeLayout) findViewById(R.id.chat_message_layout_case);
		mListView = (ListView) chatLayout.findViewById(R.id.listview);
		sendButton = (Button) findViewById(R.id.chat_send);
		moreButton = (Button) findViewById(R.id.chat_more);
		recordButton = (Button) findViewById(R.id.chat_record);
		keyboardButton = (Button) findViewById(R.id.chat_keyboard);
		talkButton = (Button) findViewById(R.id.chat_talk);
		editText = (EditText) findViewById(R.id.chat_message);//最外层的输入框
		chatTipTextView = (TextView) findViewById(R.id.chat_tip);
		chat_tv_disclaimer = (TextView) findViewById(R.id.chat_tv_disclaimer);
		// On losing focus the soft keyboard is hidden; on gaining it the keyboard is shown and the
		// more panel is collapsed.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {//EditText本身不带有焦点的
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				} else {
					InputMethodManager imm = (InputMethodManager) v
							.getContext().getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, 0); // edittext是要显示软键盘的view
					moreLayout.setVisibility(View.GONE);
				}
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button replaces the more button only while the box holds text, so a
				// text message is never sent empty.
				if (StringUtil.isNotEmpty(editText.getText().toString())) {
					showSend();
				} else {
					hideSend();
				}
			}
		});
		// A long press starts recording; a short tap never calls doRecord.
		talkButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				doRecord();
				return false;
			}
		});

		talkButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every branch returns false so the button's own touch handling still runs, which
				// is what lets the long-press listener fire.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downY = event.getY();
					talkButton.setText(getText(R.string.btn_talk_end));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					isShowingCancel = false;
					upY = event.getY();
					Log.d(TAG, "up:" + (downY - upY));

					// Example: down at y=400 and up at y=350 gives 50, over 30, so stopRecord
					// discards the clip; up at y=390 gives 10, so endRecord saves and sends it.
					if ((downY - upY) > 30) {
						stopRecord();
					} else {
						endRecord();
					}

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moveY = event.getY();
					Log.d(TAG, "move:" + (downY - moveY));
					if ((downY - moveY) > 30) {
						showCancel();
					}
				}
				return false;
			}
		});

		// Only non-doctor users get the case-sharing panel.
		if (!isDoctor()) {
			caseLayout.setVisibility(View.VISIBLE);
		}
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
	}


	@Override
	protected void onDestroy() {
		// The reconnect timer is cancelled before disconnecting so its task cannot reopen the
		// socket afterwards.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		wsc.disconnect();
		super.onDestroy();
	}

	private void connect() {
	    Log.d(TAG, "开始连接websocket///");
		try {
            // Loads the app constants before the token is read for the ticket.
            ApplicationConstants.getInstant(this);
            Log.d(TAG, ServiceConstants.SOCKET_HOST);
			// The ticket query value is the token's bytes in Base64 with NO_WRAP, so no line
			// breaks end up in the URL.
			wsc.connect(ServiceConstants.SOCKET_HOST + "?ticket="
					+ Base64.encodeToString(ApplicationConstants.getToken().getBytes(), Base64.NO_WRAP), new WebSocketHandler() {//地址websocket服务器
				@Override
				public void onBinaryMessage(byte[] payload) {
				    Log.d(TAG, "onBinaryMessage size="+ payload.length);
				}

				@Override
				public void onClose(int code, String reason) {
				    Log.d(TAG, "onClose reason="+ reason);
					// On close, MessageManager is asked to update statuses for the login user,
					// then the list is rebuilt from the store so it shows the stored statuses.
					MessageManager.updateStatus(ChatScreen.this, loginUserId);
					refreshData();
				}

				@Override
				public void onOpen() {
				    Log.d(TAG, "onOpen");
				}

				@Override
				public void onRawTextMessage(byte[] payload) {
					Log.d(TAG, "onRawTextMessage size="+ payload.length);
				}

				@Override
				public void onTextMessage(String payload) {
					Log.d(TAG, "onTextMessage" + payload);//获取返回的信息

					// Replies that do not parse or carry no result are ignored.
					SocketResponse response = JSONUtil.format(payload, SocketResponse.class);
					if (response == null || response.getResult() == null) {
						return;
					}
					String cmd = response.getCmd();
					SocketContent data = response.getResult().getData();
					if (response.getResult().isStat()) {
						// A push command with data is saved and shown, then acknowledged with a
						// READ request carrying the server message_id; indexOf must return a
						// position after the first character.
						if (cmd.indexOf("push")>0 && data != null) {
							addRecord(data);
							SocketContent message = new SocketContent();
							message.setMessage_id(data.getMessage_id());
							SocketRequest<SocketContent> request = new SocketRequest<SocketContent>();
							request.setCmd(SocketCommand.READ.getValue());//来修改状态
							request.setParams(message);
							sendMessage(request);
						}
						// The send reply's extra is the local row id set by the sender, so it both
						// updates the store and finds the matching list entry to mark "1".
						if (cmd.indexOf("send")>0 && data != null) {
							MessageManager.updateStatus(ChatScreen.this, data.getExtra(), "1");//更新1

							for(ChatMsgEntity entity :mDataArrays  ){
								if (data.getExtra().equals(entity.getMessageId())) {
									entity.setSendStatus("1");
								}
							}

							refreshListData();
						}
					} else {
						// A failed send marks the matching row "2" the same way.
						if (cmd.indexOf("send")>0 && data != null) {
							MessageManager.updateStatus(ChatScreen.this, data.getExtra(), "2");//更新2

							for(ChatMsgEntity entity :mDataArrays  ){
								if (data.getExtra().equals(entity.getMessageId())) {
									entity.setSendStatus("2");
								}
							}
							refreshListData();
						}
						// Any failed result is also stored and shown as a SYSTEM_ERROR message
						// holding the server's msg text.
						SocketContent content = new SocketContent();
						content.setUser_id(loginUserId);
						content.setTo_uid(loginUserId);
						content.setFrom_uid(userId);
						content.setFrom_user_head(userHead);
						content.setFrom_user_realname(userName);
						content.setIs_read(true);
						content.setContent(response.getResult().getMsg());
						content.setM_type(MessageType.SYSTEM_ERROR.getValue());
						if (getString(R.string.msg_customer_id).equals(userId) || getString(R.string.msg_customer_id).equals(loginUserId)) {
							content.setType(ChatType.CUSTOMER.getValue());
						}
						MessageManager.saveMessage(ChatScreen.this, content);

						ChatMsgEntity entity = new ChatMsgEntity();
						entity.setMessageType(MessageType.SYSTEM_ERROR);
						entity.setText(response.getResult().getMsg());
						mDataArrays.add(entity);
						refreshListData();
					}
				}
			});
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the list, clears the input box and scrolls to the last row.
	 */
	private void refreshListData() {
		mAdapter.notifyDataSetChanged();
		editText.setText("");
		mListView.setSelection(mListView.getCount() - 1); // 滚到最后一行
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The record button switches the input bar to voice mode.
		if (id == R.id.chat_record) {
			showKeybord();
		} else if (id == R.id.chat_send) { // 聊天信息
			// The local copy stores the login user as to_uid and the peer as from_uid; the socket
			// copy built below reverses them.
			SocketContent message = new SocketContent();
			message.setUser_id(loginUserId);
			message.setTo_uid(loginUserId);
			message.setFrom_uid(userId);
			message.setFrom_user_head(userHead);
			message.setFrom_user_realname(userName);
			message.setIs_read(true);
			message.setCreated_ip(NetworkUtil.getLocalIpAddress());
			message.setCreated_time(DatetimeUtil.now());
			message.setContent(editText.getText().toString());
			message.setM_type(MessageType.TEXT.getValue());
			if (getString(R.string.msg_customer_id).equals(userId) || getString(R.string.msg_customer_id).equals(loginUserId)) {
				message.setType(ChatType.CUSTOMER.getValue());
			}

			// saveMessage returns the row id, which becomes both the entity id and the extra that
			// the send reply echoes back.
			String mid = Long.toString(MessageManager.saveMessage(this, message));
			message.setId(mid);
			send(message);

			//socket incoming
			SocketRequest<SocketContent> request = new SocketRequest<SocketContent>();
			request.setCmd(SocketCommand.SEND.getValue());
			// The clone carries the wire direction: to the peer, from the login user, with extra
			// set to the local id.
			SocketContent sMsg = (SocketContent) message.clone();//实体类必须实现cloneable接口否则不能够使用clone方法
			sMsg.setTo_uid(userId);
			sMsg.setFrom_uid(loginUserId);
			sMsg.setFrom_user_head(userHead);
			sMsg.setExtra(mid);
			request.setParams(sMsg);
			sendMessage(request);
		} else if (id == R.id.chat_more) {
			showMore();
		} else if (id == R.id.chat_keyboard) {
			hideKeybord();
		}

	}

	private void sendMessage(SocketRequest<SocketContent> request) {
		// One reconnect is tried when the socket is down; if it still reports disconnected nothing
		// is sent and the stored row keeps its status.
		if (wsc.isConnected() == false) {
			connect();
		}
		if (wsc.isConnected()) {
			Log.d(TAG, JSONUtil.parse(request));
			wsc.sendTextMessage(JSONUtil.parse(request));
		}
	}

	private void showSend() {
		moreButton.setVisibility(View.GONE);
		sendButton.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.GONE);
	}

	private void hideSend() {
		moreButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
	}

	/**
	 * Toggles the more panel: if it is open it closes and the editor takes focus, otherwise it
	 * opens and focus moves to chatLayout so the editor's focus listener hides the keyboard.
	 */
	private void showMore() {
		keyboardButton.setVisibility(View.GONE);
		recordButton.setVisibility(View.VISIBLE);
		talkButton.setVisibility(View.GONE);
		editText.setVisibility(View.VISIBLE);
		if (moreLayout.getVisibility() == View.VISIBLE) {
			editText.requestFocus();
			moreLayout.setVisibility(View.GONE);
		} else {
			moreButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.GONE);
			moreLayout.setVisibility(View.VISIBLE);
			chatLayout.requestFocus();
		}
	}

	/**
	 * Switches to voice mode: the talk button replaces the text box and the more panel is closed.
	 */
	private void showKeybord() {
		if (moreLayout.getVisibility() == View.VISIBLE) {
			moreLayout.setVisibility(View.GONE);
		}
		keyboardButton.setVisibility(View.VISIBLE);
		recordButton.setVisibility(View.GONE);
		talkButton.setVisibility(View.VISIBLE);
		editText.setVisibility(View.GONE);
	}

	/**
	 * Returns to text mode; requesting focus makes the focus listener show the keyboard.
	 */
	private void hideKeybord() {
		keyboardButton.setVisibility(View.GONE);
		recordButton.setVisibility(View.VISIBLE);
		talkButton.setVisibility(View.GONE);
		editText.setVisibility(View.VISIBLE);
		editText.requestFocus();
	}

	private void initData() {
		ApplicationConstants.getInstant(this);
		// The login user's id, head and name come from the stored UserInfo.
		UserInfo userInfo = ApplicationConstants.getUserInfo();
		loginUserId = userInfo.getUserId();
		loginUserHead = userInfo.getHead();
		loginUserName = userInfo.getRealName();

		userName = getIntent().getStringExtra("username");
		if (StringUtil.isNotEmpty(userName)) {
			titleTextView.setText(userName);
		}
		// userId is replaced only when the extra is non-empty, so an empty extra keeps the
		// previous value.
		if (StringUtil.isNotEmpty(getIntent().getStringExtra("userid"))) {
			userId = getIntent().getStringExtra("userid");
		}
		// Fetches the peer's profile in the background; doSuccess later fills userHead, userName
		// and address.
		if (StringUtil.isNotEmpty(userId) && NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this, false);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_USER_INFO_BY_USER_ID + "?user_id=" + userId, null, "", "GET");
		}
		// The adapter gets both ids before the list is rebuilt.
		mAdapter.setLoginUserId(loginUserId);
		mAdapter.setToUserId(userId);
		refreshData();
	}

	@Override
	public void onClickPerson(View view) {
		// Head, name and address may still be null if the profile request has not returned.
		Intent intent = new Intent(this, ChatSettingScreen.class);
		intent.putExtra("userId", userId);
		intent.putExtra("userHead", userHead);
		intent.putExtra("userName", userName);
		intent.putExtra("address", address);
		startActivity(intent);
	}

	private void refreshData() {
		// Rebuilds the whole list from the store, so any entries added only in memory are replaced
		// by stored rows.
		mDataArrays.clear();
		List<SocketContent> messageList = MessageManager.loadMessage(this, loginUserId, userId);
		// The tip shows when there are no messages or MessageManager reports this as a first chat.
		if (messageList.size() > 0 && !MessageManager.isFirstChatTo(this, loginUserId, userId)) {
			chatTipTextView.setVisibility(View.GONE);
		} else {
			chatTipTextView.setVisibility(View.VISIBLE);
		}
		for (SocketContent message : messageList) {
			ChatMsgEntity entity = new ChatMsgEntity();
			String toUserid = message.getTo_uid();
			entity.setDate(message.getCreated_time());
			// An entry counts as incoming when to_uid differs from the login id; the head is the
			// login user's when to_uid equals the login id, otherwise the peer's.
			entity.setMsgType(!loginUserId.equals(toUserid));
			entity.setMessageType(MessageType.getType(message.getM_type()));
			entity.setText(message.getContent());
			entity.setSendStatus(message.getSendStatus());
			entity.setHead(loginUserId.equals(toUserid) ? loginUserHead : userHead);
			entity.setMessageId(message.getId());
			entity.setExtend(message.getExtend());
			entity.setChatType(ChatType.getType(message.getType()));
			mDataArrays.add(entity);

			// Every loaded message is marked read as it is displayed.
			MessageManager.markRead(this, message.getId());
		}
		mAdapter.notifyDataSetChanged();
		mListView.setSelection(mListView.getCount() - 1); // 滚到最后一行
		// Resets the launcher badge count to "0".
		AppShortCutUtil.countUnread(this, SplashScreen.class, true, "0", true);
	}

	private void send(SocketContent message) {
		String contString = message.getContent();
		// Empty content adds no row; the caller has already saved it and still sends it.
		if (contString.length() > 0) {
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setDate(message.getCreated_time());
			entity.setName("");
			entity.setMsgType(false);
			entity.setSendStatus(message.getSendStatus());
			entity.setMessageType(MessageType.getType(message.getM_type()));
			entity.setText(contString);
			entity.setMessageId(message.getId());
			entity.setExtend(message.getExtend());
			entity.setChatType(ChatType.getType(message.getType()));
			entity.setHead(loginUserHead);
			mDataArrays.add(entity);

			mAdapter.notifyDataSetChanged();
			editText.setText("");
			mListView.setSelection(mListView.getCount() - 1);
		}
	}

	// socket push
	private void addRecord(SocketContent content) {
		// Pushed messages are stored unread; only text is marked read again below.
		content.setIs_read(false);
		final String id = Long.toString(MessageManager.saveMessage(this, content));
		if (MessageType.getType(content.getM_type()).equals(MessageType.PICTURE)) {
			final String url = content.getContent();
			// The file name is the last "/" segment of the url, so ".../a/b/x.jpg" gives "x.jpg";
			// the download runs on its own thread into DOCTOR/images.
			final String filename = content.getContent().split("/")[content.getContent().split("/").length - 1];
            new Thread(new Runnable() {
				@Override
				public void run() {
					String path = "DOCTOR" + "/" + "images";
					HttpDownLoader downLoader = new HttpDownLoader();
					downLoader.downfile(url, path, filename);
				}
			}).start();
		} else if (MessageType.getType(content.getM_type()).equals(MessageType.AUDIO)) {
			final String url = content.getContent();
			// Voice clips are downloaded the same way into DOCTOR/records.
			final String filename = content.getContent().split("/")[content.getContent().split("/").length - 1];
            new Thread(new Runnable() {
				@Override
				public void run() {
					String path = "DOCTOR" + "/" + "records";
					HttpDownLoader downLoader = new HttpDownLoader();
					downLoader.downfile(url, path, filename);
				}
			}).start();
		}
		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setDate(content.getCreated_time());
		entity.setName("");
		// true marks the entry as incoming.
		entity.setMsgType(true);
		entity.setSendStatus(content.getSendStatus());
		entity.setMessageType(MessageType.getType(content.getM_type()));
		entity.setText(content.getContent());
		entity.setMessageId(id);
		entity.setExtend(content.getExtend());
		entity.setChatType(ChatType.getType(content.getType()));
		entity.setHead(userHead);
		mDataArrays.add(entity);

		mAdapter.notifyDataSetChanged();
		mListView.setSelection(mListView.getCount() - 1);
		chatLayout.requestFocus();
		// Text is marked read at once; pictures and audio stay unread in the store.
		if(MessageType.getType(content.getM_type()).equals(MessageType.TEXT)){
			MessageManager.markRead(this, id);
		}
	}

	public void onClickBarcode(View view) {
		Intent intent = new Intent(this, BarcodeCardScreen.class);
		startActivity(intent);
	}

	public void onClickFriendDetail(View view) {
		// The system, customer-service and system-news ids have no detail page.
		if (loginUserId.equals(getString(R.string.msg_system_id)) || userId.equals(getString(R.string.msg_customer_id))
				|| userId.equals(getString(R.string.msg_system_news_id))) {
			Log.d(TAG, "systemItem head can't kick");
		} else {
			if  (isDoctor()) {
				Intent intent = new Intent(this, FriendDetail.class);
				intent.putExtra("userId", userId);
				intent.putExtra("userHead", userHead);
				intent.putExtra("userName", userName);
				startActivity(intent);
			} else {
				try {
					// For non-doctors the target activity's class name is read from this
					// activity's "detail" meta-data and loaded by reflection; an unknown class is
					// only logged.
					String className =ManifestUtil.getActivityMetaValue(this, this.getComponentName(), "detail");
					Intent intent = new Intent(this,  Class.forName(className));
					intent.putExtra("doctorId", userId);

					startActivity(intent);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void doRecord() {
		// Shows the overlay and starts the 60-second timer before the recorder starts writing the
		// wav file.
		showRecordImage();
		time.start();

		extRecorder = ExtAudioRecorder.getInstanse(false);
		audioFile = System.currentTimeMillis() + ".wav";
		extRecorder.recordChat(FileUtil.BASE_DIR + FileUtil.BASE_RECORD_DIR, audioFile);// 开始录音
	}

	private void endRecord() {
		talkButton.setText(getText(R.string.btn_talk));
		hideRecordImage();
		time.cancel();
		// Only a recorder in RECORDING state produces a message; otherwise just the overlay and
		// timer are reset.
		if (extRecorder != null
				&& extRecorder.getState() == ExtAudioRecorder.State.RECORDING) {
			extRecorder.stopRecord();// 停止录音
			SocketContent message = new SocketContent();
			message.setUser_id(loginUserId);
			message.setTo_uid(loginUserId);
			message.setFrom_uid(userId);
			message.setFrom_user_head(userHead);
			message.setFrom_user_realname(userName);
			message.setCreated_ip(NetworkUtil.getLocalIpAddress());
			message.setCreated_time(DatetimeUtil.now());
			message.setSendStatus("0");
			if (getString(R.string.msg_customer_id).equals(userId) || getString(R.string.msg_customer_id).equals(loginUserId)) {
				message.setType(ChatType.CUSTOMER.getValue());
			}
			// Content is the bare file name; uploadRecord prepends the record directory to find
			// the file, then swaps in the returned url.
			message.setContent(audioFile);
			message.setM_type(MessageType.AUDIO.getValue());
			String messageId = Long.toString(MessageManager.saveMessage(this,
					message));
			// 语音地址上传
			SocketRequest<SocketContent> request = new SocketRequest<SocketContent>();
			request.setCmd(SocketCommand.SEND.getValue());//send
			SocketContent sMsg = (SocketContent) message.clone();
			sMsg.setTo_uid(userId);
			sMsg.setFrom_uid(loginUserId);
			sMsg.setFrom_user_head(userHead);
			sMsg.setExtra(messageId);
			request.setParams(sMsg);
			// The upload runs on a worker thread, while the entry below shows at once with status
			// "0".
			uploadRecord(request);
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setDate(message.getCreated_time());
			entity.setName("");
			entity.setMsgType(false);
			entity.setMessageType(MessageType.getType(message.getM_type()));
			entity.setText(message.getContent());
			entity.setMessageId(messageId);
			entity.setSendStatus(message.getSendStatus());
			entity.setChatType(ChatType.getType(message.getType()));
			entity.setHead(loginUserHead);
			mDataArrays.add(entity);

			mAdapter.notifyDataSetChanged();
			editText.setText("");
			mListView.setSelection(mListView.getCount() - 1);
		}
	}

	/**
	 * Cancel path: stops the recorder without saving or sending anything.
	 */
	private void stopRecord() {

		talkButton.setText(getText(R.string.btn_talk));
		hideRecordImage();
		time.cancel();// 停止
		if (extRecorder != null) {
			extRecorder.stopRecord();// 停止录音
		}
	}

	private void uploadRecord(final SocketRequest<SocketContent> request) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				// The local file path is the base dir plus record dir plus the stored file name.
				File file = new File(FileUtil.BASE_DIR
						+ FileUtil.BASE_RECORD_DIR + request.getParams().getContent());
				params.put("file", file);

				try {
					String result = HttpClientUtil.post(ServiceConstants.BASEURL + ServiceConstants.POST_TALK_VOICE, params, ChatScreen.this);
					JSONObject object = new JSONObject(result);
					// On "stat" true, content becomes the server url and extend the server id
					// before the socket send; otherwise the server msg is logged and the stored
					// row keeps status "0".
					if (object.getBoolean("stat")) {
						JSONObject dataJsonObject = object.getJSONObject("data");
						request.getParams().setContent(dataJsonObject.getString("url"));//语音文件url地址
						request.getParams().setExtend(dataJsonObject.getString("id"));
						sendMessage(request);
					}else{
						Log.d(TAG,object.getString("msg"));
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();// 启动线程
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {
			endRecord();
		}

		@Override
		public void onTick(long millisUntilFinished) {

			try {
				// Whole seconds left are compared with 10, so a tick at 10950 ms gives 10 and
				// shows the countdown; ticks about a second apart usually match once.
				if (millisUntilFinished / 1000 == 10) {
					showCountdown();// 显示10秒倒计时
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showRecordImage() {
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		recordImageView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.recording, null);
		recordImageView.setBackgroundResource(R.anim.recording);
		animaition = (AnimationDrawable) recordImageView.getBackground();

		// A 121dp square that is neither focusable nor touchable, so the finger's moves still
		// reach the talk button.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ScreenUtil.dip2px(this, 121),
						ScreenUtil.dip2px(this, 121), WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);

		mWindowManager.addView(recordImageView, lp);
		animaition.start();
	}

	private void hideRecordImage() {
		try {
			// A tap too short for the long press never ran showRecordImage, so removal throws and
			// the catch shows the tooshort animation for one second instead.
			mWindowManager.removeView(recordImageView);
		} catch (Exception e1) {
			mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			recordImageView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.recording, null);
			recordImageView.setBackgroundResource(R.anim.tooshort);
			animaition = (AnimationDrawable) recordImageView.getBackground();

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ScreenUtil.dip2px(this, 121),
							ScreenUtil.dip2px(this, 121), WindowManager.LayoutParams.TYPE_APPLICATION,
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
									| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
							PixelFormat.TRANSLUCENT);

			mWindowManager.addView(recordImageView, lp);
			animaition.start();

			CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					try {
						animaition.stop();
						mWindowManager.removeView(recordImageView);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			countDownTimer.start();
		}
	}

	private void showCountdown() {
		// Swaps the recording animation for the countdown animation, removing the old overlay
		// before adding the new one.
		animaition.stop();
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mWindowManager.removeView(recordImageView);

		recordImageView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.recording, null);
		recordImageView.setBackgroundResource(R.anim.countdown);
		animaition = (AnimationDrawable) recordImageView.getBackground();

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ScreenUtil.dip2px(this, 121),
						ScreenUtil.dip2px(this, 121), WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);

		mWindowManager.addView(recordImageView, lp);
		animaition.start();

	}

	private void showCancel() {
		// Shown only once per gesture and only while recording; the undo image is static, so no
		// animation is started.
		if (!isShowingCancel) {
			if (extRecorder != null
					&& extRecorder.getState() == ExtAudioRecorder.State.RECORDING) {
				animaition.stop();
				mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				mWindowManager.removeView(recordImageView);
				recordImageView = (RelativeLayout) LayoutInflater.from(this)
						.inflate(R.layout.recording, null);
				recordImageView.setBackgroundResource(R.drawable.undo_sending);

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						ScreenUtil.dip2px(this, 121), ScreenUtil.dip2px(this,
								121),
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);

				mWindowManager.addView(recordImageView, lp);
				isShowingCancel = true;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, and super is called only in that case.
		if(resultCode== RESULT_OK){
		switch (requestCode) {
			case IMAGE_REQUEST_CODE://相册
				Uri imageFile = null;
				imageFile = data.getData();
				// Gallery: the picked image is compressed into a file, and the content uri string
				// is stored as the message content.
				sendImage(sendImage(imageFile),imageFile);
				break;
			case CAMERA_REQUEST_CODE://拍照
				imageFile = Uri.fromFile(new File(tempFile));
				// Camera: the image is read back from tempFile, and that path is stored as the
				// content.
				sendImage(sendImage(tempFile,imageFile),tempFile);
				break;
			case SELECT_CASE_REQUEST:
				// The case picker returns caseId and title; the title goes out as content and the
				// caseId as extend, sent like a text message.
				String caseId = data.getStringExtra("caseId");
				String title = data.getStringExtra("title");
				SocketContent message = new SocketContent();
				message.setUser_id(loginUserId);
				message.setTo_uid(loginUserId);
				message.setCreated_ip(NetworkUtil.getLocalIpAddress());
				message.setCreated_time(DatetimeUtil.now());
				message.setContent(title);
				message.setExtend(caseId);
				message.setM_type(MessageType.CASE.getValue());
				message.setFrom_uid(userId);
				message.setFrom_user_head(userHead);
				message.setFrom_user_realname(userName);
				message.setIs_read(true);
				if (getString(R.string.msg_customer_id).equals(userId) || getString(R.string.msg_customer_id).equals(loginUserId)) {
					message.setType(ChatType.CUSTOMER.getValue());
				}
				message.setSendStatus("0");
				String mid = Long.toString(MessageManager.saveMessage(this, message));
				message.setId(mid);
				send(message);
				//socket incoming
				SocketRequest<SocketContent> request = new SocketRequest<SocketContent>();
				request.setCmd(SocketCommand.SEND.getValue());
				SocketContent sMsg = (SocketContent) message.clone();
				sMsg.setTo_uid(userId);
				sMsg.setFrom_uid(loginUserId);
				sMsg.setFrom_user_head(userHead);
				sMsg.setExtra(mid);
				request.setParams(sMsg);
				sendMessage(request);
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onClickPhoto(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK,null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, IMAGE_REQUEST_CODE);
	}

	public void onClickCamera(View view) {
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		tempFile = TakePicUtil.getLocalImgPath(this);
		// 判断存储卡是否可以用，可用进行存储
		if (SDcardUtil.hasSDcard()) {
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(tempFile)));
		}
		startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);

	}

	private void sendImage(File file,Uri imageFile) {//发送图片
		SocketContent message = new SocketContent();
		message.setUser_id(loginUserId);
		message.setTo_uid(loginUserId);
		message.setFrom_uid(userId);
		message.setFrom_user_head(userHead);
		message.setFrom_user_realname(userName);
		message.setCreated_ip(NetworkUtil.getLocalIpAddress());
		message.setCreated_time(DatetimeUtil.now());
		message.setSendStatus("0");
		message.setIs_read(true);
		if (getString(R.string.msg_customer_id).equals(userId) || getString(R.string.msg_customer_id).equals(loginUserId)) {
			message.setType(ChatType.CUSTOMER.getValue());
		}
		// Storing the uri string lets a resend tell "content:" uris from file paths.
		message.setContent(imageFile.toString());
		message.setM_type(MessageType.PICTURE.getValue());

		String messageId = Long.toString(MessageManager.saveMessage(this, message));
		SocketRequest<SocketContent> request = new SocketRequest<SocketContent>();
		request.setCmd(SocketCommand.SEND.getValue());
		SocketContent sMsg = (SocketContent) message.clone();
		sMsg.setTo_uid(userId);
		sMsg.setFrom_uid(loginUserId);
		sMsg.setFrom_user_head(userHead);
		sMsg.setExtra(messageId);
		request.setParams(sMsg);
		// The upload runs on a worker thread; the socket send happens only after the server
		// returns a url.
		uploadImage(file, request);

		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setDate(message.getCreated_time());
		entity.setName("");
		entity.setMsgType(false);
		entity.setMessageType(MessageType.getType(message.getM_type()));
		entity.setText(message.getContent());
		entity.setMessageId(messageId);
		entity.setChatType(ChatType.getType(message.getType()));
		entity.setHead(loginUserHead);
		mDataArrays.add(entity);

		mAdapter.notifyDataSetChanged();
		editText.setText("");
		mListView.setSelection(mListView.getCount() - 1); // 滚到最后一行
	}

	// 上传图片
	private void uploadImage(final File file,
			final SocketRequest<SocketContent> request) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("file", file);
				try {
					// Same flow as uploadRecord; on failure nothing is sent and nothing is logged.
					String result = HttpClientUtil.post(ServiceConstants.BASEURL + ServiceConstants.POST_TALK_PIC, params, ChatScreen.this);
					JSONObject object = new JSONObject(result);
					if (object.getBoolean("stat")) {
						JSONObject dataJsonObject = object.getJSONObject("data");
						request.getParams().setContent(dataJsonObject.getString("url"));
						request.getParams().setExtend(dataJsonObject.getString("id"));
						sendMessage(request);// 发送
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();// 启动线程
	}


	// 重新发送
	public void onClickWaring(View v) {
		Uri imageFile = null;
		// The view's tag holds the local message id.
		String messageId = v.getTag().toString();
		// The status is reset to "0" before the reload, so the row shows as pending again.
		MessageManager.updateStatus(ChatScreen.this, messageId, "0");
		// sendMessage
		SocketContent message = MessageManager.getMessage(ChatScreen.this,	messageId);
		SocketRequest<SocketContent> request = new SocketRequest<SocketContent>();
		request.setCmd(SocketCommand.SEND.getValue());//send
		SocketContent sMsg = (SocketContent) message.clone();
		sMsg.setTo_uid(userId);
		sMsg.setFrom_uid(loginUserId);
		sMsg.setFrom_user_head(userHead);
		sMsg.setExtra(messageId);
		request.setParams(sMsg);

		refreshData();

		if (MessageType.PICTURE.equals(MessageType.getType(message.getM_type()))) {//send again

			// Pictures are recompressed from the stored content: a "content:" uri goes through the
			// Uri path, anything else is read as a file path.
			if (message.getContent().indexOf("content:") >= 0) {//content uri
				imageFile = Uri.parse(message.getContent());
				uploadImage(sendImage(imageFile), request);
			} else {//local file path
				imageFile = Uri.fromFile(new File(message.getContent()));
				uploadImage(sendImage(message.getContent(),imageFile), request);
			}
		} else if (MessageType.AUDIO.equals(MessageType.getType(message
				.getM_type()))) {
			// Audio content is still the bare file name, so uploadRecord finds the clip again in
			// the record directory.
			uploadRecord(request);
		} else {
			sendMessage(request);
		}
	}

	public void onClickCase(View view) {
		Intent intent = new Intent(this, CaseListScreen.class);
		intent.putExtra("type", "book");
		startActivityForResult(intent, SELECT_CASE_REQUEST);
	}

	public void deleteMessage(ChatMsgEntity entity) {
		// Removes the row from the store and the entry from the list; the entity is matched by
		// identity.
		MessageManager.deleteMessageById(this, entity.getMessageId());
		mDataArrays.remove(entity);
		mAdapter.notifyDataSetChanged();
	}

	private File sendImage(Uri imageFile) {

		File file = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = true;
			options.inPurgeable = true;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = BitmapUtil.computeSampleSize(options, -1, 128 * 128);
			// Scales the image to the display size, applies BitmapUtil's rotation and writes the
			// bytes to a new file; any failure returns null.
			file = FileUtil.createFile(BitmapUtil.bitmap2Bytes(BitmapUtil.rotaingImageView(getApplicationContext(), imageFile,
							BitmapUtil.compressImageDisplayEx(this, imageFile, getWindowManager().getDefaultDisplay().getWidth(),
									getWindowManager().getDefaultDisplay().getHeight()))));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return file;
	}

	private File sendImage(String file,Uri imageFile){
		File returnFile = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = true;
			options.inPurgeable = true;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = 3;
			// Decodes the stream with a sample size of 3 and applies rotation based on the file
			// path; any failure returns null.
			returnFile = FileUtil.createFile(BitmapUtil
					.bitmap2Bytes(BitmapUtil.rotaingImageView(
							file,
							BitmapFactory.decodeStream(getContentResolver()
									.openInputStream(imageFile), null, options))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnFile;
	}


	/**
	 * Same as the Uri variant, but the content stored is a path string.
	 */
	private void sendImage(File file,String  imageFile) {//发送图片
		SocketContent message = new SocketContent();
		message.setUser_id(loginUserId);
		message.setTo_uid(loginUserId);
		message.setFrom_uid(userId);
		message.setFrom_user_head(userHead);
		message.setFrom_user_realname(userName);
		message.setCreated_ip(NetworkUtil.getLocalIpAddress());
		message.setCreated_time(DatetimeUtil.now());
		message.setSendStatus("0");
		message.setIs_read(true);
		if (getString(R.string.msg_customer_id).equals(userId) || getString(R.string.msg_customer_id).equals(loginUserId)) {
			message.setType(ChatType.CUSTOMER.getValue());
		}
		message.setContent(imageFile);
		message.setM_type(MessageType.PICTURE.getValue());

		String messageId = Long.toString(MessageManager.saveMessage(this, message));
		SocketRequest<SocketContent> request = new SocketRequest<SocketContent>();
		request.setCmd(SocketCommand.SEND.getValue());
		SocketContent sMsg = (SocketContent) message.clone();
		sMsg.setTo_uid(userId);
		sMsg.setFrom_uid(loginUserId);
		sMsg.setFrom_user_head(userHead);
		sMsg.setExtra(messageId);
		request.setParams(sMsg);
		uploadImage(file, request);

		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setDate(message.getCreated_time());
		entity.setName("");
		entity.setMsgType(false);
		entity.setMessageType(MessageType.getType(message.getM_type()));
		entity.setText(message.getContent());
		entity.setMessageId(messageId);
		entity.setChatType(ChatType.getType(message.getType()));
		entity.setHead(loginUserHead);
		mDataArrays.add(entity);

		mAdapter.notifyDataSetChanged();
		editText.setText("");
		mListView.setSelection(mListView.getCount() - 1); // 滚到最后一行
	}


	@Override
	protected void doSuccess(Object obj) {
		try {
			// The peer's head and name come from the profile; any missing key throws and leaves
			// the later fields unchanged.
			userHead = ((JSONObject) obj).getString("head");
			userName = ((JSONObject) obj).getString("realname");
			if (!isDoctor()) {
				// Non-doctors see the doctor's hospital title; doctors see "province city", so
				// province "A" and city "B" give "A B".
				address = ((JSONObject) obj).getJSONObject("doctorinfo").getJSONObject("hospital").getString("title");
			} else {
				address = ((JSONObject) obj).getJSONObject("location").getJSONObject("province").getString("title")
						+ " " + ((JSONObject) obj).getJSONObject("location").getJSONObject("city").getString("title");
			}
			if (StringUtil.isNotEmpty(userName)) {
				titleTextView.setText(userName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	class ThreadShow implements Runnable {// 负责刷新UI的线程

		@Override
		public void run() {
			// Loops until the activity is destroyed, posting what=1 every timeDisclaimer
			// milliseconds so the hide runs on the handler's thread.
			while (!isDestroyed()) {
				Message msg = new Message();// 开启一个消息
				try {
					Thread.sleep(timeDisclaimer);// 当前子线程睡眠6秒
					msg.what = 1;// 把它标记为1,能够识别这个消息时从哪里发送的
					handler.sendMessage(msg);// 给自己发送一个消息           利用Handler对象的sendMessage方法，将线程中的Message对象发送
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	/**
	 * Created with the activity on the main thread, so handleMessage can touch views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {// 线程发送消息后，该方法接收到消息

			if (msg.what == 1) { // 是否能够识别该消息
				chat_tv_disclaimer.setVisibility(View.GONE);//更新UI  Visibility是gone
			}

		}
	};
	/**
	 * Runs on the Timer's thread and reconnects only when the socket reports it is down.
	 */
	TimerTask task = new TimerTask() {// 断线后重新连接
		@Override
		public void run() {
			if (!wsc.isConnected()) {
				connect();
			}
		}
	};


}
