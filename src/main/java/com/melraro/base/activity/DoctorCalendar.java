/*
 * Lets a user pick 15-minute slots on a doctor's day, then either book them or move an existing
 * booking. Picking a day sets date, and loadCalendarList requests that day's events. While flag is
 * empty, doSuccess reads the doctor's hours, price and events into blockMap and eventMap and
 * rebuilds the slot rows. Tapping a clickable row toggles it in timeMap, and refreshAmount
 * recomputes the total. onClickSubmit sets flag before its POST so the shared doSuccess callback
 * can tell a booking result, which opens BookDetailScreen, from a modify result, which shows an
 * alert whose action finishes the screen.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldelor.extendedcalendarview.ExtendedCalendarView;
import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.ItemTime;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.JSONUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorCalendar extends BaseNavigateActivity implements ExtendedCalendarView.CalendarHandler {

	private String TAG = "DoctorCalendar";

	private ScrollView calendarScrollView = null;

	private RelativeLayout calendarLayout = null;

	private String doctorId = "";// 预约时使用

	private String bookId;// 修改时使用

	/**
	 * "1" limits the selection to a single slot and sends submit to the modify endpoint.
	 */
	private String isModify;

	private String userId = "";

	/**
	 * Per-slot price string from the server; refreshAmount multiplies it by the number of chosen
	 * slots.
	 */
	private String price;

	/**
	 * Day being shown; null until the calendar reports a day through change().
	 */
	private Date date = null;

	/**
	 * Doctor's working hours from the server; initCalendarList uses them to bound the clickable
	 * rows.
	 */
	private String startTime;

	private String endTime;

	private Map<String, Object> timeMap = new HashMap<String, Object>();//开始时间和时间段的键值对，给出所有选中的时间

	/**
	 * Keys are slot start minutes as strings, for example "540"; a blocked slot is never
	 * clickable.
	 */
	private Map<String, Object> blockMap = new HashMap<String, Object>();

	/**
	 * Same key form; clickable slots found here get the alternate layout and a blue color to
	 * restore on deselect.
	 */
	private Map<String, Object> eventMap = new HashMap<String, Object>();

	private Map<String, Object> selectMap = new HashMap<String, Object>();//开始时间和view的键值对，给出被选中的时间显示的view

	private TextView amountTextView = null;

	/**
	 * Chooses the doSuccess branch: "" for a schedule load, "submit" or "modify" after
	 * onClickSubmit.
	 */
	private String flag = "";

	/**
	 * Only "modify" makes doAlertAction finish the screen.
	 */
	private String alertFlag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.doctorcalendar);

		// 初始化界面
		initView();

		// 初始化数据
		initData();
	}

	private void initView() {

		isModify = getIntent().getStringExtra("modify");
		ExtendedCalendarView calendar = (ExtendedCalendarView) findViewById(R.id.calendar);
		calendar.setCalendarHandler(this);

		// Draws the rows before any schedule has arrived; doSuccess rebuilds them once hours and
		// events are known.
		initCalendarList();

		// Only a non-doctor making a new booking sees the running amount. Otherwise the same
		// bottom bar is added with the amount hidden, and both branches wire submit to
		// onClickSubmit.
		if (!isDoctor() && StringUtil.isEmpty(isModify)) {
			RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.doctorcalendar_layout);

			TextView bottomTextView = (TextView) findViewById(R.id.calendar_bottom);
			bottomTextView.setVisibility(View.VISIBLE);

			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

			View bottomView = inflater.inflate(R.layout.doctorcalendar_bottom, null);

			bottomLayout.addView(bottomView);

			TextView submitButton = (TextView) bottomView.findViewById(R.id.doctorcalendar_submit);

			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickSubmit(v);
				}
			});

			amountTextView = (TextView) bottomView.findViewById(R.id.doctorcalendar_amount);
			amountTextView.setText(String.format(getText(R.string.msg_doctorinfo_order_amount).toString(), "0.00"));

		} else {
			RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.doctorcalendar_layout);

			TextView bottomTextView = (TextView) findViewById(R.id.calendar_bottom);
			bottomTextView.setVisibility(View.VISIBLE);

			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

			View bottomView = inflater.inflate(R.layout.doctorcalendar_bottom, null);

			bottomLayout.addView(bottomView);

			TextView submitButton = (TextView) bottomView.findViewById(R.id.doctorcalendar_submit);

			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickSubmit(v);
				}
			});

			amountTextView = (TextView) bottomView.findViewById(R.id.doctorcalendar_amount);
			amountTextView.setVisibility(View.GONE);
		}
	}

	private void initCalendarList() {
		// 转换为数字格式
		int startTimeInt = DatetimeUtil.parseIntTime(startTime);
		int endTimeInt = DatetimeUtil.parseIntTime(endTime);

		// 当前时间
		int currentTimeInt = DatetimeUtil.getCurrenIntTime();

		calendarScrollView = (ScrollView) this.findViewById(R.id.calendar_list);
		calendarLayout = (RelativeLayout) this.findViewById(R.id.calendar_list_layout);

		// 当前系统时间，判断时间设置点是否可以点击
		Date today = new Date();

		int x = 0;
		int y = 0;

		// Builds 97 rows, with row i labeled at minute 15*i, so row 96 is the 24:00 footer and
		// each earlier row is one 15-minute slot.
		for (int i = 0; i <= 96; i++) {

			String timeStr = DatetimeUtil.parseStringTime(15 * i);

			boolean clickable = false;
			// A slot is selectable only inside the doctor's hours [start, end). On today, or when
			// no date is set, it also must not start before the current time; any later day lifts
			// that limit.
			if (startTimeInt <= 15 * i && endTimeInt > 15 * i) {
				if (currentTimeInt <= 15 * i) {// 不允许点 当前时间之前
					if (date == null || DatetimeUtil.getDateString(today).equals(DatetimeUtil.getDateString(date))) {
						clickable = true;
					}
				}

				if (date != null && date.after(today)) {
					clickable = true;
				}

				// Blocked slots are forced off, and so is row 95, the last slot before the footer.
				if (blockMap.containsKey("" + 15 * i)) {
					clickable = false;
				}
				if (i == 95) {
					clickable = false;
				}
			}

			// Row 0 and the footer use header and footer layouts; clickable rows that carry an
			// event use calendar_item_clickable2.
			int layoutId = R.layout.calendar_item;
			if (i == 0) {
				if (clickable) {
					layoutId = R.layout.calendar_item_header_clickable;
				} else {
					layoutId = R.layout.calendar_item_header;
				}
			} else if (i == 96) {
				layoutId = R.layout.calendar_item_footer;
			} else {

				if (clickable) {
					layoutId = R.layout.calendar_item_clickable;

					if (eventMap.containsKey("" + 15 * i)) {
						layoutId = R.layout.calendar_item_clickable2;
					}
				}
			}

			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

			View calendarItemView = inflater.inflate(layoutId, null);

			TextView textView = (TextView) calendarItemView.findViewById(R.id.calendar_time);
			textView.setText(timeStr);

			// Ids 96+i let each row be placed BELOW id 95+i, which is its predecessor, so the rows
			// stack inside the RelativeLayout.
			calendarItemView.setId(96 + i);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.startTime = timeStr;
			viewHolder.endTime = DatetimeUtil.parseStringTime(15 * (i + 1));
			viewHolder.color = R.color.customer_green;
			// Kept as the background color to restore when the row is deselected.
			if (clickable&&eventMap.containsKey("" + 15 * i)) {
				
				viewHolder.color = R.color.customer_blue_6;
			}
			
			
			calendarItemView.setTag(viewHolder);

			if (i != 0) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, 95 + i);
				calendarItemView.setLayoutParams(params);

				if (clickable) {
					calendarItemView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							ImageView checkImageView = (ImageView) v.findViewById(R.id.calendar_check);
							TextView textView = (TextView) v.findViewById(R.id.calendar_item);

							// A GONE check mark means the row is unselected, so this branch
							// selects it.
							if (checkImageView.getVisibility() == View.GONE) {
								textView.setBackgroundColor(getResources().getColor(R.color.customer_blue));
								checkImageView.setVisibility(View.VISIBLE);

								ViewHolder viewHolder = (ViewHolder) v.getTag();

								String key = viewHolder.startTime;

								ItemTime itemTime = new ItemTime();

								String datetimeStr = DatetimeUtil.getDateString(date);

								// Example: the 09:00 slot becomes start "<day> 09:00:01" and end
								// "<day> 09:15:00".
								itemTime.setStart_time(datetimeStr + " " + viewHolder.startTime + ":01");
								itemTime.setEnd_time(datetimeStr + " " + viewHolder.endTime + ":00");

								// In modify mode every earlier selection is unchecked and
								// repainted and both maps are cleared, so timeMap holds at most
								// one slot; selectMap is filled only here.
								if ("1".equals(isModify)) {
									for (String selectedKey : timeMap.keySet()) {

										View selectedView = (View) selectMap.get(selectedKey);
										ImageView selectedCheckImageView = (ImageView) selectedView.findViewById(R.id.calendar_check);
										TextView selectedTextView = (TextView) selectedView.findViewById(R.id.calendar_item);

										selectedCheckImageView.setVisibility(View.GONE);
										selectedTextView.setBackgroundColor(getResources().getColor(((ViewHolder) selectedView.getTag()).color));

									}
									timeMap.clear();
									selectMap.clear();
									selectMap.put(viewHolder.startTime, v);
								}

								timeMap.put(key, itemTime);

								refreshAmount();
							} else {
								checkImageView.setVisibility(View.GONE);

								ViewHolder viewHolder = (ViewHolder) v.getTag();

								textView.setBackgroundColor(getResources().getColor(viewHolder.color));

								timeMap.remove(viewHolder.startTime);

								refreshAmount();
							}

						}
					});
				}
			}

			calendarLayout.addView(calendarItemView);

			// Scrolls once to the first clickable row, i row heights down; for example, first
			// clickable row 36 with 40px rows scrolls to y=1440.
			if (clickable && x == 0 && y == 0) {
				int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				calendarItemView.measure(w, h);
				int itemWidth = calendarItemView.getMeasuredWidth();
				int itemHeight = calendarItemView.getMeasuredHeight();
				x = 0;
				y = itemHeight * i;
				Log.d(TAG, "scroll to:" + (x) + "/" + y);
				calendarScrollView.smoothScrollTo(x, y);
			}
		}
	}

	private void refreshCalendarList() {
		// Clearing first avoids a second set of rows with duplicate ids.
		calendarLayout.removeAllViews();

		initCalendarList();
	}

	private void refreshAmount() {
		// Total is chosen slots times price, formatted "##0.00"; for example 3 slots at "50" give
		// "150.00". Skipped until the price has arrived.
		if (amountTextView != null && StringUtil.isNotEmpty(price)) {
			amountTextView.setText(String.format(getText(R.string.msg_doctorinfo_order_amount).toString(), "" + new DecimalFormat("##0.00").format(timeMap.size() * Float.parseFloat(price))));
		}
	}

	private void initData() {
		String name = getIntent().getStringExtra("name");

		// Names longer than 6 characters are cut to 6 plus "..." in the title.
		titleTextView.setText(String.format(getText(R.string.label_doctor_calendar).toString(), name.length() > 6 ? name.substring(0, 6) + "..." : name));

		userId = getIntent().getStringExtra("userId");
		doctorId = getIntent().getStringExtra("doctorId");

		bookId = getIntent().getStringExtra("bookId");

		loadCalendarList();
	}

	private void loadCalendarList() {
		if (NetworkUtil.isNetworkAvailable(this) && StringUtil.isNotEmpty(userId)) {

			// All slot maps are cleared, selections included, before the whole chosen day is
			// requested; resetting flag sends the reply to the schedule branch.
			timeMap.clear();
			blockMap.clear();
			eventMap.clear();

			String datetimeStr = DatetimeUtil.getDateString(date);
			String startTime = datetimeStr + " 00:00:00";
			String endTime = datetimeStr + " 23:59:59";
			String type = "2";
			TimeConsumingTask t = new TimeConsumingTask(this, false);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_EVENT_LIST + "?user_id=" + userId + "&start_time=" + URLEncoder.encode(startTime) + "&end_time=" + URLEncoder.encode(endTime)
					+ "&type=" + type, null, "", "GET");

			flag = "";
		}
	}

	@Override
	protected void doSuccess(Object obj) {
		if ("modify".equals(flag)) {// 修改成功
			if (!isDoctor()) {
				showAlert(getText(R.string.msg_book_modify_success));
			} else {
				showAlert(getText(R.string.msg_book_modify_success_d));
			}

			alertFlag = "modify";
		} else if ("submit".equals(flag)) {// 提交成功
			try {
				String time = "";
				String bookId = "";
				float amount = 0f;
				String name = "";
				// Each returned booking adds "start-end," to time and "id," to bookId and adds its
				// total_money; the doctor name comes from the first row, and the trailing commas
				// are cut before BookDetailScreen opens.
				JSONArray jsonArray = (JSONArray) obj;
				for (int i = 0; i < jsonArray.length(); i++) {
					time += DatetimeUtil.parseDateStr(jsonArray.getJSONObject(i).getString("start_time"), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm") + "-"
							+ DatetimeUtil.parseDateStr(jsonArray.getJSONObject(i).getString("end_time"), "yyyy-MM-dd HH:mm:ss", "HH:mm") + ",";
					bookId += jsonArray.getJSONObject(i).getString("book_id") + ",";
					amount += Float.parseFloat(jsonArray.getJSONObject(i).getString("total_money"));
					if (StringUtil.isEmpty(name)) {
						name = jsonArray.getJSONObject(i).getJSONObject("doctorinfo").getString("realname");
					}
				}

				Intent intent = new Intent(this, BookDetailScreen.class);
				intent.putExtra("name", name);
				intent.putExtra("time", time.substring(0, time.length() - 1));
				intent.putExtra("bookId", bookId.substring(0, bookId.length() - 1));
				intent.putExtra("status", "0");
				intent.putExtra("amount", new DecimalFormat("##0.00").format(amount));

				startActivity(intent);

				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			flag = "";
		} else {
			// 获取时间段
			JSONObject doctorInfo;
			try {
				doctorInfo = ((JSONObject) obj).getJSONObject("doctorinfo");

				JSONArray eventJsonArray = ((JSONObject) obj).getJSONArray("list");

				price = doctorInfo.getString("tel_price");
				startTime = doctorInfo.getString("start_time");
				endTime = doctorInfo.getString("end_time");

				for (int i = 0; i < eventJsonArray.length(); i++) {
					String startTime = eventJsonArray.getJSONObject(i).getString("start_time");
					String endTime = eventJsonArray.getJSONObject(i).getString("end_time");
					String type = eventJsonArray.getJSONObject(i).getString("type");

					if ("1".equals(type)) {// 1表示阻断事件，0表示普通事件

						// 开始分钟和结束分钟
						int startminute = DatetimeUtil.parseIntTime(startTime.substring(11, 16)) / 15 * 15;
						int endminute = DatetimeUtil.parseIntTime(endTime.substring(11, 16));

						do {
							blockMap.put("" + startminute, "");
							startminute += 15;
						} while ((endminute - startminute) >= 15);

					} else if ("0".equals(type)) {

						// 开始分钟和结束分钟
						int startminute = DatetimeUtil.parseIntTime(startTime.substring(11, 16)) / 15 * 15;
						int endminute = DatetimeUtil.parseIntTime(endTime.substring(11, 16));

						// Ordinary events round the end up to the next slot boundary, so
						// 09:10–09:50 marks four slots, 540 through 585.
						if (endminute % 15 > 0) {
							endminute = endminute / 15 * 15 + 15;
						}

						for (int j = startminute; j < endminute; j += 15) {
							if (!eventMap.containsKey("" + j)) {
								eventMap.put("" + j, "");
							}
						}

					}
				}

				// Rebuilds the rows with the new hours, price and events.
				refreshCalendarList();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void doAlertAction() {
		if ("modify".equals(alertFlag)) {
			finish();
		}
	}

	public void onClickSubmit(View view) {

		if (timeMap.size() == 0) {
			showAlert(getText(R.string.msg_validate_time));
			// "submit" here only means the alert will not close the screen.
			alertFlag = "submit";
		} else if ("1".equals(isModify) && StringUtil.isNotEmpty(bookId) && NetworkUtil.isNetworkAvailable(this)) {

			Map<String, String> param = new HashMap<String, String>();

			param.put("book_id", bookId);

			ItemTime itemTime = new ItemTime();
			// In modify mode timeMap holds at most one entry, so this loop leaves that single slot
			// in itemTime.
			for (String key : timeMap.keySet()) {
				itemTime = (ItemTime) timeMap.get(key);
			}
			param.put("start_time", itemTime.getStart_time());
			param.put("end_time", itemTime.getEnd_time());

			Log.d(TAG, JSONUtil.parse(timeMap.values()));

			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_BOOK_MODIFY, param, "正在提交...", "POST");

			flag = "modify";
		} else if (StringUtil.isNotEmpty(doctorId) && NetworkUtil.isNetworkAvailable(this)) {

			// New bookings are sent ordered by slot start time. Equal times compare as greater, so
			// no key is dropped; only values() is read.
			TreeMap<String, Object> treeMap = new TreeMap<String, Object>(new ItemTimeComparator(timeMap));
			treeMap.putAll(timeMap);

			Map<String, String> param = new HashMap<String, String>();

			param.put("doctor_id", doctorId);
			param.put("time", JSONUtil.parse(treeMap.values()));
			param.put("type", "1");

			Log.d(TAG, JSONUtil.parse(treeMap.values()));

			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_BOOK_ADD, param, "正在提交...", "POST");

			flag = "submit";
		}

	}

	static class ViewHolder {
		public String startTime;
		public String endTime;
		public int color;
	}

	class ItemTimeComparator implements Comparator<String> {

		Map<String, Object> base;

		public ItemTimeComparator(Map<String, Object> base) {
			this.base = base;
		}

		// Note: this comparator imposes orderings that are inconsistent with equals.    
		public int compare(String a, String b) {
			if (DatetimeUtil.parseIntTime(a) >= DatetimeUtil.parseIntTime(b)) {
				return 1;
			} else {
				return -1;
			} // returning 0 would merge keys   	
		}
	}

	@Override
	public void change(long timeMillis) {
		// Called by ExtendedCalendarView when a day is picked; the reload also drops the current
		// selections.
		date = new Date(timeMillis);
		loadCalendarList();
	}

	@Override
	public void switchView(long timeMillis) {
	}

}
