/*
 * Lets a doctor pick an online price and a phone price and a daily start and end time, then saves
 * them. Each onResume fetches the price list with a GET and refills the fields from the cached
 * DoctorInfo. doSuccess sorts the price replies into two lists for a wheel picker laid over
 * rootLayout. The times are chosen in a TimePicker dialog opened by a touch on either time field.
 * Submit validates, posts the choices, stores them back in the cached user info and finishes the
 * screen four seconds later.
 */
package com.melraro.base.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.DoctorInfo;
import com.melraro.base.model.UserInfo;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 问诊设置
 */
public class ConsultationSettingScreen extends BaseNavigateActivity implements View.OnTouchListener {
	
	private RelativeLayout rootLayout = null;
	private View sigleWheelView = null;
	private WheelView wheelView = null;
	private TextView orderTextView = null ;//在线问诊
	private TextView bookTextView = null ;//电话问诊
	private TextView beginTime = null ;
	private TextView endTime = null ;
	/**
	 * Each entry maps "title" to the label shown and "priceId" to the id sent on submit. Both
	 * lists are rebuilt from each price reply.
	 */
	List<Map<String, String>> orderList = new ArrayList<Map<String, String>>(); //在线列表
	List<Map<String, String>> bookList = new ArrayList<Map<String, String>>(); //电话列表
	/**
	 * Switches doSuccess to the save branch once set to "submit". Until then every reply is
	 * handled as a price list.
	 */
	private String flag = ""; // 获取标识
	private String type ; //问答类型
	private String orderId ;//订单问答id
	private String bookId ;//电话问答id
	private String userName; //医生姓名
	private String titleId;//医生职称
	private String hospitalCode; //医院code
	private String preOfficeId; //科室
	private String officeId; //诊室
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultationsetting);
		
		rootLayout = (RelativeLayout) findViewById(R.id.consultation_setting_layout);
		orderTextView = (TextView) findViewById(R.id.consultation_setting_order);
		bookTextView = (TextView) findViewById(R.id.consultation_setting_book);
		beginTime = (TextView) findViewById(R.id.time_begin);
		endTime = (TextView) findViewById(R.id.time_end);	
		beginTime.setOnTouchListener(this);
		endTime.setOnTouchListener(this);
	}
	
	/**
	 * Copies the saved settings from the cached doctor profile. When there is no user or no doctor
	 * info it returns early, which leaves the ids null, so validate will reject a submit.
	 */
	private void initData(){
		
		ApplicationConstants.getInstant(this) ;
		if (ApplicationConstants.getUserInfo() == null ||  (ApplicationConstants.getUserInfo()).getDoctorInfo() == null) {
			return ;
		}
		
		DoctorInfo doctorInfo = (ApplicationConstants.getUserInfo()).getDoctorInfo() ;
		
		beginTime.setText(doctorInfo.getStartTime());
		endTime.setText(doctorInfo.getEndTime());
		orderId = doctorInfo.getTalkPriceId();
		bookId = doctorInfo.getTelPriceId();
		hospitalCode = doctorInfo.getHospital().getHospitalId();
		preOfficeId = doctorInfo.getPoffice().getId();
		officeId = doctorInfo.getOffice().getId();
		userName = (ApplicationConstants.getUserInfo()).getRealName();
		titleId = doctorInfo.getRank().getId();
		
	}
	
	/**
	 * The price request is started before initData, and the fields it fills are re-read on each
	 * resume, so returning from another screen refreshes them.
	 */
	@Override
	protected void onResume() {
		loadPrice() ;
		initData() ;
		super.onResume();
	}
	
   /**
    * Without a network no request is sent and both price lists stay as they were, empty on first
    * show.
    */
   private void loadPrice(){
		
		// 抓取网络数据
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this, false);

			t.execute(ServiceConstants.BASEURL+ ServiceConstants.GET_DOCTOR_LISTPRICE, null, "","GET");
		}
	
   }
	
	/**
	 * 回调函数
	 */
	protected void doSuccess(Object data) {
		// After a successful save the chosen ids and times are written into the cached UserInfo,
		// so initData shows them next time.
		if ("submit".equals(flag)) {
			ApplicationConstants.getInstant(this) ;
			UserInfo userInfo = ApplicationConstants.getUserInfo() ;
			userInfo.getDoctorInfo().setTalkPriceId(orderId);
			userInfo.getDoctorInfo().setTelPriceId(bookId);
			userInfo.getDoctorInfo().setStartTime(beginTime.getText().toString());
			userInfo.getDoctorInfo().setEndTime(endTime.getText().toString());
			ApplicationConstants.setUserInfo(userInfo);
			
			showToast(getText(R.string.msg_set_pay));
			
			// Waits 4000 ms on a background thread so the toast can be read, then calls finish().
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					ConsultationSettingScreen.this.finish();
				}
			}).start();
			
		}else{
			// Price reply: entries with type "1" go to bookList (phone) and all others go to
			// orderList (online). Each label shows the title whose price_id equals the saved id.
			// An entry missing a key is logged and skipped, and the loop goes on.
			JSONArray array = (JSONArray) data;
			
			bookList.clear();
			orderList.clear();
			
			for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject obj = array.getJSONObject(i);
						String type = obj.getString("type");
						String title = obj.getString("title");
						String priceId = obj.getString("price_id");
						Map<String, String> map = new HashMap<String, String>();
						map.put("title", title);
						map.put("priceId", priceId);

						if ("1".equals(type)) {  //电话问诊
							bookList.add(map);
							
							if(StringUtil.isNotEmpty(bookId) && bookId.equals(priceId)){
								bookTextView.setText(title);
							}
							
						} else {  //在线问诊
							orderList.add(map);
							
							if(StringUtil.isNotEmpty(orderId) && orderId.equals(priceId)){
								orderTextView.setText(title);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}

		}	
	}

	
	/**
	 * Any previous wheel is removed first so two overlays are never stacked. The price_tel view
	 * opens the phone list and every other view opens the online list, and type records which list
	 * the OK button writes back to.
	 */
	public void onClick(View v){
		int id = v.getId();
		closeWheel() ;
		if(id==R.id.price_tel){
			type = "book";
			showWheel(bookList) ;
		}else{
			type = "order";
			showWheel(orderList) ;
		}
		
	}
	
	/**
	 * 适配器
	 */
	private class PriceAdapter extends AbstractWheelTextAdapter {
		/**
		 * The list passed in is the same object as orderList or bookList, not a copy.
		 */
		private List<Map<String, String>> priceList ;
		
		protected PriceAdapter(Context context,List<Map<String, String>> priceList) {
			super(context, R.layout.wheel_layout, NO_RESOURCE);
			this.setItemTextResource(R.id.wheel_name);
			this.priceList = priceList;
			
		}
		
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}
		
		@Override
		public int getItemsCount() {
			return priceList.size();
		}
	
		@Override
		protected CharSequence getItemText(int index) {
			// The wheel shows each entry's "title"; its index lines up with the list index read in
			// onClickWheelButton.
			return priceList.get(index).get("title");
		}
	}
	
	
	/**
	 * A new wheel view is inflated on every call and added to rootLayout; closeWheel removes the
	 * most recent one.
	 */
	public void showWheel(List<Map<String, String>> priceList ) {
		
		LayoutInflater inflater = getLayoutInflater();
		sigleWheelView = inflater.inflate(R.layout.wheel_sigle, null);
		wheelView = (WheelView) sigleWheelView.findViewById(R.id.wheel);
		wheelView.setVisibleItems(5);
		wheelView.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);
		wheelView.setViewAdapter(new PriceAdapter(this,priceList));
		
		
		// Must run after setViewAdapter, because it moves the wheel to the entry whose title
		// matches the current label.
		setWheelViewItem(priceList) ;
		
		Button cancleButton = (Button)sigleWheelView.findViewById(R.id.wheel_no) ;
		Button okButton = (Button)sigleWheelView.findViewById(R.id.wheel_yes) ;
		
		rootLayout.addView(sigleWheelView);

	}
    
	/**
	 * 设置WheelView的当前Item
	 */
	private void setWheelViewItem(List<Map<String, String>> priceList ) {
		// The label text, not the stored id, is used to find the position, so a label that matches
		// no title falls back to index 0.
		String value = "" ;
		if ("order".equals(type)) {
			value = orderTextView.getText().toString();
		} else if ("book".equals(type)) {
			value = bookTextView.getText().toString();
		}
		
		wheelView.setCurrentItem(getValueIndex(priceList, value));
	}
	
    /**
     * 获取指定值在列表中的索引位置，未找到时返回0
     */
	private int getValueIndex( List<Map<String, String>> priceList , String value) {
		// Counts entries until the title matches; for titles ["A","B","C"] and value "B" it
		// returns 1. An empty value or no match returns 0, the first row.
		int index = 0;

		if (StringUtil.isNotEmpty(value)) {
			for (Map<String, String> map : priceList) {
				if (value.equals(map.get("title"))) {
					return index;
				}
				index += 1;
			}
		}
		
		return 0 ;
	}

	
	/**
	 * Removing a view that is null or not attached is a no-op for ViewGroup.removeView, so this is
	 * safe to call before any wheel was shown.
	 */
	public void closeWheel(){
		rootLayout.removeView(sigleWheelView) ;
	}
	
	
	/**
	 * OK stores the selected row's priceId and title into the list picked by type. An empty list
	 * stores nothing. Both OK and any other button close the wheel.
	 */
	public void onClickWheelButton(View v){
		
		int id = v.getId();
		if(id==R.id.wheel_yes){
			int selectItem = wheelView.getCurrentItem();
			if("order".equals(type) && !orderList.isEmpty()){
				orderId = orderList.get(selectItem).get("priceId") ;
				orderTextView.setText(orderList.get(selectItem).get("title"));
			}
			else if("book".equals(type) && !bookList.isEmpty()){
				bookId = bookList.get(selectItem).get("priceId") ;
				bookTextView.setText(bookList.get(selectItem).get("title"));
			}
		}

		closeWheel() ;
		
	}

	
	/**
	 * Opens the time dialog on ACTION_DOWN only. Returning true consumes every touch on both time
	 * fields.
	 */
	public boolean onTouch(View anchor, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			View view = View.inflate(this, R.layout.time_dialog, null);
			final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
			builder.setView(view);

			// The picker starts at the current time in 24-hour mode unless the field already holds
			// a time.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

			if (anchor.getId() == R.id.time_begin) {

				// The field handles this touch while its input type is TYPE_NULL, and the original
				// type is restored at once.
				int inType = beginTime.getInputType(); 
				beginTime.setInputType(InputType.TYPE_NULL); 
				beginTime.onTouchEvent(event); 
				beginTime.setInputType(inType);

				String btime = beginTime.getText().toString() ;
				// Text with a colon, such as "08:30", preloads the picker with hour 8 and minute
				// 30. Text without a colon keeps the current time.
				if(btime.split(":").length>1){
					timePicker.setCurrentHour(Integer.parseInt(btime.split(":")[0]));
					timePicker.setCurrentMinute(Integer.parseInt(btime.split(":")[1]));
				}
				
				builder.setTitle("选取起始时间");

				builder.setPositiveButton("确  定",new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {

								StringBuffer sb = new StringBuffer();
								// Pads single digits to two, so 9 h 5 min becomes "09:05", the
								// HH:mm shape the preload split expects.
								sb.append((timePicker.getCurrentHour() < 10) ? "0"+ timePicker.getCurrentHour(): timePicker.getCurrentHour())
										.append(":")
										.append((timePicker.getCurrentMinute() < 10) ? "0"+ timePicker.getCurrentMinute(): timePicker.getCurrentMinute());
								
								beginTime.setText(sb);
								
								// After a start time is picked, focus moves to the end field.
								endTime.requestFocus(); 
								
								dialog.cancel();
							}
						});

			} else if (anchor.getId() == R.id.time_end) {

				int inType = endTime.getInputType(); 
				endTime.setInputType(InputType.TYPE_NULL); 
				endTime.onTouchEvent(event); 
				endTime.setInputType(inType); 
				
				String etime = endTime.getText().toString() ;
				if(etime.split(":").length>1){
					timePicker.setCurrentHour(Integer.parseInt(etime.split(":")[0]));
					timePicker.setCurrentMinute(Integer.parseInt(etime.split(":")[1]));
				}

				builder.setTitle("选取结束时间");

				builder.setPositiveButton("确  定",new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {

								StringBuffer sb = new StringBuffer();
								sb.append((timePicker.getCurrentHour() < 10) ? "0"+ timePicker.getCurrentHour(): timePicker.getCurrentHour())
										.append(":")
										.append((timePicker.getCurrentMinute() < 10) ? "0"+ timePicker.getCurrentMinute(): timePicker.getCurrentMinute());
								endTime.setText(sb);

								dialog.cancel();
							}
						});

			}
			// The dialog has only a positive button, so closing it any other way leaves the field
			// unchanged.
			Dialog dialog = builder.create();
			dialog.show();

		}

		// Returned for every event, so touches on both fields never reach default TextView
		// handling beyond the one forwarded above.
		return true;
	}

	/**
	 * 保存问诊设置
	 */
	public void onClickSubmit(View v){
		
		//验证
		if (validate()) {
			// 网络连接判断
			if (NetworkUtil.isNetworkAvailable(this)) {
				Map<String,String> params = new HashMap<String,String>();
				// Seconds are appended for the server, so "09:05" is sent as "09:05:00".
				params.put("start_time", beginTime.getText().toString()+":00") ;
				params.put("end_time", endTime.getText().toString()+":00") ;
				params.put("tel_price_id",bookId) ;
				params.put("talk_price_id",orderId) ;
				
				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL+ ServiceConstants.POST_BOOK_SET, params,"正在保存...", "POST");
				// The "submit" flag is set only when the POST was started; a failed validation or
				// no network leaves price replies handled as before.
				flag = "submit" ;
			}
		}
	}
	
	/**
	 * 验证
	 */
	private boolean validate() {
		// Checks in order: online price id, phone price id, start time, end time, then
		// DatetimeUtil.isEarly(start, end). Only the first failure is shown.
		boolean return_value = true;
		CharSequence errorMsg = "";
		
		if (StringUtil.isEmpty(orderId)) {
			errorMsg = getText(R.string.validate_consultation_setting_order);
			return_value = false;
		} else if (StringUtil.isEmpty(bookId)) {
			errorMsg = getText(R.string.validate_consultation_setting_book);
			return_value = false;
		} else if (StringUtil.isEmpty(beginTime.getText().toString())) {
			errorMsg = getText(R.string.validate_consultation_setting_begin);
			return_value = false;
		} else if (StringUtil.isEmpty(endTime.getText().toString())) {
			errorMsg = getText(R.string.validate_consultation_setting_end);
			return_value = false;
		} else if (!DatetimeUtil.isEarly(beginTime.getText().toString(),endTime.getText().toString())) {
			errorMsg = getText(R.string.validate_consultation_setting_time);
			return_value = false;
		}

		if (!return_value) {
			showAlert(errorMsg);
		}

		return return_value;
	}
}
