/*
 * Shows one order's details and the actions allowed in its current status. Intent extras fill the
 * first view, and each onResume fetches the order from the server; doSuccess parses it and then
 * asks for the account balance, and the balance reply builds the bottom action panel for the
 * order's status code. The flag field tells doSuccess which request a reply belongs to, and
 * confirmFlag tells doConfirmAction which confirmed action to post. Linked cases are kept in
 * caseMap and caseList together, and each add or remove posts the whole remaining id set to the
 * link endpoint.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.Case;
import com.melraro.base.ui.activity.CaseDetailActivity;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.IntentUtil;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.PriceUtil;
import com.melraro.base.utils.ScreenUtil;
import com.melraro.base.utils.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图文订单（详情）
 */
public class OrderDetailScreen extends BaseNavigateActivity {
	private String TAG = "OrderDetailScreen";
	/**
	 * Request code for picking a case in CaseListScreen; onActivityResult matches on it.
	 */
	private static final int SELECT_CASE_REQUEST = 0;

	/**
	 * The panel currently added to bottomLayout, kept so initBottomView can remove it before
	 * adding the next one.
	 */
	private View bottomView;
	private TextView amountTextView;
	/**
	 * Set only by the status "0" panel, so doSuccess checks it for null before showing the
	 * balance.
	 */
	private TextView accountTextView = null;
	private ListView caseListView = null;

	private Button payButton;
	private Button deleteButton;
	private Button depositButton;
	private ImageView linkImageView;
	private TextView linkTextView;
	private TextView noticeTextView;
	private TextView sendNoticeTextView;

	private TextView nameLabelTextView;
	private TextView nameTextView;
	private TextView numTextView;
	private TextView periodTextView;

	private RelativeLayout bottomLayout;

