/*
 * Loads and shows a paged list of cases for the user id passed in the launching intent, fetching
 * each page over the network and displaying it through an inner adapter. onCreate wires
 * pull-to-refresh, which resets to page 1, load-more, which advances the page, and row clicks,
 * which forward the case id and title to the case detail screen. doSuccess turns the response,
 * either a JSON array or a JSON object of case objects, into Case entries in caseList, sorts them
 * and toggles the empty-state layout. The adapter holds the same list instance as the activity, so
 * changes made in doSuccess appear once notifyDataSetChanged is called.
 */
package com.melraro.base.activity;

import android.content.Context;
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
import com.melraro.base.ui.activity.CaseDetailActivity;
import com.melraro.base.utils.CaseListComparator;
import com.melraro.base.utils.IntentUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.widgets.CustomerListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseViewListScreen extends BaseNavigateActivity {
    private RelativeLayout nodataLayout = null;
    private CustomerListView customerListView = null;
    private CaseAdatper caseAdatper = null;
    /**
     * Shared with the adapter by reference; it is cleared only when a page-1 response arrives and
     * is appended to for later pages.
     */
    private List<Case> caseList = new ArrayList<Case>();
    /**
     * One-based page number sent in the query string; refresh sets it back to 1 and load-more
     * increments it before requesting.
     */
    private int page = 1;
    /**
     * Taken from the "userId" intent extra and appended as is to the request URL.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.caselist);
        userId=getIntent().getStringExtra("userId");
        nodataLayout = (RelativeLayout) this.findViewById(R.id.caselist_nodata);
        customerListView = (CustomerListView) this
                .findViewById(R.id.consultation_listview);
        customerListView.setOnRefreshListener(new CustomerListView.OnRefreshListener() {
            public void onRefresh() {
                // Resetting the page before the request makes doSuccess clear the list instead of
                // appending, so a refresh replaces the contents.
                page = 1;
                loadData();
                // The refresh header is dismissed as soon as the request is started, not when its
                // response arrives.
                customerListView.onRefreshComplete();
            }
        });
        customerListView.setOnLoadListener(new CustomerListView.OnLoadListener() {
            public void onLoad() {
                nextPageData();
            }
        });
        customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the ViewHolder set in getView, whose id is rebound for every row, so
                // a recycled row still reports the case it currently shows.
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                String case_id = viewHolder.id;
                String title = viewHolder.titleTextView.getText().toString();
                Bundle bundle = new Bundle();
                bundle.putString("case_id", case_id);
                bundle.putString("casename", title);
                IntentUtil.activityForward(CaseViewListScreen.this,
                        CaseDetailActivity.class, bundle, false);
            }
        });
        // Passing caseList itself, not a copy, is what lets doSuccess update the adapter's data in
        // place.
        caseAdatper = new CaseAdatper(this, caseList);
        customerListView.setAdapter(caseAdatper);
        loadData();
    }

    private void loadData() {
        // When offline no request is made and the list is left as it is.
        if (NetworkUtil.isNetworkAvailable(this)) {
            TimeConsumingTask task = new TimeConsumingTask(this, true);
            // The URL carries the page and user id as query parameters, for example page 2 and
            // user "u" give "...?page=2&user_id=u"; the third argument is the "Loading..." message
            // and the fourth the HTTP method.
            task.execute(
                    ServiceConstants.BASEURL
                            + ServiceConstants.POST_CASE_VIEW_LIST+"?page="+page+"&user_id="+userId, "", "正在加载...", "GET");
        }

    }

    private void nextPageData() {
        // Incrementing first means the request asks for the page after the one already shown, for
        // example page 1 becomes a request for page 2.
        page++;
        loadData();
    }

    protected void doSuccess(Object obj) {
        if (obj != null) {
            try {
                // Only a first-page response discards old entries; any later page is merged into
                // what is already listed.
                if (page == 1) {
                    caseList.clear();
                }
                // A JSON array is read by index, while a JSON object is read by iterating its keys
                // and treating each value as one case; any other type adds nothing.
                if (obj instanceof JSONArray) {
                    JSONArray cases = (JSONArray) obj;
                    int len = cases.length();
                    JSONObject o = new JSONObject();
                    for (int i = 0; i < len; i++) {
                        Case caze = new Case();
                        o = (JSONObject) cases.get(i);
                        caze.setId(o.getString("case_id"));
                        caze.setTitle(o.getString("title"));
                        caze.setCreateTime(o.getString("created_time"));
                        caseList.add(caze);
                    }

                } else if (obj instanceof JSONObject) {
                    JSONObject cases = (JSONObject) obj;
                    // The keys themselves are discarded; only the nested objects' case_id, title
                    // and created_time fields are used.
                    Iterator<?> it = cases.keys();
                    JSONObject o = new JSONObject();
                    while (it.hasNext()) {
                        Case caze = new Case();
                        String key = it.next().toString();
                        o = cases.getJSONObject(key);
                        caze.setId(o.getString("case_id"));
                        caze.setTitle(o.getString("title"));
                        caze.setCreateTime(o.getString("created_time"));
                        caseList.add(caze);
                    }
                }
                // The whole list is re-sorted on every response, so appended pages end up in
                // comparator order rather than arrival order.
                Collections.sort(caseList, new CaseListComparator());
                // The empty-state layout is shown only when no cases remain after parsing.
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
    }

    protected void doSuccess_old(Object obj) {
        JSONArray cases = new JSONArray();
        try {
            if (page == 1) {
                caseList.clear();
            }
            for (int i = 0; i < cases.length(); i++) {
                Case caze = new Case();
                caze.setId(cases.getJSONObject(i).getString("case_id"));
                caze.setTitle(cases.getJSONObject(i).getString("title"));
                caze.setCreateTime(cases.getJSONObject(i).getString("created_time"));
                caseList.add(caze);
            }
            Collections.sort(caseList, new CaseListComparator());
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
     * Adapts the activity's case list to rows showing each case's title and creation time.
     */
    class CaseAdatper extends BaseAdapter {
        private Context context;
        /**
         * The initial empty list is replaced by the constructor argument.
         */
        private List<Case> caseList = new ArrayList<Case>();

        public CaseAdatper(Context context, List<Case> caseList) {
            this.context = context;
            this.caseList = caseList;
        }

        public int getCount() {
            return caseList.size();
        }

        public Object getItem(int position) {
            return caseList.get(position);
        }

        /**
         * The row position doubles as the item id.
         */
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Case caze = (Case) getItem(position);
            ViewHolder vh = null;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in its tag is reused.
            if (convertView == null) {
                vh = new ViewHolder();
                // Inflated with the application context and no parent; the title and time views
                // are then looked up once and kept in the holder.
                convertView = LayoutInflater.from(
                        CaseViewListScreen.this.getApplicationContext())
                        .inflate(R.layout.case_list_item, null);
                vh.titleTextView = (TextView) convertView
                        .findViewById(R.id.case_title);
                vh.createTimeTextView = (TextView) convertView
                        .findViewById(R.id.case_time);
                convertView.setTag(vh);

            } else {
                // 取得holder
                vh = (ViewHolder) convertView.getTag();
            }
            // Storing the case id in the holder is what the item click listener reads back to open
            // the detail screen.
            vh.id = caze.getId();
            vh.titleTextView.setText(caze.getTitle());
            vh.createTimeTextView.setText(caze.getCreateTime());

            return convertView;
        }

    }

    /**
     * Caches a row's case id and text views so getView and the click listener avoid repeated
     * lookups.
     */
    static class ViewHolder {
        private String id;
        private TextView titleTextView;
        private TextView createTimeTextView;
    }

}
