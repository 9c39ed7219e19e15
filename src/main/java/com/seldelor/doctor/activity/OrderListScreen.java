/*
 * Shows consultation orders in a paged, pull-to-refresh list and opens OrderDetailScreen when a
 * row is tapped. The page field drives loading: refresh and onResume reset it to 1, the load
 * listener increments it, and each load sends a GET with ?page=. doSuccess parses the reply into
 * Order objects. It clears the list when the reply reports page 1, appends otherwise, and shows
 * the footer while the reported total exceeds the rows held. The adapter works on the same list
 * object the activity fills, and getView copies row data into each ViewHolder so the click handler
 * can read it from the row's tag.
 */
package com.seldelor.doctor.activity;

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

import com.seldelor.doctor.R;
import com.melraro.base.activity.OrderDetailScreen;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.Order;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.widgets.CustomerListView;
import com.melraro.base.widgets.CustomerListView.OnLoadListener;
import com.melraro.base.widgets.CustomerListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListScreen extends BaseNavigateActivity {
	private String TAG = "OrderListScreen";
	CustomerListView customerListView = null;
	OrderAdatper orderAdatper = null;
	private List<Order> orderList = new ArrayList<Order>();
	/**
	 * Page to request next. It starts at 1 and is reset to 1 on refresh and on resume.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultationlist);
		customerListView = (CustomerListView) findViewById(R.id.order_listview);
		customerListView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				page = 1;
				loadData();
				customerListView.onRefreshComplete();
			}
		});

		// 加载监听
		customerListView.setOnLoadListener(new OnLoadListener() {
			@Override
			public void onLoad() {
				nextPageData();
			}
		});

		customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// Every value forwarded here was stored in the row's ViewHolder by getView.
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				Intent intent = new Intent(OrderListScreen.this, OrderDetailScreen.class);
				intent.putExtra("num", viewHolder.num);
				intent.putExtra("name", viewHolder.name.getText().toString());
				intent.putExtra("amount", viewHolder.amount);
				intent.putExtra("orderId", viewHolder.orderId);
				intent.putExtra("status", viewHolder.orderStatus);
				intent.putExtra("period",viewHolder.period);
				startActivity(intent);
			}
		});
		// The adapter keeps this same list object, so changes that doSuccess makes to orderList
		// show after notifyDataSetChanged. Assigning a new list later would break that link.
		orderList = new ArrayList<Order>();
		orderAdatper = new OrderAdatper(OrderListScreen.this, orderList);
		customerListView.setAdapter(orderAdatper);
		initData();
	}

	@Override
	protected void onResume() {
		// Reloads the first page each time the screen comes back to the front, for example after
		// returning from the detail screen.
		page = 1;
		loadData();
		Log.e(TAG, "OrderListScreen ONRESUME");
		super.onResume();
	}

	private void initData() {
		loadData();
	}

	private void loadData() {
		// With no network, no request is made and the list keeps its current rows.
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this, true);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_CONSULT_ORDER_LIST_D + "?page=" + page, null, "", "GET");
		}
	}

	/**
	 * 获取下一页数据
	 */
	private void nextPageData() {
		page++;
		loadData();
	}

	@Override
	protected void doSuccess(Object obj) {
		JSONObject data = (JSONObject) obj;
		try {
			// The page number in the reply, not the page field, decides what happens: page 1
			// replaces the list, and any other page appends to it.
			int page = data.getInt("page");
			data.getInt("size");
			int total = data.getInt("total");
			JSONArray orders = data.getJSONArray("list");
			if (page == 1) {
				orderList.clear();
			}
			for (int i = 0; i < orders.length(); i++) {
				Order order = new Order();
				order.setOrderId(orders.getJSONObject(i).getString("order_id"));
				order.setUserName(orders.getJSONObject(i).getJSONObject("userInfo").getString("realname"));
				order.setCreatedTime(orders.getJSONObject(i).getString("created_time"));
				order.setStatus(orders.getJSONObject(i).getString("order_status"));
				order.setAmount(orders.getJSONObject(i).getString("transfer_money"));
				String startTime = orders.getJSONObject(i).getString("start_time");
				String endTime = orders.getJSONObject(i).getString("end_time");
				String period = "";
				// A period is built only when neither time is the all-zero placeholder. It becomes
				// start-date 至 end-date with the times dropped; otherwise it stays an empty
				// string.
				if (!"0000-00-00 00:00:00".equals(startTime) && !"0000-00-00 00:00:00".equals(endTime)) {
					period = DatetimeUtil.parseDateStr(startTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd") + " 至 " + DatetimeUtil.parseDateStr(endTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
				}
				order.setPeriod(period);
				orderList.add(order);
			}
			// Example: with a total of 25 and 20 rows loaded, the footer stays visible for another
			// load; once 25 rows are held, it is hidden.
			if (total > orderList.size()) {
				customerListView.setFooterVisibility(View.VISIBLE);
			} else {
				customerListView.setFooterVisibility(View.GONE);
			}
			orderAdatper.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Adapter over the activity's orderList; item ids are just positions.
	 */
	class OrderAdatper extends BaseAdapter {
		private List<Order> orderlList = new ArrayList<Order>();
		private Context context;

		public OrderAdatper(Context context, List<Order> orderlList) {
			super();
			this.context = context;
			this.orderlList = orderlList;
		}

		@Override
		public int getCount() {
			return orderlList.size();
		}

		@Override
		public Object getItem(int position) {
			return orderlList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Order order = (Order) getItem(position);
			ViewHolder viewHolder = null;
			// Each row is inflated once and then reused. The ViewHolder stored as its tag keeps
			// the three TextViews.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(OrderListScreen.this.getApplicationContext()).inflate(R.layout.consultation_item, null);
				viewHolder.name = (TextView) convertView.findViewById(R.id.consultation_name);
				viewHolder.createTime = (TextView) convertView.findViewById(R.id.consultation_time);
				viewHolder.status = (TextView) convertView.findViewById(R.id.consultation_status);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.orderId = order.getOrderId();
			viewHolder.name.setText(order.getUserName());
			viewHolder.createTime.setText(order.getCreatedTime());

			String status = order.getStatus();

			// Status codes 0 to 5 become colored labels rendered through Html.fromHtml. Any other
			// value is shown as its raw text.
			if ("0".equals(status)) {
				status = "<font color='#F38300'>待支付</font>";
			} else if ("1".equals(status)) {
				status = "<font color='#8FC31F'>已接受</font>";
			}else if ("2".equals(status)) {
				status = "<font color='#F37800'>待处理</font>";
			} else if ("3".equals(status)) {
				status = "<font color='#37444A'>已拒绝</font>";
			} else if ("4".equals(status)) {
				status = "<font color='#37444A'>患者已取消</font>";
			} else if ("5".equals(status)) {
				status = "<font color='#F37800'>已完成</font>"; 
			}

			viewHolder.status.setText(Html.fromHtml(status));

			viewHolder.num = order.getNum();
			viewHolder.amount = order.getAmount();
			viewHolder.period = order.getPeriod();
			// The raw status code, not the label, is what gets passed to the detail screen.
			viewHolder.orderStatus=order.getStatus();
			return convertView;
		}
	}

	/**
	 * Per-row views, plus the order fields that onItemClick forwards to OrderDetailScreen.
	 */
	static class ViewHolder {
		public TextView name;
		public TextView createTime;
		public TextView status;
		public String amount;
		public String num;
		public String orderId;
		public String orderStatus;
		public String period;

	}

}
