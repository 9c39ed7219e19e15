/*
 * Edits a doctor's profile: real name, hospital, a parent and child office, rank, two kinds of
 * price, a working time range and a specialty text, and saves it with a POST request. Click
 * handlers set the shared type field before they send a request, and doSuccess branches on that
 * field, or on the shape of a price list, to fill the price lists, open a rank or office picker,
 * or store the saved profile and move on to BottomMenuScreen. One bottom dialog is reused for
 * prices, ranks and offices; it holds either a single wheel or two linked wheels.
 * onClickWheelButton copies the chosen index back into both a label and its matching id field. The
 * top back button stores a temporary UserInfo that initData reads to refill the form the next time
 * onCreate runs.
 */
package com.seldelor.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldelor.doctor.R;
import com.melraro.base.activity.GoodatScreen;
import com.melraro.base.activity.SelectProvinceScreen;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.DoctorInfo;
import com.melraro.base.model.Hospital;
import com.melraro.base.model.Office;
import com.melraro.base.model.Poffice;
import com.melraro.base.model.Rank;
import com.melraro.base.model.UserInfo;
import com.melraro.base.utils.MessageUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorUserInfoScreen extends BaseNavigateActivity {
	/**
	 * onActivityResult handles SEARCH_RESULT and SELECT_PROVINCE_REQUEST the same way: both copy
	 * the hospital name and code from the reply.
	 */
	private static final int SEARCH_RESULT = 1;
	private static final int SELECT_PROVINCE_REQUEST = 0;
	private TextView hospitalTextView = null;
	private TextView officeTextView = null;
	private TextView titleTextView = null;
	private EditText userNameEditText = null;
	private TextView orderTextView = null;
	private TextView bookTextView  = null;
	private TextView beginTime= null;
	private TextView endTime = null;
	
	/**
	 * Server id of the chosen hospital. While it is empty, the office request is refused and
	 * validate fails.
	 */
	private String hospitalCode = "";
	private WheelView wheelView;
	private WheelView wheel_two_a;
	private WheelView wheel_two_b;
	private RelativeLayout wheel_one;
	private LinearLayout wheel_two;
	/**
	 * True while wheel_two_a is being dragged. The changing listener then skips rebuilding the
	 * child wheel on every step, and the rebuild happens once in onScrollingFinished.
	 */
	private boolean scrolling = false;
	private Dialog menuDialog;
	/**
	 * Inflated on the first showWheel call and reused, together with menuDialog, for every picker
	 * after that.
	 */
	private View sigleWheelView;
	/**
	 * Parent and child office titles and ids are kept apart from officeTextView, which shows them
	 * joined as "parent-child". The ids go into the save request and into the temporary UserInfo.
	 */
	private String pofficeTitle = "";
	private String preOfficeId = "";
	private String officeTitle = "";
	private String officeId = "";
	private String titleId = "";
	private String orderId;
	private String bookId;
	/**
	 * Tells doSuccess what the next result means and tells onClickWheelButton which list to read.
	 * Its values are "price", "order", "book", "title", "save", or empty for the office picker.
	 */
	private String type;
	/**
	 * doSuccess fills these. For rank results only parentDepart and parentDepartId are set. For
	 * office results parentDepart holds the parents and departments[i] holds the children of
	 * parent i, with the Id arrays aligned index for index.
	 */
	private String[] parentDepart;
	private String[] parentDepartId;
	private String[][] departments;
	private String[][] departmentsId;
	/**
	 * Price options stored as maps with "title" and "priceId". Entries of price type "1" go to
	 * bookList and all others go to orderList. doSuccess appends to these lists and never clears
	 * them.
	 */
	List<Map<String, String>> orderList = new ArrayList<Map<String, String>>(); 
	List<Map<String, String>> bookList = new ArrayList<Map<String, String>>(); 
	private TextView doctor_user_info_goodat_name = null;
	private static final int SEARCH_RESULT_GOODAT = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.doctor_user_info);
        
        // initView must run first, because every later step writes to the views it looks up.
        // initData runs after initDefaultTime so that saved start and end times replace the
        // defaults.
        initView();
        initDefaultTime();
        loadPrice();
        initData();
        
    }
    private void initView(){
    	userNameEditText = (EditText) findViewById(R.id.doctor_user_info_name);	
    	hospitalTextView = (TextView) findViewById(R.id.doctor_user_info_hospital_name);
    	officeTextView = (TextView) findViewById(R.id.doctor_user_info_office_name);
    	titleTextView = (TextView) findViewById(R.id.doctor_user_info_title_name);
    	orderTextView = (TextView) findViewById(R.id.doctor_user_info_order);
    	bookTextView = (TextView) findViewById(R.id.doctor_user_info_book);
    	beginTime = (TextView) findViewById(R.id.time_begin);
    	endTime = (TextView) findViewById(R.id.time_end);
    	doctor_user_info_goodat_name = (TextView) findViewById(R.id.doctor_user_info_goodat_name);
    }
    
    private void initDefaultTime(){
    	beginTime.setText(getText(R.string.default_begin_time));
    	endTime.setText(getText(R.string.default_end_time));
    }
	/**
	 * Dispatches the layout's clicks. Each branch that sends a request first sets type so
	 * doSuccess can tell the replies apart. When no network is available the request is simply not
	 * sent.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.price_text:
			type = "order";
			// No request is made here: the lists loaded by loadPrice are shown as they are, and if
			// they are still empty the wheel has no items.
			showWheel(orderList,null,null);
			break;
		case R.id.price_tel:
			type = "book";
			showWheel(bookList,null,null);
			break;
		case R.id.doctor_user_info_office:
			// An empty type marks the office picker. Both onClickWheelButton and the last else
			// branch of doSuccess depend on it.
			type = "";
			// Offices are listed per hospital, so the code is required and is sent as the id query
			// parameter.
			if(StringUtil.isEmpty(hospitalCode)){
				showAlert(getText(R.string.msg_selete_office));
				break;
			}
			if(NetworkUtil.isNetworkAvailable(this)){
				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(
						ServiceConstants.BASEURL
								+ ServiceConstants.GET_HOSPITAL_OFFICE
								+ "?id=" + hospitalCode, null,"正在加载...", "GET");	
			}
			break;
		case R.id.doctor_user_info_title:
			type = "title";
			if(NetworkUtil.isNetworkAvailable(this)){
				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(
						ServiceConstants.BASEURL
						+ ServiceConstants.GET_LIST_TRANK, null,"正在加载...", "GET");	
			}
			break;
		// Opens the specialty editor with the current text. Its reply arrives in onActivityResult
		// under SEARCH_RESULT_GOODAT.
		case R.id.doctor_user_info_goodat:
			Intent intent = new Intent(DoctorUserInfoScreen.this, GoodatScreen.class);
			intent.putExtra("input", doctor_user_info_goodat_name.getText());
			intent.putExtra("type", "GOODAT");
			intent.putExtra("return","com.seldelor.doctor.activity.DoctorUserInfoScreen");
			startActivityForResult(intent, SEARCH_RESULT_GOODAT);
			break;
		case R.id.doctor_user_info_complete:
			type = "save";
			// validate shows its own alert when it fails, so this branch adds no message of its
			// own.
			if(validate()){
				if(NetworkUtil.isNetworkAvailable(this)){
					String userName = userNameEditText.getText().toString();
					Map<String, String> params = new HashMap<String, String>();
					params.put("hospital", hospitalCode);
					params.put("poffice", preOfficeId);
					params.put("office", officeId);
					params.put("realname", userName);
					params.put("rank", titleId);
					// The pickers produce HH:mm, and seconds are appended here, so 09:30 is sent
					// as 09:30:00.
					params.put("start_time", beginTime.getText().toString()+":00");
					params.put("end_time", endTime.getText().toString()+":00");
					params.put("tel_price_id", bookId);
					params.put("talk_price_id", orderId);
					params.put("price", "1");
					// Spaces are removed before the check and before sending. description is
					// included only when StringUtil.checkStr accepts the stripped text.
					if(StringUtil.checkStr(doctor_user_info_goodat_name.getText().toString().replace(" ", ""))){
						params.put("description", doctor_user_info_goodat_name.getText().toString().replace(" ", ""));		
					}
					TimeConsumingTask t = new TimeConsumingTask(this);
					t.execute(
							ServiceConstants.BASEURL
									+ ServiceConstants.POST_DOCTOR_UPDATE,
									params,"正在保存...", "POST");	
				}
			}
			break;
		default:
			break;
		}
		
	}
	/**
	 * Fetches all price options at startup and sets type to "price" so that doSuccess fills
	 * orderList and bookList.
	 */
	private void loadPrice() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this,false);
			t.execute(ServiceConstants.BASEURL
					+ ServiceConstants.GET_DOCTOR_LISTPRICE, null, "", "GET");
			type = "price";
		}
	}
	// 回调方法，从第二个页面回来的时候会执行这个方法
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 根据上面发送过去的请求吗来区别
        if(resultCode != Activity.RESULT_OK)
        	return;
        // Picker replies update the shown label and, for hospitals, the code that the office
        // request and validate read.
        switch (requestCode) {
           
        case SELECT_PROVINCE_REQUEST:
        	hospitalTextView.setText(data.getStringExtra("hospital"));
        	hospitalCode = data.getStringExtra("hospitalCode");
        	break;
        case SEARCH_RESULT:
        	hospitalTextView.setText(data.getStringExtra("hospital"));
        	hospitalCode = data.getStringExtra("hospitalCode");
        	break;
        case SEARCH_RESULT_GOODAT:
    		doctor_user_info_goodat_name.setText(data.getStringExtra("GOODAT"));
    		break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	/**
	 * Reads result by type and shape. It can be a JSONArray of price entries, a save reply whose
	 * JSONObject holds a userinfo object, a JSONArray of ranks, or otherwise a JSONObject whose
	 * offices array lists parents with children arrays.
	 */
	@Override
	protected void doSuccess(Object result) {
		// 价格列表的返回可能晚于用户点击职称或科室(type 已改)，按其内容(price_id)识别
		if("price".equals(type) || result instanceof JSONArray && ((JSONArray) result).optJSONObject(0) != null
				&& ((JSONArray) result).optJSONObject(0).has("price_id")){
			JSONArray data = (JSONArray) result;
			// Each entry needs type, title and price_id. An entry missing one of them is skipped
			// by the catch while the rest still load. For example, {type:"1", title:"X",
			// price_id:"7"} goes to bookList and, when bookId is "7", sets bookTextView to X.
			for (int i = 0; i < data.length(); i++) {
				try {
					JSONObject price = data.getJSONObject(i);
					// This local variable hides the type field. It holds the price kind, not the
					// request kind.
					String type = price.getString("type");
					String title = price.getString("title");
					String priceId = price.getString("price_id");
					Map<String, String> map = new HashMap<String, String>();
					map.put("title", title);
					map.put("priceId", priceId);
					if("1".equals(type)){
						bookList.add(map);
						if(StringUtil.isNotEmpty(bookId)
								&& bookId.equals(priceId))
								bookTextView.setText(title);
					}else{
						orderList.add(map);
						if(StringUtil.isNotEmpty(orderId)
								&& orderId.equals(priceId))
								orderTextView.setText(title);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if("save".equals(type)){
			try {
				// The userinfo object is passed to MessageUtil.parseUserInfo. Then the
				// application-wide UserInfo is fetched, filled from the whole reply by
				// parseDoctorInfo, and stored again.
				MessageUtil.parseUserInfo(((JSONObject)result).getJSONObject("userinfo"), this);
				// 保存到内存
				ApplicationConstants.getInstant(this);
				UserInfo userInfo = ApplicationConstants.getUserInfo();
				MessageUtil.parseDoctorInfo((JSONObject)result, userInfo);
				ApplicationConstants.getInstant(this);
				ApplicationConstants.setUserInfo(userInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This sits outside the try, so the app moves on and closes this screen even when
			// parsing threw.
			Intent intent = new Intent(this, BottomMenuScreen.class);
			startActivity(intent);
			finish();
			
		}else if("title".equals(type)){
			JSONArray rs;
			if (result != null) {
				rs = (JSONArray)result;
				// Rank results reuse parentDepart and parentDepartId and replace any office
				// parents stored there. An entry that fails to parse leaves a null at its index.
				parentDepart = new String[rs.length()];
				parentDepartId = new String[rs.length()];
				if (rs.length() > 0) {
					for(int i = 0; i < rs.length(); i++){							
						try {
							parentDepart[i] = rs.getJSONObject(i).getString("title");
							parentDepartId[i] = rs.getJSONObject(i).getString("id");
						} catch (JSONException e) {
							e.printStackTrace();
						}		
					}
				}
				// Passed as the second argument, so showWheel uses the single wheel.
				showWheel(null, parentDepart, null);								
			}		
		}else{	
			JSONObject rs;
			if (result != null) {
				rs = (JSONObject)result;
				try {
					JSONArray ds = rs.getJSONArray("offices");
					
					// An empty offices array returns before showWheel, so no picker opens and the
					// earlier arrays are kept.
					if (ds.length() > 0) {
						parentDepartId = new String[ds.length()];
						departmentsId = new String[ds
								.length()][];
						parentDepart = new String[ds.length()];
						departments = new String[ds
								.length()][];
						// For example, offices [{title:"A", id:"1", children:[{title:"a1",
						// id:"11"}]}] gives parentDepart ["A"], parentDepartId ["1"], departments
						// [["a1"]] and departmentsId [["11"]].
						for (int i = 0; i < ds.length(); i++) {
							JSONObject theLevle1 = ds.getJSONObject(i);
							parentDepart[i] = theLevle1
									.getString("title");
							parentDepartId[i] = theLevle1
									.getString("id");
							JSONArray children = theLevle1
									.getJSONArray("children");
							String[] child = new String[children
									.length()];
							String[] childId = new String[children
									.length()];
							for (int j = 0; j < children.length(); j++) {
								child[j] = children.getJSONObject(j)
										.getString("title");
								childId[j] = children.getJSONObject(j)
										.getString("id");
							}
							departments[i] = child;
							departmentsId[i] = childId;			
							}					
					} else {
						return;
					}
				} catch (JSONException e) {
					// A JSON error stops filling partway through, but showWheel below still runs
					// with whatever was filled.
					e.printStackTrace();
				}
				showWheel(null, null, parentDepart);								
			}
		}
	}
	/**
	 * Starts the province and hospital chooser. Its reply is handled under SELECT_PROVINCE_REQUEST
	 * in onActivityResult.
	 */
	public void onClickSelectHospital(View view) {
		Intent intent = new Intent(this,
				SelectProvinceScreen.class);
		intent.putExtra("type","PROVINCE");
		intent.putExtra("return","com.seldelor.doctor.activity.DoctorUserInfoScreen");
		startActivityForResult(intent, SELECT_PROVINCE_REQUEST);
	}

	
	
	/**
	 * Checks name, hospital, office and rank in that order and alerts only about the first one
	 * missing. Both the shown text and its stored id must be non-empty, so a label restored
	 * without an id still fails.
	 */
	private boolean validate() {
		String userName = userNameEditText.getText().toString();
		String hospital = hospitalTextView.getText().toString();
		String office = officeTextView.getText().toString();
		String title = titleTextView.getText().toString();
		if(StringUtil.isEmpty(userName)){
			showAlert(getText(R.string.validate_user_name));
		}else if(StringUtil.isEmpty(hospital) || StringUtil.isEmpty(hospitalCode)){
			showAlert(getText(R.string.validate_hospital));
		}else if(StringUtil.isEmpty(office) || StringUtil.isEmpty(preOfficeId) || StringUtil.isEmpty(officeId)){
			showAlert(getText(R.string.validate_office));
		}else if(StringUtil.isEmpty(title) || StringUtil.isEmpty(titleId)){
			showAlert(getText(R.string.validate_title));
		}else{
			return true;
		}
		return false;
	}
	/**
	 * 根据当前选中的科室，更新子科室WHEEL
	 */
	private void updateCities(WheelView city, String departments[][], int index) {
		// Rebuilds the child wheel from departments[index]. If officeTextView already holds
		// "parent-child", the child equal to the text after the first dash is selected; otherwise
		// the first item is selected. For example, "Surgery-Ortho" selects "Ortho" when it is
		// among the children.
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this,
				departments[index]);
		adapter.setItemResource(R.layout.wheel_layout);
		adapter.setItemTextResource(R.id.wheel_name);
		city.setViewAdapter(adapter);

		if (StringUtil.isNotEmpty(officeTextView.getText().toString())) {
			String department = officeTextView.getText().toString().split("-")[1];
			int i = 0;
			for (String c : departments[index]) {
				if (department.equals(c)) {
					city.setCurrentItem(i);
				}
				i++;
			}
		} else {
			city.setCurrentItem(0);
		}
	}
	
	/**
	 * Opens a 24-hour TimePicker for the start or end time, depending on which layout was clicked.
	 * The picker starts at the current time unless the label already holds a time with a colon.
	 */
	public void onClickTime(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.time_dialog, null);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		builder.setView(view);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
				

		if(v.getId() == R.id.time_begin_layout){
			int inType = beginTime.getInputType();
			beginTime.setInputType(InputType.TYPE_NULL);
			beginTime.setInputType(inType);
			String begin = beginTime.getText().toString();
			// Only text containing a colon is parsed, so "08:30" sets hour 8 and minute 30.
			if(begin.split(":").length > 1){
				timePicker.setCurrentHour(Integer.parseInt(begin.split(":")[0]));
				timePicker.setCurrentMinute(Integer.parseInt(begin.split(":")[1]));
			}
			builder.setTitle("选取起始时间");
			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Pads single digits, so hour 7 and minute 5 become "07:05", the HH:mm form
					// that the save request extends with ":00".
					StringBuffer sb = new StringBuffer();
					sb.append(timePicker.getCurrentHour()<10? "0"+timePicker.getCurrentHour() :timePicker.getCurrentHour())
							.append(":")
							.append(timePicker.getCurrentMinute()<10? "0"+timePicker.getCurrentMinute() :timePicker.getCurrentMinute());
					beginTime.setText(sb);
					// After the start time is picked, focus moves to the end time label.
					endTime.requestFocus();
				    dialog.cancel();
				}
				
			});
		}else if(v.getId() == R.id.time_end_layout){
			int inType = endTime.getInputType();
			endTime.setInputType(InputType.TYPE_NULL);
			endTime.setInputType(inType);
			String end = endTime.getText().toString();
			if(end.split(":").length > 1){
				timePicker.setCurrentHour(Integer.parseInt(end.split(":")[0]));
				timePicker.setCurrentMinute(Integer.parseInt(end.split(":")[1]));
			}
			builder.setTitle("选取结束时间");
			builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					StringBuffer sb = new StringBuffer();
					sb.append(timePicker.getCurrentHour()<10? "0"+timePicker.getCurrentHour() :timePicker.getCurrentHour())
							.append(":")
							.append(timePicker.getCurrentMinute()<10? "0"+timePicker.getCurrentMinute() :timePicker.getCurrentMinute());
					endTime.setText(sb);
					dialog.cancel();
				}
				
			});
		}
		// A view that matches neither layout still gets a dialog, but with no title and no
		// positive button.
		Dialog dialog = builder.create();
		dialog.show();
		
	}
	
	
	
	/**
	 * Shows the shared bottom picker, and the first non-null argument decides the mode. A price
	 * list or a flat string array uses the single wheel. Parent offices use two wheels, where the
	 * second shows the children of the first wheel's selection.
	 */
	public void showWheel(List<Map<String, String>> priceList, String[] parentDepartOne,
			String[] parentDepartTwo) {
		// Views and listeners are created only once; later calls only swap adapters and
		// selections.
		if (sigleWheelView == null) {
			sigleWheelView = getLayoutInflater().inflate(
					R.layout.wheel_sigle_new, null);
			wheel_one = (RelativeLayout) sigleWheelView.findViewById(R.id.wheel_one);
			wheelView = (WheelView) sigleWheelView.findViewById(R.id.wheel);
			wheel_two = (LinearLayout)  sigleWheelView.findViewById(R.id.wheel_two);
			wheel_two_a = (WheelView) sigleWheelView.findViewById(R.id.wheel_two_a);
			wheel_two_b = (WheelView) sigleWheelView.findViewById(R.id.wheel_two_b);
			int count = 5;
			wheelView.setVisibleItems(count);
			wheelView.setWheelBackground(R.drawable.wheel_bg_holo);
			wheelView.setWheelForeground(R.drawable.wheel_val_holo);
			wheelView.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);
			wheel_two_a.setVisibleItems(count);
			wheel_two_a.setWheelBackground(R.drawable.wheel_bg_holo);
			wheel_two_a.setWheelForeground(R.drawable.wheel_val_holo);
			wheel_two_a.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);
			wheel_two_b.setVisibleItems(count);
			wheel_two_b.setWheelBackground(R.drawable.wheel_bg_holo);
			wheel_two_b.setWheelForeground(R.drawable.wheel_val_holo);
			wheel_two_b.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);

			// Keeps the child wheel matched to the parent selection whenever the parent changes
			// without a drag in progress.
			wheel_two_a.addChangingListener(new OnWheelChangedListener() {
				public void onChanged(WheelView wheel, int oldValue,
						int newValue) {
					if (!scrolling) {
						updateCities(wheel_two_b,
								departments, newValue);
					}
				}
			});

			wheel_two_a.addScrollingListener(new OnWheelScrollListener() {
				public void onScrollingStarted(WheelView wheel) {
					scrolling = true;
				}

				public void onScrollingFinished(WheelView wheel) {
					scrolling = false;
					updateCities(wheel_two_b,
							departments, wheel_two_a
									.getCurrentItem());
				}
			});
		}
		// The single wheel is reset to the first item on every call, then moved to the entry that
		// matches the current label, if one does.
		wheelView.setCurrentItem(0);
		if(priceList != null){
			wheel_one.setVisibility(View.VISIBLE);
			wheel_two.setVisibility(View.GONE);
			wheelView.setViewAdapter(new PriceAdapter(this,priceList));
			setWheelViewItem(priceList);
		}else if(parentDepartOne != null){
			wheel_one.setVisibility(View.VISIBLE);
			wheel_two.setVisibility(View.GONE);
			wheelView.setViewAdapter(new ParentAdapter(this,parentDepartOne));
			if (StringUtil.isNotEmpty(titleTextView.getText().toString())) {
				String titleStr = titleTextView.getText().toString();
				int i = 0;
				// Looks for the rank title equal to the label. If several match, the last one
				// wins.
				for (String c : parentDepartOne) {
					if (titleStr.equals(c)) {
						wheelView.setCurrentItem(i);
					}
					i++;
				}
			}
		}else if (parentDepartTwo != null){
			wheel_one.setVisibility(View.GONE);
			wheel_two.setVisibility(View.VISIBLE);
			wheel_two_a.setViewAdapter(new ParentAdapter(this,parentDepartTwo));
			
			if (StringUtil.isNotEmpty(officeTextView.getText().toString())) {
				// The text before the first dash selects the parent, and updateCities then picks
				// the child.
				String department = officeTextView.getText().toString().split("-")[0];
				int i = 0;
				for (String c : parentDepartTwo) {
					if (department.equals(c)) {
						wheel_two_a.setCurrentItem(i);
					}
					i++;
				}
			}
			updateCities(wheel_two_b, departments,
					wheel_two_a.getCurrentItem());
		}	
		
		// Created once and reused. The menu key also closes it, and returning false leaves every
		// key to the dialog's default handling.
		if (menuDialog == null) {
			menuDialog = new Dialog(this, R.style.DialogLoading);
			menuDialog.setContentView(sigleWheelView);
			menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU) {
						dialog.dismiss();
					}
					return false;
				}
			});

			menuDialog.getWindow().setGravity(Gravity.BOTTOM);
		}
		menuDialog.show();
	}
	
	
	/**
	 * Wheel adapter over a string array that uses wheel_layout rows with the text in wheel_name.
	 */
	private class ParentAdapter extends AbstractWheelTextAdapter {
		private String[] parent;
		protected ParentAdapter(Context context, String[] parent) {
			super(context, R.layout.wheel_layout, NO_RESOURCE);
			setItemTextResource(R.id.wheel_name);
			this.parent = parent;
		}
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}
		@Override
		public int getItemsCount() {
			return parent.length;
		}
		@Override
		protected CharSequence getItemText(int index) {
			return this.parent[index];
		}
	}
	/**
	 * Uses the same row layout and shows each price map's title.
	 */
	private class PriceAdapter extends AbstractWheelTextAdapter {
		private List<Map<String, String>> priceList;
		protected PriceAdapter(Context context,List<Map<String, String>> priceList) {
			super(context, R.layout.wheel_layout, NO_RESOURCE);
			setItemTextResource(R.id.wheel_name);
			this.priceList = priceList;
		}
		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}
		@Override
		public int getItemsCount() {
			return priceList.size();
		}
		@Override
		protected CharSequence getItemText(int index) {
			return this.priceList.get(index).get("title");
		}
	}
	/**
	 * Places the single wheel on the price whose title matches the current order or book label.
	 */
	private void setWheelViewItem(List<Map<String, String>> priceList) {
		String value = "";
		if("order".equals(type)){
			value = orderTextView.getText().toString();
		}else if("book".equals(type)){
			value = bookTextView.getText().toString();
		}
		wheelView.setCurrentItem(getValueIndex(priceList, value));
	}
	/**
	 * Returns the index of the first title equal to value, or 0 when value is empty or not found.
	 * For example, "B" in titles [A, B] gives 1.
	 */
	private int getValueIndex(List<Map<String, String>> priceList, String value) {
		if (StringUtil.isNotEmpty(value)) {
			int i = 0;
			for (Map<String, String> map : priceList) {
				if (value.equals(map.get("title"))) {
					return i;
				}
				i++;
			}
		}
		return 0;
	}
	/**
	 * The confirm button copies the selection into the label and id for the active type. Every
	 * click, confirm or not, closes the dialog.
	 */
	public void onClickWheelButton(View view) {	
		if(view.getId() == R.id.wheel_yes){
			int selectItem = wheelView.getCurrentItem();
			// The size checks skip indexes beyond the list, so confirming on an empty list keeps
			// the old values.
			if("order".equals(type) && selectItem < orderList.size()){
				orderId = orderList.get(selectItem).get("priceId");
				orderTextView.setText(orderList.get(selectItem).get("title"));
			}else if("book".equals(type) && selectItem < bookList.size()){
				bookId = bookList.get(selectItem).get("priceId");
				bookTextView.setText(bookList.get(selectItem).get("title"));
			}else if("title".equals(type)){
				titleTextView.setText(parentDepart[selectItem]);				
				titleId = parentDepartId[selectItem];
			}else if(TextUtils.isEmpty(type) && departments[wheel_two_a.getCurrentItem()].length > 0){
        		String parent = parentDepart[wheel_two_a.getCurrentItem()]+"-"+departments[wheel_two_a.getCurrentItem()][wheel_two_b.getCurrentItem()];
        		pofficeTitle = parentDepart[wheel_two_a.getCurrentItem()] ;
        		officeTitle = departments[wheel_two_a.getCurrentItem()] [wheel_two_b.getCurrentItem()];
        		preOfficeId = parentDepartId[wheel_two_a.getCurrentItem()] ;
        		officeId =  departmentsId[wheel_two_a.getCurrentItem()] [wheel_two_b.getCurrentItem()];
        		officeTextView.setText(parent);
			}
        }
		if (menuDialog != null) {
			menuDialog.dismiss();
		}
		
	}
	/**
	 * Before going back, copies every entered value and id into a temporary UserInfo in
	 * ApplicationConstants, so initData can refill the form when the screen opens again.
	 */
	@Override
	public void onClickTopBack(View view) {
		UserInfo userInfo = new UserInfo();
		userInfo.setRealName(userNameEditText.getText().toString());
		DoctorInfo doctorInfo = new DoctorInfo();
		Hospital hospital = new Hospital();
		hospital.setHospital(hospitalTextView.getText().toString());
		hospital.setHospitalId(hospitalCode);
		doctorInfo.setHospital(hospital);
		Poffice poffice = new Poffice();
		poffice.setId(preOfficeId);
		poffice.setTitle(pofficeTitle);
		doctorInfo.setPoffice(poffice);
		Office office = new Office();
		office.setId(officeId);
		office.setTitle(officeTitle);
		doctorInfo.setOffice(office);
		Rank rank = new Rank();
		rank.setId(titleId);
		rank.setTitle(titleTextView.getText().toString());
		doctorInfo.setRank(rank);
		doctorInfo.setTalkPrice(orderTextView.getText().toString());
		doctorInfo.setTalkPriceId(orderId);
		doctorInfo.setTelPriceId(bookId);
		doctorInfo.setTelPrice(bookTextView.getText().toString());
		doctorInfo.setStartTime(beginTime.getText().toString());
		doctorInfo.setEndTime(endTime.getText().toString());
		userInfo.setDoctorInfo(doctorInfo);
		ApplicationConstants.getInstant(this);
		ApplicationConstants.setTempUserInfo(userInfo);
		super.onClickTopBack(view);
	}
	/**
	 * Restores the temporary UserInfo field by field and skips empty values, so the defaults from
	 * initDefaultTime and the empty ids stay in place.
	 */
	private void initData(){
		ApplicationConstants.getInstant(this);
		UserInfo userInfo = ApplicationConstants.getTempUserInfo();
		if(userInfo != null){
			if(StringUtil.isNotEmpty(userInfo.getRealName())){
				userNameEditText.setText(userInfo.getRealName());
			}
			if(userInfo.getDoctorInfo() != null){
				DoctorInfo doctorInfo = userInfo.getDoctorInfo();
				if(doctorInfo.getHospital() != null){
					if(StringUtil.isNotEmpty(doctorInfo.getHospital().getHospital())){
						hospitalTextView.setText(doctorInfo.getHospital().getHospital());
					}
					if(StringUtil.isNotEmpty(doctorInfo.getHospital().getHospitalId())){
						hospitalCode = doctorInfo.getHospital().getHospitalId();
					}
				}
				if(doctorInfo.getPoffice() != null){
					if(StringUtil.isNotEmpty(doctorInfo.getPoffice().getId())){
						preOfficeId = doctorInfo.getPoffice().getId();
					}
					if(StringUtil.isNotEmpty(doctorInfo.getPoffice().getTitle())){
						pofficeTitle = doctorInfo.getPoffice().getTitle();
					}
				}if(doctorInfo.getOffice() != null){
					if(StringUtil.isNotEmpty(doctorInfo.getOffice().getId())){
						officeId = doctorInfo.getOffice().getId();
					}
					if(StringUtil.isNotEmpty(doctorInfo.getOffice().getTitle())){
						officeTitle = doctorInfo.getOffice().getTitle();
					}
				}
				// The office label is shown only when both titles exist, for example "Surgery" and
				// "Ortho" give "Surgery-Ortho".
				if(StringUtil.isNotEmpty(pofficeTitle) && StringUtil.isNotEmpty(officeTitle)){
					officeTextView.setText(pofficeTitle+"-"+officeTitle);
				}
				if(doctorInfo.getRank() != null){
					if(StringUtil.isNotEmpty(doctorInfo.getRank().getId())){
						titleId = doctorInfo.getRank().getId();
					}
					if(StringUtil.isNotEmpty(doctorInfo.getRank().getTitle())){
						titleTextView.setText(doctorInfo.getRank().getTitle());
					}
				}
				// Price labels are restored here. The price reply can also set them later when an
				// entry's price_id equals orderId or bookId.
				if(StringUtil.isNotEmpty(doctorInfo.getTalkPrice())){
					orderTextView.setText(doctorInfo.getTalkPrice());
				}
				if(StringUtil.isNotEmpty(doctorInfo.getTalkPriceId())){
					orderId= doctorInfo.getTalkPriceId();
				}
				if(StringUtil.isNotEmpty(doctorInfo.getTelPriceId())){
					bookId = doctorInfo.getTelPriceId();
				}
				if(StringUtil.isNotEmpty(doctorInfo.getTelPrice())){
					bookTextView.setText(doctorInfo.getTelPrice());
				}
				if(StringUtil.isNotEmpty(doctorInfo.getStartTime())){
					beginTime.setText(doctorInfo.getStartTime());
				}
				if(StringUtil.isNotEmpty(doctorInfo.getEndTime())){
					endTime.setText(doctorInfo.getEndTime());
				}			
			}	
		}		
	}
}