	/**
	 * Order status code as a string, first from the intent and then from order_status in the
	 * server reply; it picks the bottom panel and whether rows can be deleted.
	 */
	private String status;
	private String orderId;
	private String period;
	/**
	 * Account balance from the balance request; it is compared with amount to choose between
	 * paying and depositing.
	 */
	private String balance;
	private String userId;
	private String amount;
	private String userName;
	private String returnClassName;
	/**
	 * Which confirmed action doConfirmAction should post: "cancel", "delete", "reject" or
	 * "confirm".
	 */
	private String confirmFlag = "";
	/**
	 * Names the request whose reply doSuccess expects next: "balance", "linkcase", "confirm" or
	 * "reject". Any other value, including "", makes the reply be parsed as order info.
	 */
	private String flag = "";
	private CaseAdatper caseAdatper = null;
	/**
	 * Case id to title for the linked cases. It blocks duplicates, and its keys are the ids sent
	 * to the link endpoint.
	 */
	private Map<String, String> caseMap = new HashMap<String, String>();
	/**
	 * The same list object the adapter reads, so changes here show once notifyDataSetChanged runs.
	 */
	private List<Case> caseList = new ArrayList<Case>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderdetail);

		bottomLayout = (RelativeLayout) findViewById(R.id.orderdetail_layout_bottom);

		nameLabelTextView = (TextView) findViewById(R.id.orderdetail_name_label);
		nameTextView = (TextView) findViewById(R.id.orderdetail_name);
		numTextView = (TextView) findViewById(R.id.orderdetail_num);
		periodTextView = (TextView) findViewById(R.id.orderdetail_period);
		linkImageView = (ImageView) findViewById(R.id.orderdetail_linkcase);
		linkTextView = (TextView) findViewById(R.id.orderdetail_linkcase_text);
		caseListView = (ListView) findViewById(R.id.orderdetail_caselist);

		caseAdatper = new CaseAdatper(this, caseList);
		caseListView.setAdapter(caseAdatper);

		// Only the intent values are shown here; server data arrives through the request started
		// in onResume.
		initData();
	}

	/**
	 * Swaps in the bottom panel for the current status. Statuses "0", "1", "2", "3", "4", "6" and
	 * "7" each add a panel, and any other value leaves the area empty. An empty status only shows
	 * the link-case icon.
	 */
	private void initBottomView() {
		LayoutInflater inflater = this.getLayoutInflater();
		if (StringUtil.isNotEmpty(status)) {
			// Without this removal, each balance reply after a resume would stack one more panel.
			if (bottomView != null) {
				bottomLayout.removeView(bottomView);
			}
			if ("0".equals(status)) {
				linkImageView.setVisibility(View.VISIBLE);
				linkTextView.setVisibility(View.GONE);
				bottomView = inflater.inflate(R.layout.order_bottom, null);
				amountTextView = (TextView) bottomView.findViewById(R.id.orderdetail_amount);
				accountTextView = (TextView) bottomView.findViewById(R.id.orderdetail_account_label);
				payButton = (Button) bottomView.findViewById(R.id.orderdetail_pay);
				depositButton = (Button) bottomView.findViewById(R.id.orderdetail_deposit);
				bottomLayout.addView(bottomView);
				amountTextView.setText("￥" + amount);

				// Example: an amount of "120.00" and a balance of "50.5" hide Pay and show
				// Deposit, because the balance cannot cover the order.
				if (Float.parseFloat(amount) > Float.parseFloat(balance)) {
					payButton.setVisibility(View.GONE);
					depositButton.setVisibility(View.VISIBLE);
				}
			}
			if ("1".equals(status)) {
				linkTextView.setVisibility(View.VISIBLE);
				bottomView = inflater.inflate(R.layout.order_bottom_send, null);
				sendNoticeTextView = (TextView) bottomView.findViewById(R.id.orderdetail_notice);
				bottomLayout.addView(bottomView);

				if (isDoctor()) {
					sendNoticeTextView.setText(R.string.msg_order_doctor_agree2);
				} else {
					sendNoticeTextView.setText(R.string.msg_order_doctor_agree1);
				}
			}
			if ("2".equals(status)) {
				bottomView = inflater.inflate(R.layout.order_bottom_agree, null);
				TextView pAmountTextView = (TextView) bottomView.findViewById(R.id.orderdetail_patients_amount_label);
				TextView dAmountTextView = (TextView) bottomView.findViewById(R.id.orderdetail_doctor_amount_label);
				TextView dAmount = (TextView) bottomView.findViewById(R.id.orderdetail_doctor_amount);

				Button agreeButton = (Button) bottomView.findViewById(R.id.orderdetail_agree);
				TextView rejectTextView = (TextView) bottomView.findViewById(R.id.orderdetail_reject);
				TextView cancelTextView = (TextView) bottomView.findViewById(R.id.orderdetail_cancel);

				// The doctor gets Agree and Reject plus the amount they receive. Anyone else only
				// sees their own amount label and Cancel.
				if (isDoctor()) {
					dAmountTextView.setVisibility(View.VISIBLE);
					dAmount.setVisibility(View.VISIBLE);
					agreeButton.setVisibility(View.VISIBLE);
					rejectTextView.setVisibility(View.VISIBLE);

					// msg_doctorinfo_order_amount is a format string, and amount fills its
					// placeholder.
					dAmount.setText(String.format(getText(R.string.msg_doctorinfo_order_amount).toString(), amount));
				} else {
					pAmountTextView.setVisibility(View.VISIBLE);
					cancelTextView.setVisibility(View.VISIBLE);
				}
				bottomLayout.addView(bottomView);
			}
			if ("3".equals(status)) {
				bottomView = inflater.inflate(R.layout.order_bottom_delete, null);
				noticeTextView = (TextView) bottomView.findViewById(R.id.orderdetail_notice);
				deleteButton = (Button) bottomView.findViewById(R.id.orderdetail_delete);
				bottomLayout.addView(bottomView);
				if (isDoctor()) {
					noticeTextView.setText(R.string.msg_order_doctor_rejust2);
				} else {
					noticeTextView.setText(R.string.msg_order_doctor_rejust1);
				}
			}
			if ("4".equals(status)) {
				bottomView = inflater.inflate(R.layout.order_bottom_delete, null);
				noticeTextView = (TextView) bottomView.findViewById(R.id.orderdetail_notice);
				deleteButton = (Button) bottomView.findViewById(R.id.orderdetail_delete);
				bottomLayout.addView(bottomView);
				if (isDoctor()) {
					noticeTextView.setText(R.string.msg_order_user_cancel2);
				} else {
					noticeTextView.setText(R.string.msg_order_user_cancel1);
				}
			}
			if ("6".equals(status)) {
				bottomView = inflater.inflate(R.layout.order_bottom_delete, null);
				noticeTextView = (TextView) bottomView.findViewById(R.id.orderdetail_notice);
				deleteButton = (Button) bottomView.findViewById(R.id.orderdetail_delete);
				bottomLayout.addView(bottomView);
				noticeTextView.setText(R.string.msg_order_timeout);
			}
			if ("7".equals(status)) {
				bottomView = inflater.inflate(R.layout.order_bottom_delete, null);
				noticeTextView = (TextView) bottomView.findViewById(R.id.orderdetail_notice);
				deleteButton = (Button) bottomView.findViewById(R.id.orderdetail_delete);
				bottomLayout.addView(bottomView);
				if (isDoctor()) {
					noticeTextView.setText(R.string.msg_order_timeout);
				} else {
					noticeTextView.setText(R.string.msg_order_doctor_timeout);
				}
			}
		} else {
			linkImageView.setVisibility(View.VISIBLE);
			linkTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the values passed by the caller so the screen has content before the server reply. The
	 * name and number are shown as given, and amount and period are kept for later use.
	 */
	private void initData() {
		if (isDoctor()) {
			nameLabelTextView.setText(R.string.msg_consultation_name);
		}
		returnClassName = getIntent().getStringExtra("return");
		amount = getIntent().getStringExtra("amount");
		nameTextView.setText(getIntent().getStringExtra("name"));
		numTextView.setText(getIntent().getStringExtra("num"));
		orderId = getIntent().getStringExtra("orderId");
		period = getIntent().getStringExtra("period");
		status = getIntent().getStringExtra("status");

		// Drops a leading currency sign so the amount can be parsed as a number. For example,
		// "￥30" becomes "30".
		if (StringUtil.isNotEmpty(amount) && amount.startsWith("￥")) {
			amount = amount.substring(1, amount.length());
		}
		if (StringUtil.isNotEmpty(period)) {
			periodTextView.setText(period);
		}
	}

	/**
	 * onClick回调
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.orderdetail_pay) {
			if (NetworkUtil.isNetworkAvailable(this)) {
				Intent i = new Intent(this, ConsultationPaymentScreen.class);
				i.putExtra("orderId", orderId);
				i.putExtra("amount", amount);
				i.putExtra("type", "1");
				startActivity(i);
				// This screen is closed after handing the order to payment, so returning from
				// payment does not come back here.
				this.finish();
				flag = "";
			}
		} else if (viewId == R.id.orderdetail_deposit) {
			if (NetworkUtil.isNetworkAvailable(this)) {
				Intent i = new Intent(this, DepositScreen.class);
				i.putExtra("balance", balance);
				DecimalFormat df = new DecimalFormat("##0.00");
				// Deposits just the shortfall, formatted with two decimals. An amount of 120 and a
				// balance of 50.5 give "69.50".
				i.putExtra("amount", df.format(Float.parseFloat(amount) - Float.parseFloat(balance)));
				i.putExtra("return", "booklist");
				startActivity(i);
				flag = "";
			}
		} else if (viewId == R.id.navigate_button_orders) {
			this.gotoOrderList();
		} else if (viewId == R.id.orderdetail_cancel) {
			showConfirm(R.string.confirm_empty_title, R.string.msg_order_cancel_alert, R.string.btn_yes, R.string.btn_no);
			// showConfirm only opens the dialog. The action runs later in doConfirmAction, which
			// reads this flag.
			confirmFlag = "cancel";
		} else if (viewId == R.id.orderdetail_delete) {
			showConfirm(R.string.confirm_empty_title, R.string.msg_order_delete_alert, R.string.btn_yes, R.string.btn_no);
			confirmFlag = "delete";
		} else if (viewId == R.id.orderdetail_send) {
			Intent i = new Intent(this, ChatScreen.class);
			// userId and userName come from the order reply, so they are set only after doSuccess
			// has parsed it.
			i.putExtra("userid", userId);
			i.putExtra("username", userName);
			startActivity(i);
			finish();
		} else if (viewId == R.id.orderdetail_agree) {
			showConfirm("", this.getText(R.string.confirm_msg_agree).toString());
			confirmFlag = "confirm";
		} else if (viewId == R.id.orderdetail_reject) {
			showConfirm("", this.getText(R.string.confirm_msg_reject).toString());
			confirmFlag = "reject";
		} else if (viewId == R.id.orderdetail_linkcase) {
			Intent it = new Intent(this, CaseListScreen.class);
			it.putExtra("type", "order");
			// The chosen case comes back through onActivityResult with "caseId" and "title"
			// extras.
			startActivityForResult(it, SELECT_CASE_REQUEST);
		}
	}

	/**
	 * Posts the full set of linked case ids for this order, not just the changed one, so it serves
	 * both adding and removing. Keys "12" and "15" give "12,15", though a HashMap does not fix
	 * their order. An empty set sends "". The flag only changes the progress text.
	 */
	private void linkCase(boolean blinkcase) {
		Map<String, String> param = new HashMap<String, String>();
		StringBuffer caseBuffer = new StringBuffer();
		for (String id : caseMap.keySet()) {
			caseBuffer.append(id + ",");
		}
		if (caseBuffer.length() > 0) {
			param.put("case_id", caseBuffer.substring(0, caseBuffer.length() - 1));
		} else {
			param.put("case_id", "");
		}
		param.put("order_id", orderId);
		String strTip;
		if (blinkcase) {
			strTip = "正在关联病例...";
		} else {
			strTip = "正在删除关联病例...";
		}
		TimeConsumingTask t = new TimeConsumingTask(this);
		t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_ORDER_LINK, param, strTip, "POST");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SELECT_CASE_REQUEST: {
				String caseId = data.getStringExtra("caseId");
				String title = data.getStringExtra("title");
				Log.d(TAG, caseId + "/" + title);
				// An already linked case is ignored, so picking it again neither adds a row nor
				// posts a request.
				if (!caseMap.containsKey(caseId)) {
					caseMap.put(caseId, title);
					Case caseItem = new Case();
					caseItem.setId(caseId);
					caseItem.setTitle(title);
					caseList.add(caseItem);
					flag = "linkcase";
					linkCase(true);
				}
				notifyCaseListChanged();
				break;
			}
			default:
				break;
			}
			// The superclass only sees the result when it was RESULT_OK.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Sets the list height to fit every row, using 20dp per row plus 10dp. Three cases give 70dp,
	 * converted to pixels.
	 */
	private void notifyCaseListChanged() {
		ViewGroup.LayoutParams params = caseListView.getLayoutParams();
		params.height = caseList.size() * ScreenUtil.dip2px(this, 20.0F) + ScreenUtil.dip2px(this, 10.0F);
		caseListView.setLayoutParams(params);
		caseAdatper.notifyDataSetChanged();
	}

	/**
	 * Returns to the list screen. It uses the class named in the "return" extra, or else the
	 * "list" meta-data value declared for this activity. If the class cannot be found, the error
	 * is printed and the screen stays open.
	 */
	private void gotoOrderList() {
		String className;
		if (!StringUtil.isEmpty(returnClassName)) {
			className = returnClassName;
		} else {
			className = ManifestUtil.getActivityMetaValue(this, getComponentName(), "list");
		}
		try {
			Intent intent = new Intent(this, Class.forName(className));
			// REORDER_TO_FRONT brings an existing list activity forward instead of stacking a new
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			this.finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void doConfirmAction() {
		String url = "";
		if ("cancel".equals(confirmFlag)) {
			url = ServiceConstants.POST_ORDER_CANCEL;
		} else if ("delete".equals(confirmFlag)) {
			url = ServiceConstants.POST_ORDER_DELETE;
		} else if ("reject".equals(confirmFlag)) {
			url = ServiceConstants.POST_ORDER_REJECT;
			// If these checks fail, the shared check below fails the same way, so nothing is
			// posted.
			if (StringUtil.isNotEmpty(url) && StringUtil.isNotEmpty(orderId) && NetworkUtil.isNetworkAvailable(this)) {
				Map<String, String> param = new HashMap<String, String>();
				param.put("order_id", orderId);
				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL + url, param, "正在提交...", "POST");
				flag = "reject";
				return;
			}
		} else if ("confirm".equals(confirmFlag)) {
			url = ServiceConstants.POST_ORDER_CONFIRM;
		}
		if (StringUtil.isNotEmpty(url) && StringUtil.isNotEmpty(orderId) && NetworkUtil.isNetworkAvailable(this)) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("order_id", orderId);
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL + url, param, "正在提交...", "POST");
			flag = "confirm";

		}

	}

	@Override
	protected void doSuccess(Object obj) {
		if ("balance".equals(flag)) {
			JSONObject object = (JSONObject) obj;
			try {
				// If "balance" is missing, the old balance is kept and the panel is still built.
				balance = object.getString("balance");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.initBottomView();
			if (accountTextView != null) {
				accountTextView.setText(String.format(getText(R.string.msg_order_account).toString(), balance));
			}
			flag = "";
		} else if ("linkcase".equals(flag)) {
			flag = "";
		} else if ("confirm".equals(flag)) {
			this.gotoOrderList();
			flag = "";
		}

		else if ("reject".equals(flag)) {
			// 重新获取订单信息
			if (StringUtil.isNotEmpty(orderId) && NetworkUtil.isNetworkAvailable(this)) {
				TimeConsumingTask t = new TimeConsumingTask(this, true);
				t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_ORDER_INFO + "?order_id=" + orderId, null, "正在加载...",
						"GET");
			}
			flag = "";
		} else {
			JSONObject order;
			try {
				order = (JSONObject) obj;
				// A doctor sees the patient from userinfo, and anyone else sees the doctor from
				// doctorinfo. The doctor name is replaced only when realname is present and not
				// empty, and then the hospital title is appended.
				if (isDoctor()) {
					userId = order.getJSONObject("userinfo").getString("user_id");
					userName = order.getJSONObject("userinfo").getString("realname");
					nameTextView.setText(userName);
				} else {
					userId = order.getJSONObject("doctorinfo").getString("user_id");
					if (!order.getJSONObject("doctorinfo").isNull("realname")) {
						String realname = order.getJSONObject("doctorinfo").getString("realname");
						if (!TextUtils.isEmpty(realname)) {
							userName = order.getJSONObject("doctorinfo").getString("realname") + " "
									+ order.getJSONObject("doctorinfo").getJSONObject("hospital").getString("title");
							nameTextView.setText(userName);
						}
					}
				}
				// Shows the package title when there is one. Otherwise it shows a price built from
				// the order price and the doctor's talk_price.
				if (order.isNull("package_title") || StringUtil.isEmpty(order.getString("package_title"))) {
					numTextView.setText(PriceUtil.formatPriceString(order.getString("price"), order.getJSONObject("doctorinfo")
							.getString("talk_price")));
				} else {
					numTextView.setText(order.getString("package_title"));
				}
				status = order.getString("order_status");
				// A doctor sees transfer_money and anyone else sees total_money, so the later
				// balance comparison uses that value.
				if (isDoctor()) {
					amount = order.getString("transfer_money");
				} else {
					amount = order.getString("total_money");
				}
				String startTime = order.getString("start_time");
				String endTime = order.getString("end_time");
				// An all-zero timestamp means no period yet. In that case the period from the
				// intent is kept, and both dates are otherwise trimmed to yyyy-MM-dd.
				if (!"0000-00-00 00:00:00".equals(startTime) && !"0000-00-00 00:00:00".equals(endTime)) {
					period = DatetimeUtil.parseDateStr(startTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd") + " 至 "
							+ DatetimeUtil.parseDateStr(endTime, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
				}
				periodTextView.setText(period);

				if (!order.isNull("case")) {
					JSONArray caseArray = order.getJSONArray("case");
					for (int i = 0; i < caseArray.length(); i++) {
						String caseId = caseArray.getJSONObject(i).getString("case_id");
						String title = caseArray.getJSONObject(i).getString("title");

						Case caseItem = new Case();
						caseItem.setId(caseId);
						caseItem.setTitle(title);
						// Each resume fetches the order again, so this check stops the same case
						// being added twice.
						if (!caseMap.containsKey(caseId)) {
							caseMap.put(caseId, title);
							caseList.add(caseItem);
						}
					}
				}
				notifyCaseListChanged();
				if (NetworkUtil.isNetworkAvailable(this)) {
					TimeConsumingTask t = new TimeConsumingTask(this, false);
					t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_PAYMENTS_BALANCE, null, "", "GET");
					// The balance reply is routed to the "balance" branch, which builds the bottom
					// panel.
					flag = "balance";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClickTopBack(View v) {
		this.gotoOrderList();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		// Only the first press of Back, not repeats, goes to the order list. That press returns
		// false, and all other keys return true.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			b = false;
			this.gotoOrderList();
		}
		return b;
	}

	/**
	 * Lists the linked cases. Each title opens that case's details, and the delete icon unlinks it
	 * only while the order's status is "0".
	 */
	class CaseAdatper extends BaseAdapter {
		private Context context;
		private List<Case> caseList = new ArrayList<Case>();

		public CaseAdatper(Context context, List<Case> caseList) {
			this.context = context;
			// Keeps the activity's own list, replacing the empty list created above.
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
		public View getView(int position, View contentView, ViewGroup parent) {
			final Case caseItem = (Case) getItem(position);
			ViewHolder viewHolder;
			if (contentView == null) {
				viewHolder = new ViewHolder();
				contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.case_link_item, null);
				viewHolder.titleTextView = (TextView) contentView.findViewById(R.id.case_title);
				viewHolder.deleteImageView = (ImageView) contentView.findViewById(R.id.case_delete);
				contentView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}
			// Row data is stored on the holder, and the holder is set as the tag of the clicked
			// views. This lets a recycled row act on the case it shows now.
			viewHolder.id = caseItem.getId();
			viewHolder.title = caseItem.getTitle();
			viewHolder.titleTextView.setText(Html.fromHtml("<u>" + caseItem.getTitle() + "</u>"));
			viewHolder.titleTextView.setTag(viewHolder);
			viewHolder.titleTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder viewHolder = (ViewHolder) v.getTag();
					String case_id = viewHolder.id;
					String title = viewHolder.title;
					Bundle b = new Bundle();
					b.putString("case_id", case_id);
					b.putString("casename", title);
					IntentUtil.activityForward(OrderDetailScreen.this, CaseDetailActivity.class, b, false);
				}

			});
			// The position is refreshed on every bind so delete removes the row that is currently
			// shown.
			viewHolder.position = position;
			if ("0".equals(status)) {
				viewHolder.deleteImageView.setTag(viewHolder);
				viewHolder.deleteImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ViewHolder viewHolder = (ViewHolder) v.getTag();
						// Removes the case from both collections so they stay in step, then posts
						// the remaining ids.
						caseMap.remove(viewHolder.id);
						caseList.remove(viewHolder.position);
						notifyCaseListChanged();
						flag = "linkcase";
						linkCase(false);
					}
				});
			} else {
				viewHolder.deleteImageView.setVisibility(View.GONE);
			}
			return contentView;
		}
	}

	/**
	 * Holds one row's views and its case data. It is set as a tag so click listeners can read
	 * them.
	 */
	static class ViewHolder {
		private ImageView deleteImageView;
		private TextView titleTextView;
		private String id;
		private int position;
		private String title;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the order on every return to this screen. The reply reaches doSuccess's
		// order-parsing branch when flag holds none of the named values.
		if (StringUtil.isNotEmpty(orderId) && NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this, false);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_ORDER_INFO + "?order_id=" + orderId, null,
					"正在加载...", "GET");

		}
	}

}
