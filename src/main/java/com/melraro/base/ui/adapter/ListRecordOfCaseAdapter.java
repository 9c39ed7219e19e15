/*
 * Renders a list of case-record fields, each a JSONObject with fieldname, attr_val and kind, and
 * uses kind to choose per row among a label (text2), an edit box (edit1) and an image. Typed text
 * goes from each row's TextWatcher into itemValueMaps and, as a Message, to mHandler. mHandler
 * starts an UpdateField task that sends the value, wrapped by getJsonStr, to
 * CaseJsonService.updateText under record_id. keyList must line up with dataList position for
 * position. After binding, refreshItemData lets a stored value in itemValueMaps override what a
 * row shows.
 */
package com.melraro.base.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.model.KeyItem;
import com.melraro.base.net.service.CaseJsonService;
import com.melraro.base.utils.JSONUtil;
import com.melraro.base.utils.LogUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 病例记录
 * 
 */

public class ListRecordOfCaseAdapter extends BaAdapter<JSONObject> {
	private static final String TAG = "ListRecordOfCaseAdapter";

	/**
	 * Field keys parallel to dataList: entry i is the key for row i, both in the text watcher and
	 * in refreshItemData.
	 */
	private ArrayList<KeyItem> keyList;
	private String hospitalCode;
	/**
	 * Record identifier sent with every updateText call; set it through setParams before any edit
	 * is saved.
	 */
	private String record_id;
	private CaseJsonService mCaseJsonService;
	private Context mContext;
	/**
	 * Map of field key to last typed value, written by the watcher and read by refreshItemData, so
	 * typed values survive when a row is rebuilt.
	 */
	private Map<String, String> itemValueMaps;

	public ListRecordOfCaseAdapter(Context con) {
		super(con);
		mContext = con;
		mCaseJsonService = new CaseJsonService(con);
	}

	/**
	 * Keeps the caller's map object itself, so the caller sees every value the watcher puts into
	 * it.
	 */
	public void setItemValue(Map<String, String> itemValueMaps) {
		this.itemValueMaps = itemValueMaps;
	}

	public String getHospitalCode() {
		return hospitalCode;
	}

	public void setData(ArrayList<JSONObject> dataList) {
		super.setData(dataList);
	}

	public void setKeyList(ArrayList<KeyItem> keyList) {
		this.keyList = keyList;
	}

	/**
	 * A null dataList counts as an empty list.
	 */
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	public void setParams(String record_id) {
		this.record_id = record_id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder vh = new ViewHolder();
		// A fresh row is inflated on every call, so each EditText carries only the one TextWatcher
		// that bindViewData adds.
		convertView = mInflater.inflate(R.layout.record_case_listview_item,
				null);
		vh.text1 = (TextView) convertView.findViewById(R.id.text1);
		vh.text2 = (TextView) convertView.findViewById(R.id.text2);
		vh.edit1 = (EditText) convertView.findViewById(R.id.edit1);
		vh.img1 = (ImageView) convertView.findViewById(R.id.img1);
		// Order matters: bindViewData sets visibility by kind, then refreshItemData may replace it
		// with a stored value.
		bindViewData(position, vh);
		refreshItemData(position, vh);
		return convertView;
	}

