/*
 * Shows a paged list of invitations fetched by GET with a page number; each row shows a real name,
 * a validity range and an amount. onResume and pull-to-refresh reset to page 1, while load-more
 * requests whatever page the page field holds. doSuccess parses the JSON reply. It replaces the
 * rows when the server reports page 1 and appends them otherwise, then advances the page field and
 * toggles the footer and the empty-state layout. The adapter shares the activity's list object, so
 * changing invitationList and calling notifyDataSetChanged updates the rows.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.Invitation;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.widgets.CustomerListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitationListScreen extends BaseNavigateActivity {
	private InvitationAdatper invitationAdatper;
	private List<Invitation> invitationList;
	private CustomerListView customerListView;
	/**
	 * Holds the next page to request. It starts at 1 and is advanced from the server's reply, not
	 * when a request is sent.
	 */
	private int page = 1;
	private RelativeLayout nodataLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitation_list);
		nodataLayout = (RelativeLayout) findViewById(R.id.nodata_layout);
		customerListView = (CustomerListView) findViewById(R.id.invitation_listview);
		customerListView
				.setOnRefreshListener(new CustomerListView.OnRefreshListener() {
					public void onRefresh() {
						page = 1;
						loadData();
						// The refresh indicator is closed here in the listener, independently of
						// when doSuccess runs.
						customerListView.onRefreshComplete();
					}
				});
		customerListView.setOnLoadListener(new CustomerListView.OnLoadListener() {
			public void onLoad() {
				nextPageData();
			}
		});
		invitationList = new ArrayList<Invitation>();
		invitationAdatper = new InvitationAdatper(this,
				invitationList);
		customerListView.setAdapter(invitationAdatper);
	}

	@Override
	protected void onResume() {
		// Reloading on every resume restarts from page 1, so the list is rebuilt after returning
		// from other screens.
		page = 1;
		loadData();
		super.onResume();
	}

	private void loadData() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this, false);
			// The page number travels in the query string, for example "?page=2", with null
			// parameters and an empty message.
			t.execute(ServiceConstants.BASEURL
					+ ServiceConstants.GET_INVITATION_LIST + "?page=" + page,
					null, "", "GET");
		}
	}

	private void nextPageData() {
		// Load-more reuses loadData and relies on doSuccess having already moved page forward.
		loadData();
	}

	@Override
	protected void doSuccess(Object obj) {
		try {
			JSONObject data = (JSONObject) obj;
			// This local page shadows the field and holds the page the server reports. The field
			// becomes that value plus one, so a reply for page 2 sets the field to 3.
			int page = data.getInt("page");
			this.page = page + 1;
			data.getInt("size");
			int total = data.getInt("total");
			JSONArray invitations = data.getJSONArray("list");
			// Only a reply for page 1 clears the old rows, so a refresh replaces the list while
			// later pages append to it.
			if (page == 1) {
				invitationList.clear();
			}
			for (int i = 0; i < invitations.length(); i++) {
				JSONObject invitationJson = invitations.getJSONObject(i);
				Invitation invitation = new Invitation();

				// Absent or null fields are left unset on the Invitation.
				if (!invitationJson.isNull("realname")) {
					invitation.setRealName(invitationJson.getString("realname"));
				}
				if (!invitationJson.isNull("start_time")) {
					invitation.setStartTime(invitationJson
							.getString("start_time"));
				}
				if (!invitationJson.isNull("end_time")) {
					invitation
							.setEndTime(invitationJson.getString("end_time"));
				}
				if (!invitationJson.isNull("money")) {
					invitation.setMoney(invitationJson.getString("money"));
				}
				invitationList.add(invitation);
			}
			// The footer stays visible while the server's total exceeds the rows held. For
			// example, a total of 25 with 20 loaded shows it, and 25 of 25 hides it.
			if (total > invitationList.size()) {
				customerListView.setFooterVisibility(View.VISIBLE);
			} else {
				customerListView.setFooterVisibility(View.GONE);
			}
			if (invitationList.size() == 0) {
				nodataLayout.setVisibility(View.VISIBLE);
			} else {
				nodataLayout.setVisibility(View.GONE);
			}
			invitationAdatper.notifyDataSetChanged();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches a row's three TextViews in the view's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public TextView realName;
		public TextView effictive;
		public TextView money;
	}

	class InvitationAdatper extends BaseAdapter {

		private Context context;
		/**
		 * This empty initial list is replaced by the constructor argument, which is the activity's
		 * own list.
		 */
		private List<Invitation> invitationList = new ArrayList<Invitation>();

		public InvitationAdatper(Context context,
				List<Invitation> invitationList) {
			super();
			this.context = context;
			this.invitationList = invitationList;
		}

		@Override
		public int getCount() {
			return invitationList.size();
		}

		@Override
		public Object getItem(int position) {
			return invitationList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup arg2) {
			Invitation invitation = (Invitation) getItem(position);
			ViewHolder viewHolder;
			if (contentView == null) {
				viewHolder = new ViewHolder();
				// A row is inflated only when the ListView offers no view to reuse.
				contentView = LayoutInflater
						.from(InvitationListScreen.this.getApplicationContext())
						.inflate(R.layout.invitation_list_item, null);
				viewHolder.realName = (TextView) contentView
						.findViewById(R.id.invitation_realname);
				viewHolder.effictive = (TextView) contentView
						.findViewById(R.id.invitation_effictive);
				viewHolder.money = (TextView) contentView
						.findViewById(R.id.invitation_money);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}
			viewHolder.realName.setText(invitation.getRealName());
			// Converts both timestamps from "yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd" and joins them
			// with "至" to form the validity range.
			viewHolder.effictive.setText(DatetimeUtil.parseDateStr(
					invitation.getStartTime(), "yyyy-MM-dd HH:mm:ss",
					"yyyy-MM-dd")
					+ "至"
					+ DatetimeUtil.parseDateStr(invitation.getEndTime(),
							"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"));
			viewHolder.money.setText(invitation.getMoney());

			return contentView;
		}

	}
}
