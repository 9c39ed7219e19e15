/*
 * Shows a paged list of account records fetched from the payments record endpoint. onResume and
 * pull-to-refresh reset the page to 1 and request it. Load-more requests whatever page is
 * currently stored. doSuccess reads the page number from the response and sets the next one to
 * request. It replaces the list on page 1 and appends otherwise, then shows the load-more footer
 * while the server total exceeds the rows loaded. The adapter holds the same list object, so
 * changes appear once it is notified.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.AccountDetail;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.JSONUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.widgets.CustomerListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountDetailScreen extends BaseNavigateActivity {

	CustomerListView customerListView = null;
	private List<AccountDetail> accountDetailList;
	private AccountDetailAdatper accountDetailAdatper = null;
	/**
	 * Next page to request. It starts at 1, is reset to 1 by onResume and refresh, and is
	 * otherwise set only from the server's reply.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_detail);
		customerListView = (CustomerListView) findViewById(R.id.account_detail_listview);

		customerListView.setOnRefreshListener(new CustomerListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				page = 1;
				reloadData();
				customerListView.onRefreshComplete();
			}
		});

		customerListView.setOnLoadListener(new CustomerListView.OnLoadListener() {

			@Override
			public void onLoad() {
				nextPageData();
			}
		});
		// The list is created once and handed to the adapter by reference; doSuccess mutates this
		// same instance rather than replacing it.
		accountDetailList = new ArrayList<AccountDetail>();
		accountDetailAdatper = new AccountDetailAdatper(this, accountDetailList);
		customerListView.setAdapter(accountDetailAdatper);
	}

	@Override
	protected void onResume() {
		// Resetting before loading makes each return to the screen fetch the first page, which
		// doSuccess then uses to clear the old rows.
		page = 1;
		reloadData();
		super.onResume();
	}

	private void reloadData() {
		loadData();
	}

	private void loadData() {
		// Without a network nothing is requested, the list keeps its current rows and page is
		// unchanged.
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this, false);
			// With page 3 the URL ends in "?page=3"; the request has no params, an empty message
			// and uses GET.
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_PAYMENTS_ACCOUNT_RECORD + "?page=" + page, null, "", "GET");
		}
	}

	private void nextPageData() {
		loadData();
	}

	@Override
	protected void doSuccess(Object obj) {
		JSONObject data = (JSONObject) obj;
		try {
			// This local shadows the field, so this.page is needed below. A reply with page 2 sets
			// the next request to page 3 and keeps the existing rows.
			int page = data.getInt("page");
			this.page = page + 1;
			// The size value is discarded, but getInt still throws JSONException if the key is
			// missing. This happens before the list is touched.
			data.getInt("size");
			int total = data.getInt("total");
			JSONArray details = data.getJSONArray("list");
			if (page == 1) {
				accountDetailList.clear();
			}
			accountDetailList.addAll(JSONUtil.formatList(details.toString(), AccountDetail.class));
			// With total 25, 20 loaded rows keep the footer visible; at 25 rows it is hidden.
			if (total > accountDetailList.size()) {
				customerListView.setFooterVisibility(View.VISIBLE);
			} else {
				customerListView.setFooterVisibility(View.GONE);
			}
			accountDetailAdatper.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads rows straight from the shared list passed in, so getCount always reflects the
	 * activity's current data.
	 */
	class AccountDetailAdatper extends BaseAdapter {
		private Context context;
		/**
		 * The initial empty list is replaced by the constructor argument.
		 */
		private List<AccountDetail> accountDetailList = new ArrayList<AccountDetail>();

		public AccountDetailAdatper(Context c, List<AccountDetail> msgArray) {
			context = c;
			accountDetailList = msgArray;
		}

		public int getCount() {
			return accountDetailList.size();
		}

		public Object getItem(int position) {
			return accountDetailList.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across refreshes that reorder
			// or replace rows.
			return position;
		}

		public View getView(int position, View contentView, ViewGroup arg2) {
			AccountDetail accountDetail = (AccountDetail) getItem(position);
			String title = accountDetail.getTitle();
			String balance = accountDetail.getBalance();
			String createTime = accountDetail.getCreated_time();
			String money = accountDetail.getMoney();
			int type = accountDetail.getType();
			ViewHolder viewHolder;
			// A recycled row already carries its ViewHolder in its tag, so findViewById runs only
			// once per inflated row.
			if (contentView == null) {
				viewHolder = new ViewHolder();
				contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_detail_item, null);
				viewHolder.title = (TextView) contentView.findViewById(R.id.detail_title);
				viewHolder.createTime = (TextView) contentView.findViewById(R.id.create_time);
				viewHolder.accountAmount = (TextView) contentView.findViewById(R.id.account_amount);
				viewHolder.detailAmount = (TextView) contentView.findViewById(R.id.detail_amount);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}
			viewHolder.title.setText(title);
			viewHolder.createTime.setText(DatetimeUtil.parseDateString(createTime));
			viewHolder.accountAmount.setText(String.format(AccountDetailScreen.this.getText(R.string.msg_account_amount).toString(), balance));
			String detailAmount=null;
			// A type of 1 uses the add-amount text in orange; any other type value uses the
			// delete-amount text in green.
			if(type==1){
				detailAmount = String.format(AccountDetailScreen.this.getText(R.string.msg_detail_amount_add).toString(), money);
				viewHolder.detailAmount.setTextColor(AccountDetailScreen.this.getResources().getColor(R.color.customer_orange));
			}else{
				detailAmount = String.format(AccountDetailScreen.this.getText(R.string.msg_detail_amount_delete).toString(), money);
				viewHolder.detailAmount.setTextColor(AccountDetailScreen.this.getResources().getColor(R.color.customer_green));
			}
			viewHolder.detailAmount.setText(detailAmount);
			return contentView;
		}
	}

	/**
	 * Static and shared by the adapter; it holds the four text views of one account_detail_item
	 * row.
	 */
	static class ViewHolder {
		public TextView title;
		public TextView createTime;
		public TextView accountAmount;
		public TextView detailAmount;
	}
}
