/*
 * Lists cases fetched page by page and returns the tapped case's id and title to the caller. Each
 * request asks for the current page number; pull-to-refresh resets it to 1, and the load listener
 * increments it. doSuccess parses the response and clears the shared list when the response page
 * is 1. It then appends the rows, toggles the load-more footer and the empty view, and notifies
 * the adapter, which reads the same list instance.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.Case;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.widgets.CustomerListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseListScreen extends BaseNavigateActivity {

    private RelativeLayout nodataLayout = null;
    private CustomerListView customerListView = null;
    private CaseAdatper caseAdatper = null;
    /**
     * Shared by reference with CaseAdatper, so changes made here appear after
     * notifyDataSetChanged.
     */
    private List<Case> caseList = new ArrayList<Case>();
    /**
     * Next page to request; starts at 1.
     */
    private int page = 1;
    /**
     * Intent extra "type": "order" returns an intent naming OrderDetailScreen, and anything else
     * returns one naming BookDetailScreen.
     */
    private String type;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caselist);
        nodataLayout = (RelativeLayout) findViewById(R.id.caselist_nodata);
        customerListView = (CustomerListView) findViewById(R.id.consultation_listview);
        customerListView.setOnRefreshListener(new CustomerListView.OnRefreshListener() {
            public void onRefresh() {
                page = 1;
                loadData();
                customerListView.onRefreshComplete();
            }
        });
        customerListView.setOnLoadListener(new CustomerListView.OnLoadListener() {
            public void onLoad() {
                nextPageData();
            }
        });
        customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View view, int arg2,
                                    long arg3) {
                // The row's tag is the ViewHolder set in getView, whose id is refreshed on each
                // bind, so a recycled row still yields its current case.
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                Intent intent = new Intent(CaseListScreen.this, BookDetailScreen.class);
                if ("order".equals(type))
                    intent = new Intent(CaseListScreen.this, OrderDetailScreen.class);
                intent.putExtra("caseId", viewHolder.id);
                intent.putExtra("title", viewHolder.titleTextView.getText().toString());
                // The intent is returned with RESULT_OK rather than started; the caller reads
                // caseId and title from it.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        caseAdatper = new CaseAdatper(this, caseList);
        customerListView.setAdapter(caseAdatper);
        initData();
    }

    private void initData() {
        type = getIntent().getStringExtra("type");
        loadData();
    }

    private void loadData() {
        // Without a network no request is sent, and the list stays as it is.
        if (NetworkUtil.isNetworkAvailable(this)) {
            TimeConsumingTask task = new TimeConsumingTask(this, true);
            task.execute(ServiceConstants.BASEURL
                            + ServiceConstants.GET_CASE_LIST + "?page=" + page, null,
                    "正在加载..", "GET");
        }
    }

    private void nextPageData() {
        // The counter moves before the request, so the load asks for the following page.
        page++;
        loadData();
    }

    protected void doSuccess(Object obj) {
        JSONObject data = (JSONObject) obj;
        try {
            // This is the page number from the response, not the field, and it decides whether the
            // old rows are dropped.
            int page = data.getInt("page");
            // The value is unused, but a missing size key throws and skips the whole update.
            data.getInt("size");
            int total = data.getInt("total");
            JSONArray cases = data.getJSONArray("list");
            if (page == 1) {
                caseList.clear();
            }
            for (int i = 0; i < cases.length(); i++) {
                Case caseItem = new Case();
                caseItem.setId(cases.getJSONObject(i).getString("case_id"));
                caseItem.setTitle(cases.getJSONObject(i).getString("title"));
                caseItem.setCreateTime(cases.getJSONObject(i).getString("created_time"));
                caseList.add(caseItem);
            }
            // Example: a total of 25 with 10 rows loaded keeps the footer visible; once 25 rows
            // are loaded it is hidden.
            if (total > caseList.size()) {
                customerListView.setFooterVisibility(View.VISIBLE);
            } else {
                customerListView.setFooterVisibility(View.GONE);
            }
            // The empty view shows only when no rows remain after the update.
            if (caseList.size() > 0) {
                nodataLayout.setVisibility(View.GONE);
            } else {
                nodataLayout.setVisibility(View.VISIBLE);
            }

            caseAdatper.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the row views cached on each row's tag, plus the case id bound to that row.
     */
    static class ViewHolder {
        private TextView titleTextView;
        private TextView createTimeTextView;
        private String id;
    }

    class CaseAdatper extends BaseAdapter {
        private Context context;
        private List<Case> caseList = new ArrayList<Case>();

        public CaseAdatper(Context context, List<Case> caseList) {
            this.context = context;
            this.caseList = caseList;
        }

        @Override
        public int getCount() {
            return caseList.size();
        }

        @Override
        public Object getItem(int position) {
            return caseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            Case caseItem = (Case) getItem(position);
            ViewHolder holder = null;
            // Views are inflated and cached only for a new row; recycled rows reuse the holder
            // from their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.case_list_item, null);
                holder.titleTextView = (TextView) convertView
                        .findViewById(R.id.case_title);
                holder.createTimeTextView = (TextView) convertView
                        .findViewById(R.id.case_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Set on every bind, not just on creation, so a recycled holder does not keep the id
            // of the case it showed before.
            holder.id = caseItem.getId();
            holder.titleTextView.setText(caseItem.getTitle());
            holder.createTimeTextView.setText(caseItem.getCreateTime());
            return convertView;
        }
    }

}
