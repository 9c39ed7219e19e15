/*
 * Shows a list of JSON field entries, one row per entry, and picks the layout from the entry's
 * kind. Kind 2 shows a grid of images, kind 3 an audio row with a play control, and kind 4 or any
 * other value a label with an optional text line. Each row's attr_val goes through parseAttrVal,
 * which writes the shared fields text, imgUrls, audioUrl and audioDuration. getView reads those
 * fields afterwards, so for each row the parsing must come before the reads. Playback goes through
 * one MediaRecordUtil, and playingRecord tracks which row's control is active.
 */
package com.melraro.base.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnerel.download.ImageLoad;
import com.melraro.base.R;
import com.melraro.base.utils.LogUtil;
import com.melraro.base.utils.MediaRecordUtil;
import com.melraro.base.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BingchenDetailAdapter extends BaseAdapter{
	private static final String TAG = "BingchenDetailAdapter";
	private LayoutInflater mInflater;
	private ImageLoad mImageLoad;
	private Context mContext;
	private ArrayList<JSONObject> dataList;
	/**
	 * The clicked play_record view of the row now playing, or null; it is compared by identity on
	 * the next click.
	 */
	private  View playingRecord = null;// 正在播放的录音行
	/**
	 * Counts getView calls for the log line only.
	 */
	private int viewCount = 0;
	/**
	 * Written by parseAttrVal from the JSON text key and reset to null for non-JSON values;
	 * getView reads it right after parsing.
	 */
	String text = null;
	ArrayList<String> imgUrls = null;
	private String audioUrl = null;
	/**
	 * Like audioUrl, it is overwritten only when the parsed JSON has an audio object.
	 */
	long audioDuration;
	private MediaRecordUtil  recordUtil;
	public BingchenDetailAdapter(Context con,ImageLoad imgloLoad) {
		this.mContext = con;
		this.mInflater = LayoutInflater.from(con);
		this.mImageLoad = imgloLoad;
		recordUtil = new MediaRecordUtil(mContext);
	}
	
	/**
	 * Keeps the list reference as given and logs each entry; a null list makes getCount return 0.
	 */
	public void setData(ArrayList<JSONObject> data){
		this.dataList = data;
		if(dataList != null){
			for( int i = 0; i < dataList.size(); i++){
				JSONObject obj = dataList.get(i);
				LogUtil.d("HHH", "i is "+i +",obj is "+obj);
			}
		}
	}
	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		viewCount++;
		JSONObject jsonObj = dataList.get(position);
		int kind = jsonObj.optInt("kind");
		String fieldname = jsonObj.optString("fieldname");
		String attr_val = jsonObj.optString("attr_val");
		
		LogUtil.d(TAG, "kind is "+kind+",jsonObj is "+jsonObj+ ",i is "+viewCount);
		if(2 == kind){//图片
			parseAttrVal(attr_val);
			// A new view is inflated on every call, so convertView is never reused and each row
			// gets fresh listeners.
			convertView = mInflater.inflate(R.layout.bingchen_detail_img_item, null);
			TextView text1 = (TextView)convertView.findViewById(R.id.text1);
			GridView img_gridview = (GridView)convertView.findViewById(R.id.img_gridview);
			// imgUrls is null when the JSON has no non-empty pictures array.
			img_gridview.setAdapter(new ImgGridAdapter(mContext, imgUrls, mImageLoad));
			text1.setText(fieldname+"");
		}else if(3 == kind){//录音
			parseAttrVal(attr_val);
			convertView = mInflater.inflate(R.layout.bingchen_detail_audio_item, null);
			TextView text1 = (TextView)convertView.findViewById(R.id.text1);
			View  play_record = convertView.findViewById(R.id.play_record);
			final ImageView play_img = (ImageView)  convertView.findViewById(R.id.play_img);
			TextView audio_time_text=(TextView) convertView.findViewById(R.id.audio_time_text);
			// For example, a duration of 12 shows as 录音12''.
			audio_time_text.setText("录音"+audioDuration+"\'\'");
			text1.setText(fieldname+"");
			// Points recordUtil at this row's icon when the row is bound; the click handler points
			// it again so that the icon that changes belongs to the clicked row.
			recordUtil.setImageView(play_img);
			// Copied now because audioUrl is overwritten when later rows are parsed.
			final String audio_url = audioUrl;
			play_record.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicking the playing row stops it. Clicking another row stops whatever is
					// playing, then starts this one and swaps its icon to pause.
					if(playingRecord == v){
						playingRecord = null;
						recordUtil.stopPlayAudio();
						play_img.setImageResource(R.drawable.play);
					}else{
						recordUtil.stopPlayAudio();
						playingRecord = v;
						recordUtil.setImageView(play_img);
						play_img.setImageResource(R.drawable.pause);
						recordUtil.playAudio(audio_url);
					}
				}
			});
		}else if(4 == kind){
			convertView = mInflater.inflate(R.layout.bingchen_detail_text_item2, null);
			TextView text1 = (TextView)convertView.findViewById(R.id.text1);
			TextView text2 = (TextView)convertView.findViewById(R.id.text2);
			text1.setText(fieldname+"");
			parseAttrVal(attr_val);
			if(StringUtil.checkStr(text)){
				text2.setVisibility(View.VISIBLE);
				text2.setText(text);
			}else{
				text2.setVisibility(View.GONE);
			}
		}else {//普通文本
			convertView = mInflater.inflate(R.layout.bingchen_detail_text_item, null);
			TextView text1 = (TextView)convertView.findViewById(R.id.text1);
			TextView text2 = (TextView)convertView.findViewById(R.id.text2);
			text1.setText(fieldname+"");
			// A plain value comes back as etext, while a JSON value returns null and leaves its
			// text key in text. For example, abc shows abc, while {"text":"hi"} shows hi.
			String etext = parseAttrVal(attr_val);
			if(StringUtil.checkStr(etext)){
				text2.setVisibility(View.VISIBLE);
				text2.setText(etext);
			}else if(StringUtil.checkStr(text)){
				text2.setVisibility(View.VISIBLE);
				text2.setText(text);
			}
			else{
				text2.setVisibility(View.GONE);
			}
			
		}
		return convertView;
	}
	
	/**
	 * Returns null rather than an empty list when the array is null or empty; otherwise returns
	 * each element as a string.
	 */
	private ArrayList<String> getImgUrlsList(JSONArray array){
		ArrayList<String> list = null;
		if(array != null && array.length() > 0){//如果有图片json数组
			list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.optString(i));
			}
		}
		return list;
	}
	
	// 解析 JSON 格式的值并填充字段；非 JSON 的值原样返回
	private String parseAttrVal(String attr_val){
		String etext = null;
		JSONObject jsonObject = null;
		if(StringUtil.checkStr(attr_val)){
			// Treated as JSON if it starts with { or ends with }; a parse failure is printed,
			// etext stays null and the fields keep their values from earlier rows.
			if(attr_val.startsWith("{") || attr_val.endsWith("}")){
				try {
					jsonObject = new JSONObject(attr_val);
					// optString yields an empty string when the key is missing.
					text = jsonObject.optString("text");
					JSONArray pictures = jsonObject.optJSONArray("pictures");
					imgUrls = getImgUrlsList(pictures);
					JSONObject audio = jsonObject.optJSONObject("audio");
					if(audio != null){
						audioUrl = audio.optString("url");
						audioDuration = audio.optInt("duration");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				etext = attr_val;
				// Clears only text; imgUrls and the audio fields are left as they were.
				resetData();
			}
		}
		return etext;
	}
	
	private void resetData(){
		text = null;
	}
	
}
