/*
 * Shows the system messages stored in the local message database for the logged-in user, and
 * fetches more from the server on pull-to-refresh. On create, initData reads the stored rows into
 * mDataArrays, which the adapter shares by reference, then refreshes the list and scrolls to the
 * end. A refresh bumps page and starts a GET request. Its response reaches doSuccess, which saves
 * each unseen item through addSysRecord and reloads from the database only when something new was
 * stored. Tapping a row's text opens book or order details, depending on the message type.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.adapter.ChatMsgEntity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ChatType;
import com.melraro.base.application.MessageType;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.database.MessageManager;
import com.melraro.base.model.socket.SocketContent;
import com.melraro.base.utils.AppShortCutUtil;
import com.melraro.base.utils.JSONUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.SystemMessageComparator;
import com.melraro.base.widgets.CustomerListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统消息界面
 * 
 */
public class SystemMessageScreen extends BaseNavigateActivity {

    /**
     * List widget with pull-to-refresh; its refresh callback drives paging.
     */
    private CustomerListView systemListView;
    private SystemAdapter systemAdapter;
    /**
     * Last server page requested; it starts at 0 and is incremented before each request, so the
     * first refresh asks for page 1.
     */
    private int page = 0;
    /**
     * total and size are overwritten from each server response and only feed the last-page check
     * in doSuccess.
     */
    private int total = 0;
    private int size = 20;

