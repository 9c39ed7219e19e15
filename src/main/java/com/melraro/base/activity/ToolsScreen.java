/*
 * Shows a grid of tools fetched from the server and opens the chosen tool according to its
 * protocol string. initData starts a GET request when the network is up. doSuccess turns the JSON
 * array into maps held in itemList, which ToolItemAdapter shares by reference. A click opens an
 * internal screen, a web page or a generic view intent, depending on the protocol.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNomalActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.ImageManager;
import com.melraro.base.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolsScreen extends BaseNomalActivity {

	private GridView gridView;
	private ToolItemAdapter toolItemAdapter;
	private List<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tools);
		gridView = (GridView) findViewById(R.id.tools_gridview);

		// Keys icon and title map to the image and title views in that order; ToolItemAdapter
		// relies on from[0] and to[0] being the image.
		toolItemAdapter = new ToolItemAdapter(ToolsScreen.this, itemList, R.layout.tools_item,
				new String[] { "icon", "title" }, new int[] { R.id.tools_image, R.id.tools_title });
		gridView.setAdapter(toolItemAdapter);
		gridView.setOnItemClickListener(new ItemClickListener());
		initData();
	}

	private void initData() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_TOOLS_LIST, null, "正在加载...", "GET");
		}
	}

	@Override
	protected void doSuccess(Object obj) {
		JSONArray items;
		try {
			items = (JSONArray) obj;
			// The list is cleared and refilled in place because the adapter holds this same
			// instance.
			itemList.clear();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);

				HashMap<String, Object> itemMap = new HashMap<String, Object>();
				// Missing or null fields become empty strings, so the click handler and adapter
				// can call toString on every value.
				itemMap.put("tool_id", item.isNull("tool_id") ? "" : item.getString("tool_id"));
				itemMap.put("title", item.isNull("title") ? "" : item.getString("title"));
				itemMap.put("icon", item.isNull("icon") ? "" : item.getString("icon"));
				itemMap.put("protocol", item.isNull("protocol") ? "" : item.getString("protocol"));
				itemList.add(itemMap);
			}
			toolItemAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 自定义Item点击监听器
	 * 
	 * 
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Item maps come from doSuccess, so every key is present.
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
			String protocol = item.get("protocol").toString();

			if (protocol.startsWith("seldelor")) {
				if (protocol.equals("seldelor://tool/open/1000")) {
					Intent intent;
					try {
						intent = new Intent(ToolsScreen.this, Class.forName("com.seldelor.patients.activity.MyCaseActivity"));
						startActivity(intent);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Web links open inside WebScreen; any other non-empty protocol goes to the system
				// as ACTION_VIEW, and an empty protocol is ignored.
				if(protocol.startsWith("http") || protocol.startsWith("https")){
				Intent intent = new Intent(ToolsScreen.this, WebScreen.class);
				intent.putExtra("type", "link");
				intent.putExtra("title", item.get("title").toString());
				intent.putExtra("url", protocol);
				startActivity(intent);
				}else if(protocol.length() > 0){
					Uri u = Uri.parse(protocol);
					Intent i = new Intent(Intent.ACTION_VIEW, u);
					startActivity(i);
				}
			}

		}
	}

	class ToolItemAdapter extends SimpleAdapter {
		private Context context;
		private LayoutInflater mInflater; // 装载器
		private int resource; // 资源
		private List<HashMap<String, Object>> itemList;
		private String[] from;
		private int[] to;

		@SuppressWarnings("unchecked")
		public ToolItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
				int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			mInflater = LayoutInflater.from(context);
			this.resource = resource;
			// Keeps the list as it was passed in, the same instance as the screen's itemList.
			itemList = (List<HashMap<String, Object>>) (List) data;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			HashMap<String, Object> itemMap = itemList.get(position);
			// Rows are reused when convertView is given, so both views are rebound below on every
			// call.
			if (convertView == null) {
				convertView = mInflater.inflate(resource, parent, false);
			}
			// The icon URL from from[0] goes to ImageManager together with the tool_case drawable.
			ImageView imageView = (ImageView) convertView.findViewById(to[0]);
			TextView textView = (TextView) convertView.findViewById(to[1]);
			// 使用ImageManager异步加载图片
			ImageManager.from(context).displayImage(imageView, itemMap.get(from[0]).toString(), R.drawable.tool_case);
			textView.setText(itemMap.get(from[1]).toString());
			return convertView;
		}
	}

}