	private void bindViewData(final int position, final ViewHolder vh) {
		JSONObject jsonObj = dataList.get(position);
		String fieldName = jsonObj.optString("fieldname");
		String attr_val = jsonObj.optString("attr_val");
		vh.text1.setText(fieldName + "");
		// optInt gives 0 for a missing kind; a kind matching no case keeps the visibility from the
		// item layout.
		int kind = jsonObj.optInt("kind");
		final EditText edit1 = vh.edit1;
		switch (kind) {
		case 1:
			vh.text2.setVisibility(View.GONE);
			vh.edit1.setVisibility(View.VISIBLE);
			vh.img1.setVisibility(View.GONE);
			break;
		case 2:
			vh.text2.setVisibility(View.VISIBLE);
			vh.edit1.setVisibility(View.GONE);
			vh.img1.setVisibility(View.GONE);
			vh.text2.setTextColor(mContext.getResources().getColor(
					R.color.blue_color));
			// When StringUtil.checkStr accepts attr_val the link reads 查看 (view), otherwise 编辑
			// (edit).
			if (StringUtil.checkStr(attr_val))
				vh.text2.setText("查看");
			else
				vh.text2.setText("编辑");
			break;
		case 3:
			vh.text2.setVisibility(View.VISIBLE);
			vh.edit1.setVisibility(View.GONE);
			vh.img1.setVisibility(View.GONE);
			vh.text2.setTextColor(mContext.getResources().getColor(
					R.color.blue_color));
			if (StringUtil.checkStr(attr_val))
				vh.text2.setText("查看");
			else
				vh.text2.setText("编辑");
			break;
		case 4:
			// INVISIBLE, unlike GONE, keeps the image's space in the row.
			vh.img1.setVisibility(View.INVISIBLE);
			// Example: attr_val {"text":"abc"} shows the label "abc"; an empty or non-JSON
			// attr_val gives null, so the edit box is shown instead.
			String valueText = parseAttrVal(attr_val);
			if (StringUtil.checkStr(valueText)) {
				vh.text2.setVisibility(View.VISIBLE);
				vh.edit1.setVisibility(View.GONE);
				vh.text2.setText(valueText);
			} else {
				vh.text2.setVisibility(View.GONE);
				vh.edit1.setVisibility(View.VISIBLE);
				vh.edit1.setFocusableInTouchMode(true);
				vh.edit1.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						switch (keyCode) {
						// Moves the cursor to the start; returning false lets the key event
						// continue to default handling.
						case KeyEvent.KEYCODE_UNKNOWN:
							edit1.setSelection(0);
							edit1.setCursorVisible(true);
							break;
						default:
							break;
						}
						return false;
					}
				});
			}
			break;
		case 5:
			text2State(vh, attr_val);
			vh.edit1.setVisibility(View.GONE);
			vh.img1.setVisibility(View.VISIBLE);
			break;
		case 6:
			text2State(vh, attr_val);
			vh.edit1.setVisibility(View.GONE);
			vh.img1.setVisibility(View.VISIBLE);
			break;
		case 7:
			text2State(vh, attr_val);
			vh.edit1.setVisibility(View.GONE);
			vh.img1.setVisibility(View.VISIBLE);
			break;
		}
		// The watcher is attached for every kind, even where edit1 stays hidden.
		vh.edit1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String value = s.toString();
				// position is the captured row index, so keyList needs an entry for every row that
				// can be typed in.
				String key = keyList.get(position).key;
				if (itemValueMaps != null) {
					itemValueMaps.put(key, value);
				}
				// Each text change posts one message, and each message becomes its own save
				// request.
				Message msg = new Message();
				msg.what = 1;
				Bundle b = new Bundle();
				b.putString("field", key);
				// The text is sent wrapped in the JSON envelope built by getJsonStr, not as plain
				// text.
				b.putString("fieldValue", getJsonStr(value));
				msg.obj = b;
				mHandler.sendMessage(msg);
			}

		});
	}

	/**
	 * Used for kinds 5 to 7: shows the text field parsed from attr_val, or 请选择 (please select)
	 * when attr_val is empty or not brace-delimited, or when its text is empty.
	 */
	public void text2State(ViewHolder vh, String attr_val) {
		if (StringUtil.checkStr(attr_val)) {
			vh.text2.setVisibility(View.VISIBLE);
			String valueText = parseAttrVal(attr_val);
			if (StringUtil.checkStr(valueText)) {
				vh.text2.setText(valueText);
			} else {
				vh.text2.setText("请选择");
			}
		} else {
			vh.text2.setVisibility(View.VISIBLE);
			vh.text2.setText("请选择");
		}
	}

	/**
	 * Like parseAttrVal but without the brace check; a parse failure is printed and null is
	 * returned.
	 */
	private String getItemTextValue(String attr_val) {
		String text = null;
		try {
			JSONObject jsonObj = new JSONObject(attr_val);
			text = jsonObj.optString("text");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Needs keyList and itemValueMaps both non-empty. A non-empty stored value for this row's key
	 * turns the row into a read-only label; an empty value leaves the bound state.
	 */
	private void refreshItemData(int position, ViewHolder vh) {
		if (keyList != null && keyList.size() > 0 && itemValueMaps != null
				&& itemValueMaps.size() > 0) {
			KeyItem item = keyList.get(position);
			String key = item.key;
			if (itemValueMaps.containsKey(key)) {
				String value = itemValueMaps.get(key);
				if (StringUtil.checkStr(value)) {
					vh.edit1.setVisibility(View.GONE);
					vh.text2.setVisibility(View.VISIBLE);
					vh.text2.setText(value);
				}
			}
		}
	}

	/**
	 * Example for "abc": text "abc", an empty pictures array from listToJsonArray(null), an empty
	 * extid, and an audio object with empty url and duration "0". Returns null if a put throws.
	 */
	public String getJsonStr(String text) {
		String jsonStr = null;
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("url", "");
		maps.put("duration", "0");
		JSONObject jsonObj = JSONUtil.mapToJson(maps);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("text", text);
			jsonObject.put("pictures", JSONUtil.listToJsonArray(null));
			jsonObject.put("extid", "");
			jsonObject.put("audio", jsonObj);
			jsonStr = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * Receives what=1 messages from the text watchers; the Bundle carries the field key and its
	 * JSON value.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Bundle b = null;
				if ((b = (Bundle) msg.obj) != null) {
					String field = b.getString("field");
					String fieldValue = b.getString("fieldValue");
					LogUtil.d(TAG, "发送请求==field is " + field
							+ ",fieldValue is " + fieldValue);
					new UpdateField(field, fieldValue).execute();
				}
				break;
			}
		};
	};

	/**
	 * Calls updateText in the background and reports only failure; success shows nothing.
	 */
	private class UpdateField extends AsyncTask<Void, Void, Boolean> {
		String field;
		String fieldValue;

		UpdateField(String field, String fieldValue) {
			this.field = field;
			this.fieldValue = fieldValue;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return mCaseJsonService.updateText(record_id, field, fieldValue);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A false result shows the toast 保存失败~ (save failed).
			if (!result) {
				ToastUtil.showToast(mContext, 0, "保存失败~", true);
			}
		}
	}

	/**
	 * Parses only when attr_val starts with { or ends with }; other text or malformed JSON returns
	 * null. Example: {"text":"x"} gives x, plain x gives null.
	 */
	private String parseAttrVal(String attr_val) {
		String text = null;
		if (StringUtil.checkStr(attr_val)) {
			if (attr_val.startsWith("{") || attr_val.endsWith("}")) {
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(attr_val);
					text = jsonObj.optString("text");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return text;
	}

	/**
	 * Holds one row's views for the bind and refresh steps.
	 */
	static final class ViewHolder {
		TextView text1;
		TextView text2;
		EditText edit1;
		ImageView img1;
	}
}
