/*
 * Lists system news fetched page by page from the server, and records the newest item as one
 * system-news entry in the local message database. Both pull-to-refresh and load-more call
 * loadData with the current page. doSuccess sets the next page from the server's reply, clears the
 * list when page 1 comes back, appends and sorts the items, and passes the last sorted item to
 * updateLatestNew. The adapter shares newsList by reference. On tap it opens the item in WebScreen
 * while downloading its picture on a background thread.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.MessageType;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.database.MessageManager;
import com.melraro.base.model.News;
import com.melraro.base.model.socket.SocketContent;
import com.melraro.base.utils.CallbackImplements;
import com.melraro.base.utils.HttpDownLoader;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.NewsComparator;
import com.melraro.base.utils.SyncImageLoader;
import com.melraro.base.widgets.CustomerListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统新闻
 * 
 */
public class SystemNewsScreen extends BaseNavigateActivity {

    private CustomerListView newsListView;
    private SystemNewsAdapter newsAdapter;
    private List<News> newsList = new ArrayList<News>();
    /**
     * Next page to request; it starts at 1 and is set to the server-reported page plus one after
     * each response.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.systemnews);

        newsListView = (CustomerListView) findViewById(R.id.listview);
        newsListView.setOnRefreshListener(new CustomerListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh does not reset page, so it fetches the next page just as load-more does.
                nextPageData();
            }
        });

        newsListView.setOnLoadListener(new CustomerListView.OnLoadListener() {

            @Override
            public void onLoad() {
                nextPageData();
            }
        });

        newsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(getApplicationContext(), "" + position, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        newsAdapter = new SystemNewsAdapter(this, newsList);
        newsListView.setAdapter(newsAdapter);

        initData();
    }

    private void initData() {
        loadData();
    }

    private void loadData() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            TimeConsumingTask t = new TimeConsumingTask(this, true);
            Log.e("page=", page + "");
            // Each request asks the server for two items per page.
            t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_NEWS_LIST + "?size=2&page=" + page, null, "正在加载...", "GET");
        }
    }

    private void nextPageData() {
        loadData();
    }

    /**
     * Handles the news response: stored news entries for the user are marked read, then the page
     * is parsed and merged into newsList.
     */
    @Override
    protected void doSuccess(Object obj) {
        ApplicationConstants.getInstant(this);
        String uid = ApplicationConstants.getUserInfo().getUserId();
        MessageManager.markNewsRead(this, uid);

        JSONObject data = (JSONObject) obj;
        try {
            // The list header is restored before any parsing, so it is reset even when a field is
            // missing and a JSONException is thrown.
            newsListView.onRefreshComplete();
            int page = data.getInt("page");
            // Example: a reply with page 2 sets the next request to page 3.
            this.page = page + 1;
            // A first page replaces the list, so reloading page 1 does not duplicate rows already
            // shown.
            if (1 == page) {
                newsList.clear();
            }
            int size = data.getInt("size");
            int total = data.getInt("total");
            JSONArray newsJsonArray = data.getJSONArray("list");
            int len = newsJsonArray.length();

            for (int i = 0; i < len; i++) {
                // Every field is read with getString, so an item missing any of these keys throws
                // and ends parsing for the rest of the page.
                String title = newsJsonArray.getJSONObject(i).getString("title");
                String content = newsJsonArray.getJSONObject(i).getString("content");
                String createTime = newsJsonArray.getJSONObject(i).getString("created_time");
                String id = newsJsonArray.getJSONObject(i).getString("id");
                String pictureUrl = newsJsonArray.getJSONObject(i).getString("picurl");
                String url = newsJsonArray.getJSONObject(i).getString("url");

                News news = new News();
                news.setTitle(title);
                news.setContent(content);
                news.setCreateTime(createTime);
                news.setId(id);
                news.setPicture(pictureUrl);
                news.setUrl(url);
                newsList.add(news);
            }

            // An empty page leaves both the displayed list and the stored news entry untouched.
            if (len > 0) {
                Collections.sort(newsList, new NewsComparator());

                newsAdapter.notifyDataSetChanged();
                // Scrolls to the last row, which is the same item then passed to updateLatestNew.
                newsListView.setSelection(newsListView.getCount() - 1);
                // 将最近一条消息置为最后
                updateLatestNew(newsList.get(newsList.size() - 1), uid);
            }

            // Example: with total 5 and size 2, the toast shows at page 3 (5 <= 6) but not at page
            // 2 (5 <= 4 is false).
            if (total <= page * size) {
                showToast("已经读取全部数据");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one system-news row in the message database for lastNew. If no record with its id and
     * the news type exists for uid, the old custom record is deleted and a new one is saved,
     * already marked read, with the title as its content. A news id already stored leaves the
     * database unchanged.
     */
    private void updateLatestNew(News lastNew, String uid) {
        // 查询本地数据库是否存在,如果存在则不作任何处理
        // 创建一条新的SocketContent
        String messageId = lastNew.getId();// 根据id判断是否消息已存在
        if (!MessageManager.isExistRecordByMessageId(this, uid, messageId, MessageType.SYSTEM_NEWS.getValue())) {
            // 不存在则创建一条新纪录置为底部
            SocketContent socketContent = new SocketContent();

            socketContent.setContent(lastNew.getTitle());
            socketContent.setCreated_time(lastNew.getCreateTime());

            socketContent.setFrom_uid(getString(R.string.msg_system_news_id));
            socketContent.setFrom_user_realname(getString(R.string.msg_system_news));
            socketContent.setUser_id(uid);
            socketContent.setTo_uid(getString(R.string.msg_system_news_id));
            socketContent.setMessage_id(messageId);
            socketContent.setM_type(MessageType.SYSTEM_NEWS.getValue());
            socketContent.setType(MessageType.SYSTEM_NEWS.getValue());
            socketContent.setExtra(MessageType.SYSTEM_NEWS.getValue());
            socketContent.setIs_read(true);

            MessageManager.deleteCustomRecord(this, uid, MessageType.SYSTEM_NEWS.getValue(), "-1");
            Long.toString(MessageManager.saveMessage(this, socketContent));

        }
    }

    /**
     * Set as the tag of both the row and its clickable layout; the click handler reads title and
     * content back from its views.
     */
    static class ViewHolder {
        private RelativeLayout layout;
        private ImageView img;
        private TextView title;
        private TextView createTime;
        private TextView content;
        private String pic;
        private String id;
        private String url;
    }

    class SystemNewsAdapter extends BaseAdapter {
        private List<News> newsList = new ArrayList<News>();
        /**
         * One loader instance serves every row of this adapter.
         */
        private SyncImageLoader syncImageLoader = new SyncImageLoader();
        private Context context;

        public SystemNewsAdapter(Context context, List<News> newsList) {
            this.context = context;
            this.newsList = newsList;
        }

        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public Object getItem(int position) {
            return newsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final News news = newsList.get(position);
            final ViewHolder viewHolder = new ViewHolder();
            // Each call inflates a fresh row rather than reusing convertView.
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.system_news_item, null);
            viewHolder.layout = (RelativeLayout) view.findViewById(R.id.system_news_layout);
            viewHolder.createTime = (TextView) view.findViewById(R.id.system_sendtime);
            viewHolder.title = (TextView) view.findViewById(R.id.system_news_title);
            viewHolder.content = (TextView) view.findViewById(R.id.system_news_content);
            viewHolder.img = (ImageView) view.findViewById(R.id.system_news_img);
            view.setTag(viewHolder);
            viewHolder.id = news.getId();
            viewHolder.url = news.getUrl();
            viewHolder.title.setText(news.getTitle());
            viewHolder.createTime.setText(news.getCreateTime());
            viewHolder.content.setText(news.getContent());
            viewHolder.pic = news.getPicture();

            viewHolder.layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The holder comes from the layout's tag, which is set after this listener is
                    // attached.
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    Intent intent = new Intent(SystemNewsScreen.this, WebScreen.class);
                    intent.putExtra("id", viewHolder.id);
                    intent.putExtra("type", "news");
                    intent.putExtra("title", viewHolder.title.getText().toString());
                    intent.putExtra("url", viewHolder.url);
                    intent.putExtra("content", viewHolder.content.getText().toString());
                    startActivity(intent);
                    final String pic = viewHolder.pic;
                    final String id = viewHolder.id;
                    // The picture download runs off the UI thread; the file is named after the
                    // news id, so each item maps to one file.
                    new Thread(new Runnable() {

                        public void run() {
                            HttpDownLoader httpDownLoader = new HttpDownLoader();
                            httpDownLoader.downfile(pic, "seldelor", id + ".png");
                        }
                    }).start();
                }
            });

            viewHolder.layout.setTag(viewHolder);

            // When loadDrawable returns a drawable it is shown at once; otherwise the image is
            // left to the callback bound to this row's ImageView.
            CallbackImplements callbackImplements = new CallbackImplements(viewHolder.img);
            Drawable cacheImage = syncImageLoader.loadDrawable(news.getPicture(), callbackImplements);
            if (cacheImage != null) {
                viewHolder.img.setImageDrawable(cacheImage);
            }

            return view;
        }
    }

}