    /**
     * Rows shown by the adapter; this same list instance is handed to SystemAdapter, so it must be
     * cleared and refilled in place rather than replaced.
     */
    private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.systemmessage);
        setPersonVisibility(false);

        systemListView = (CustomerListView) findViewById(R.id.listview);
        systemListView.setOnRefreshListener(new CustomerListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Incremented before loading so successive pulls walk forward through server
                // pages; the rows themselves are rebuilt later, in doSuccess, when the response
                // arrives.
                page++;
                loadHistoryMessage();
                systemAdapter.notifyDataSetChanged();
                // 加载完后调用onRefreshComplete方法，还原listview
                systemListView.onRefreshComplete();
            }
        });
        systemListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(getApplicationContext(), "" + position, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        systemAdapter = new SystemAdapter(SystemMessageScreen.this, mDataArrays);
        systemListView.setAdapter(systemAdapter);

        initData();
    }

    /**
     * Turns a server item into a locally stored system message and saves it unless a record with
     * the same message id and message type already exists for uid. Returns the save result, or -1
     * when the record was already present. Example: an item with type "2" gets the order message
     * type, so it is both checked and stored as an order message.
     */
    private long addSysRecord(SocketContent socketContent, String uid) {
        socketContent.setIs_read(false);
        socketContent.setMessage_id(socketContent.getId());
        if ("1".equals(socketContent.getType())) {// 书本信息
            socketContent.setM_type(MessageType.SYSTEM_BOOK.getValue());
        } else if ("2".equals(socketContent.getType())) {// 订单信息
            socketContent.setM_type(MessageType.SYSTEM_ORDER.getValue());
        } else {
            socketContent.setM_type(MessageType.TEXT.getValue());
        }
        // type is overwritten only after m_type has been derived from it, so the server's category
        // survives only in m_type.
        socketContent.setType(ChatType.CUSTOMER.getValue());
        socketContent.setFrom_uid(getString(R.string.msg_system_id));
        socketContent.setFrom_user_realname(getString(R.string.msg_system));
        long flag = -1;

        String messageid = socketContent.getMessage_id();
        if (!MessageManager.isExistRecordByMessageId(this, uid, messageid, socketContent.getM_type())) {
            flag = MessageManager.saveMessage(this, socketContent);
        }
        return flag;
    }

    private void loadHistoryMessage() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            TimeConsumingTask t = new TimeConsumingTask(this, true);
            Log.e("page=", page + "");
            t.execute(ServiceConstants.BASEURL + ServiceConstants.SYSTEM_MESSAGE_LIST + "?page=" + page, null, "正在加载...", "GET");
        }
    }

    /**
     * Handles a server response: stored system messages are marked read first, then each list
     * entry is parsed and saved; a response that is not a JSONObject is ignored.
     */
    @Override
    protected void doSuccess(Object obj) {

        ApplicationConstants.getInstant(this);
        String uid = ApplicationConstants.getUserInfo().getUserId();
        MessageManager.markSystemMessagesRead(this, uid);

        if (obj instanceof JSONObject) {
            try {
                JSONObject data = (JSONObject) obj;
                // This local page shadows the field and holds the page number the server reports
                // back.
                int page = data.getInt("page");
                size = data.getInt("size");
                total = data.getInt("total");
                JSONArray listData = data.getJSONArray("list");
                int len = listData.length();
                boolean hasNew = false;
                for (int i = 0; i < len; i++) {

                    SocketContent socketContent = JSONUtil.format(listData.getString(i), SocketContent.class);
                    long flag = addSysRecord(socketContent, uid);
                    if (flag > 0) {
                        hasNew = true;
                    }
                }
                // Rows are rebuilt from the database only when at least one new record was saved,
                // so a page of already-known items causes no reload.
                if (hasNew) {
                    initData(); // 重新加载消息
                }
                // Example: size 20, page 3 and total 45 give 60 > 45, so with nothing new the
                // last-page toast shows; page 2 gives 40, so it does not.
                if (size * page > total && !hasNew) {
                    showToast("已加载完最后一页");
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Rebuilds mDataArrays from every stored message sent by the system sender id to the logged-in
     * user, marking each unread one read as it goes, then sorts the rows and resets the launcher
     * unread badge with "0".
     */
    private void loadMessage() {
        mDataArrays.clear();
        ApplicationConstants.getInstant(this);
        String loginUserId = ApplicationConstants.getUserInfo().getUserId();
        List<SocketContent> messageList = MessageManager.loadMessage(this, loginUserId, getString(R.string.msg_system_id));

        for (SocketContent message : messageList) {
            ChatMsgEntity entity = new ChatMsgEntity();
            entity.setDate(message.getCreated_time());
            entity.setMsgType(true);
            entity.setMessageType(MessageType.getType(message.getM_type()));
            // CRLF becomes <br/> because the adapter renders text through Html.fromHtml, which
            // treats bare line breaks as whitespace.
            entity.setText(message.getContent().replaceAll("\r\n", "<br/>"));
            entity.setSendStatus(message.getSendStatus());
            // head carries the message's extra field; the adapter later passes it on as the book
            // or order id.
            entity.setHead(message.getExtra());
            entity.setMessageId(message.getId());
            mDataArrays.add(entity);

            if (!message.getIs_read()) {
                MessageManager.markRead(this, message.getId());
            }
        }

        Collections.sort(mDataArrays, new SystemMessageComparator());
        AppShortCutUtil.countUnread(this, SplashScreen.class, true, "0", true);
    }

    /**
     * Must run after systemAdapter is created, since it notifies the adapter; selecting count - 1
     * scrolls to the last sorted row.
     */
    public void initData() {
        loadMessage();
        systemAdapter.notifyDataSetChanged();
        systemListView.setSelection(systemListView.getCount() - 1);
    }

    /**
     * Set as the tag of both the row and its content view, so the click handler can recover the
     * row's id and type.
     */
    static class ViewHolder {
        private TextView createTime;
        private TextView content;
        private String id;
        private MessageType type;
    }

    class SystemAdapter extends BaseAdapter {
        private List<ChatMsgEntity> sysMsgList = new ArrayList<ChatMsgEntity>();
        private Context context;

        public SystemAdapter(Context context, List<ChatMsgEntity> sysMsgList) {
            this.context = context;
            this.sysMsgList = sysMsgList;
        }

        @Override
        public int getCount() {
            return sysMsgList.size();
        }

        @Override
        public Object getItem(int position) {
            return sysMsgList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and a fresh holder instead of reusing convertView.
            final ChatMsgEntity message = sysMsgList.get(position);
            final ViewHolder viewHolder = new ViewHolder();
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.system_item_msg_text_left, null);
            viewHolder.createTime = (TextView) view.findViewById(R.id.system_sendtime);
            viewHolder.content = (TextView) view.findViewById(R.id.system_content);
            view.setTag(viewHolder);
            viewHolder.id = message.getHead();
            viewHolder.type = message.getMessageType();
            viewHolder.createTime.setText(message.getDate());
            viewHolder.content.setText(Html.fromHtml(message.getText()));
            viewHolder.content.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The holder is read from the clicked view's tag, which is set below after the
                    // listener is attached. Messages of any other type do nothing on tap.
                    ViewHolder viewHolder = (ViewHolder) v.getTag();

                    if (MessageType.SYSTEM_BOOK.equals(viewHolder.type)) {
                        Intent intent = new Intent(SystemMessageScreen.this, BookDetailScreen.class);
                        // The book id comes from the message's extra field; "return" names this
                        // screen as the caller.
                        intent.putExtra("bookId", viewHolder.id);
                        // 从哪个页面进入图书详情
                        intent.putExtra("return", "com.melraro.base.activity.SystemMessageScreen");
                        startActivity(intent);
                    } else if (MessageType.SYSTEM_ORDER.equals(viewHolder.type)) {
                        // 跳转到book订单详情
                        Intent intent = new Intent(SystemMessageScreen.this, OrderDetailScreen.class);
                        intent.putExtra("orderId", viewHolder.id);
                        intent.putExtra("return", "com.melraro.base.activity.SystemMessageScreen");
                        startActivity(intent);
                    }

                }
            });
            viewHolder.content.setTag(viewHolder);

            return view;
        }
    }

}
