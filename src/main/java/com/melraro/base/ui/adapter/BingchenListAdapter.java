/*
 * Shows a list of case records, each row giving a category and creation time under a colored
 * divider, with a detail panel that expands on tap. Tapping a collapsed row runs
 * AsyBingchenDetail, which fetches that record's fields through CaseJsonService in the background,
 * sorts them by their sort value and hands them to bindDetailViewData. For each field,
 * parseAttrVal first splits its attr_val into the shared text, imgUrls, audioUrl and audioDuration
 * fields, and the layout and helper methods that follow read those fields, so parsing must come
 * before any view is built for that field. The record id stored as the tag of a row's detail panel
 * ties the panel to one record, so recycled rows collapse and late fetch results for another
 * record are dropped.
 */
package com.melraro.base.ui.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnerel.download.ImageLoad;
import com.melraro.base.R;
import com.melraro.base.activity.PhotoBrowserScreen;
import com.melraro.base.model.KeyItem;
import com.melraro.base.model.RecordOfCase;
import com.melraro.base.net.service.CaseJsonService;
import com.melraro.base.utils.AudioUtil;
import com.melraro.base.utils.JSONUtil;
import com.melraro.base.utils.LogUtil;
import com.melraro.base.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows come from the dataList held by BaAdapter, and mInflater also comes from that base class.
 */
public class BingchenListAdapter extends BaAdapter<RecordOfCase> {
    private final static String TAG = "BingchenListAdapter";
    private Context mContext;
    private CaseJsonService mCaseService;
    /**
     * Shared with every ImgGridAdapter built for the detail panels.
     */
    private ImageLoad mImageLoad;
    /**
     * Dialog of the detail fetch in progress; onPreExecute sets it, and onPostExecute dismisses it
     * and clears it.
     */
    private ProgressDialog pdialog;
    private BingchenDetailAdapter mBingchenDetailAdapter;
    /**
     * Player for audio fields; bindDetailViewData replaces it with a new instance each time it
     * fills a panel, so stopAudioPlay and every play button act on the latest one.
     */
    private AudioUtil mAudioUtil;

    public BingchenListAdapter(Context con, ImageLoad imgloLoad) {
        super(con);
        mContext = con;
        mCaseService = new CaseJsonService(con);
        mImageLoad = imgloLoad;
        mBingchenDetailAdapter = new BingchenDetailAdapter(mContext, mImageLoad);
    }

    /**
     * Does nothing until a panel has been filled, since mAudioUtil stays null before then.
     */
    public void stopAudioPlay() {
        if (mAudioUtil != null && mAudioUtil.isPlaying) {
            mAudioUtil.stopPlay();
        }
    }

    @Override
    public void setData(ArrayList<RecordOfCase> dataList) {
        super.setData(dataList);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bingchen_list_item, null);
            vh = new ViewHolder();
            vh.divider_text = (TextView) convertView
                    .findViewById(R.id.divider_text);
            vh.chakan_detail = convertView.findViewById(R.id.chakan_detail);
            vh.text1 = (TextView) convertView.findViewById(R.id.text1);
            vh.text2 = (TextView) convertView.findViewById(R.id.text2);
            vh.right_img = (ImageView) convertView.findViewById(R.id.right_img);
            vh.bingcheng_detail_viewgroup = (LinearLayout) convertView
                    .findViewById(R.id.bingcheng_detail_viewgroup);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Cycles the divider color by one-based row number: even numbers divisible by 4 get gray,
        // other even ones blue, odd ones divisible by 3 orange, other odd ones green. For example
        // positions 0, 1, 2, 3 are rows 1 to 4 and get green, blue, orange, gray, and position 8
        // (row 9) is orange.
        if ((position + 1) % 2 == 0) {
            if ((position + 1) % 4 == 0) {
                vh.divider_text.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.list_divider_gray_color));
            } else {
                vh.divider_text.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.list_divider_blue_color));
            }
        } else {
            if ((position + 1) % 3 == 0) {
                vh.divider_text.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.list_divider_orange_color));
            } else {
                vh.divider_text.setBackgroundColor(mContext.getResources()
                        .getColor(R.color.list_divider_green_color));
            }
        }
        bindViewData(position, vh);
        return convertView;
    }

    /**
     * Fills a row from its record and wires the detail toggle; the panel's tag holds the record id
     * it was last bound to.
     */
    private void bindViewData(int position, ViewHolder vh) {
        RecordOfCase item = dataList.get(position);
        // Concatenation turns the id into a string so it can be compared with the panel's tag and
        // passed to the fetch task.
        final String record_id = item.record_id + "";
        String catname = item.catname;
        String created_time = item.created_time;

        vh.text2.setText(catname + "");
        vh.text1.setText(created_time + "");

        final LinearLayout bingcheng_detail_viewgroup = vh.bingcheng_detail_viewgroup;
        // A row rebound to the same record keeps its panel open or closed as it was.
        if (!record_id.equals(bingcheng_detail_viewgroup.getTag())) {// 复用的行换了记录时收起
            bingcheng_detail_viewgroup.setTag(record_id);
            bingcheng_detail_viewgroup.setVisibility(View.GONE);
            vh.right_img.setImageResource(R.drawable.page_close);
        }
        final ViewHolder finalvh = vh;
        vh.chakan_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is read at click time: an open panel just collapses, while a closed
                // one is fetched again on every opening and shown only once that fetch returns.
                if (bingcheng_detail_viewgroup.getVisibility() == View.VISIBLE) {
                    bingcheng_detail_viewgroup.setVisibility(View.GONE);
                    finalvh.right_img.setImageResource(R.drawable.page_close);
                } else {
                    new AsyBingchenDetail(finalvh, record_id).execute();
                }
            }
        });
    }

    /**
     * Rebuilds the detail panel with one child view per field, in list order; a null or empty list
     * leaves the panel and the player untouched.
     */
    public void bindDetailViewData(ViewHolder vh, ArrayList<JSONObject> valueList) {
        if (valueList != null && valueList.size() > 0) {
            mAudioUtil = new AudioUtil(mContext);
            // Clears views from an earlier opening so fields are not added twice.
            if (vh.bingcheng_detail_viewgroup.getChildCount() > 0) {
                vh.bingcheng_detail_viewgroup.removeAllViews();
            }
            View convertView;
            int kind;
            String fieldname;
            String attr_val;
            for (int i = 0; i < valueList.size(); i++) {
                convertView = null;
                JSONObject jsonObj = valueList.get(i);
                kind = jsonObj.optInt("kind");
                fieldname = jsonObj.optString("fieldname");
                attr_val = jsonObj.optString("attr_val");
                LogUtil.d("xunhuan", "bindDetailViewData==i is " + i + ",jsonObj is " + jsonObj);
                LogUtil.d(TAG, "kind is " + kind + ",jsonObj is " + jsonObj + ",i is " + i);
                // Must run before the kind checks below, since it resets and refills text,
                // imgUrls, audioUrl and audioDuration for this field; content is non-null only
                // when attr_val is plain text.
                final String content = parseAttrVal(attr_val);

                // Each kind builds a view only when the parsed field has something to show;
                // otherwise convertView stays null and the field is skipped. Image fields need
                // text or at least one image URL.
                if (2 == kind) {//图片
                    if (StringUtil.checkStr(text) || (imgUrls != null && imgUrls.size() > 0)) {
                        convertView = mInflater.inflate(R.layout.bingchen_detail_img_item, null);
                        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
                        showItemImgList(convertView);
                        showItemTextContent(convertView);
                        text1.setText(fieldname + "");
                    }
                } else if (3 == kind) {//录音
                    // Audio fields are also shown for text or images alone, with the play control
                    // hidden when there is no audio URL.
                    if (StringUtil.checkStr(text) || (imgUrls != null && imgUrls.size() > 0) || StringUtil.checkStr(audioUrl)) {
                        convertView = mInflater.inflate(R.layout.bingchen_detail_audio_item, null);
                        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
                        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
                        final View play_record = convertView.findViewById(R.id.play_record);
                        final ImageView play_img = (ImageView) convertView.findViewById(R.id.play_img);
                        TextView audio_time_text = (TextView) convertView.findViewById(R.id.audio_time_text);
                        showItemTextContent(convertView);
                        showItemImgList(convertView);
                        text1.setText(fieldname + "");

                        if (!StringUtil.checkStr(audioUrl)) {
                            play_record.setVisibility(View.GONE);
                        } else {
                            play_record.setVisibility(View.VISIBLE);
                            // The label shows the parsed duration, so a duration of 12 reads
                            // 录音12''.
                            audio_time_text.setText("录音" + audioDuration + "''");
                            // Copied into a final local because the audioUrl field is overwritten
                            // by the next field's parse before any click happens.
                            final String audio_url = audioUrl;
                            play_record.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    LogUtil.d(TAG, "播放录音路径==audio_url is " + audio_url);
                                    // mAudioUtil is read when clicked, so the latest player is
                                    // used; the row's icon is handed to it before toggling between
                                    // play and stop.
                                    mAudioUtil.setImageView(play_img);
                                    if (mAudioUtil.isPlaying) {
                                        play_img.setImageResource(R.drawable.play);
                                        mAudioUtil.stopPlay();
                                    } else {
                                        play_img.setImageResource(R.drawable.pause);
                                        mAudioUtil.playRecord(audio_url);
                                    }
                                }
                            });

                        }
                    }
                } else if (4 == kind) {//纯文本
                    // Text-only fields are built only when there is text.
                    if (StringUtil.checkStr(text)) {
                        convertView = mInflater.inflate(R.layout.bingchen_detail_text_item2, null);
                        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
                        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
                        text1.setText(fieldname + "");
                        if (StringUtil.checkStr(text)) {
                            text2.setVisibility(View.VISIBLE);
                            text2.setText(text);
                        } else {
                            text2.setVisibility(View.GONE);
                        }
                    }
                } else {//其它
                    // Any other kind also needs text, and shows content when attr_val was plain
                    // text, otherwise the text taken from a JSON value.
                    if (StringUtil.checkStr(text)) {
                        convertView = mInflater.inflate(R.layout.bingchen_detail_text_item, null);
                        TextView text1 = (TextView) convertView.findViewById(R.id.text1);
                        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
                        text1.setText(fieldname + "");
                        if (StringUtil.checkStr(content)) {
                            text2.setVisibility(View.VISIBLE);
                            text2.setText(content);
                        } else {
                            if (StringUtil.checkStr(text)) {
                                text2.setVisibility(View.VISIBLE);
                                text2.setText(text);
                            } else {
                                text2.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                if (convertView != null) {
                    vh.bingcheng_detail_viewgroup.addView(convertView);
                }
            }
        }
    }

    /**
     * Puts the shared text field into the view's text2, or hides text2 when there is no text; the
     * layout must contain text2.
     */
    private void showItemTextContent(View convertView) {
        TextView text2 = (TextView) convertView.findViewById(R.id.text2);
        if (StringUtil.checkStr(text)) {
            text2.setVisibility(View.VISIBLE);
            text2.setText(text);
        } else {
            text2.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the shared imgUrls list in the view's img_gridview through a fresh ImgGridAdapter, or
     * hides the grid when there are no URLs.
     */
    public void showItemImgList(View convertView) {
        GridView img_gridview = (GridView) convertView.findViewById(R.id.img_gridview);
        if (imgUrls != null && imgUrls.size() > 0) {
            img_gridview.setVisibility(View.VISIBLE);
            ImgGridAdapter imgAdapter = new ImgGridAdapter(mContext, imgUrls, mImageLoad);
            img_gridview.setAdapter(imgAdapter);
            // Same list the adapter was built with, so a grid position maps straight to its URL.
            final ArrayList<String> imgs = imgAdapter.getData();
            img_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (imgs != null) {
                        String imgurl = imgs.get(position);
                        // Opens the tapped image in PhotoBrowserScreen, passing its URL as
                        // imagefilepath and false as showdelbtn.
                        Intent intent = new Intent(mContext, PhotoBrowserScreen.class);
                        intent.putExtra("imagefilepath", imgurl);
                        intent.putExtra("showdelbtn", false);
                        mContext.startActivity(intent);
                    }
                }
            });
        } else {
            img_gridview.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches one record's detail fields off the main thread and opens the row's panel with them;
     * holder and record id are captured when the row is tapped.
     */
    private class AsyBingchenDetail extends AsyncTask<String, Void, JSONObject> {
        ViewHolder vh;
        String record_id;

        public AsyBingchenDetail(ViewHolder vh, String record_id) {
            this.vh = vh;
            this.record_id = record_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdialog = ProgressDialog.show(mContext,
                    "", mContext.getResources().getString(R.string.data_loading_waiting));
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs on a background thread; a null result leaves the panel closed.
            return mCaseService.getListofrecordCase(record_id);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The dialog is dismissed even when the result is null or dropped below.
            if (pdialog != null && pdialog.isShowing()) {
                pdialog.dismiss();
                pdialog = null;
            }
            // Drops the result if the fetch failed or the row was rebound to another record while
            // it ran, since the panel tag then holds a different id.
            if (result != null && record_id.equals(vh.bingcheng_detail_viewgroup.getTag())) {
                Map<String, Object> maps = JSONUtil.jsonObjtoMap(result);
                ArrayList<KeyItem> keyList = new ArrayList<KeyItem>();
                ArrayList<JSONObject> valueList = new ArrayList<JSONObject>();
                for (Map.Entry<String, Object> map : maps.entrySet()) {
                    String key = map.getKey();
                    // Each map value must be a JSON object holding one field; any other type
                    // throws ClassCastException.
                    JSONObject value = (JSONObject) map.getValue();
                    int sort = value.optInt("sort");
                    LogUtil.d(TAG, "对map的遍历key is " + key + ",value is " + value.toString());
                    KeyItem item = new KeyItem();
                    item.key = key;
                    item.sort = sort;
                    keyList.add(item);
                    valueList.add(value);
                }
                LogUtil.d(TAG, "对map的遍历完后keyList.size is " + keyList.size() + ",valueList.size is " + valueList.size());
                // Orders fields by ascending sort value; a field with no sort reads as 0 and comes
                // first, and Collections.sort is stable, so ties keep map order.
                Collections.sort(valueList, new Comparator<JSONObject>() {
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        return Integer.valueOf(lhs.optInt("sort")).compareTo(rhs.optInt("sort"));
                    }
                });
                Collections.sort(keyList, new Comparator<KeyItem>() {
                    public int compare(KeyItem lhs, KeyItem rhs) {
                        return lhs.sort.compareTo(rhs.sort);
                    }
                });
                LogUtil.d(TAG, "valueList.size is " + valueList.size());

                // The panel is opened and its icon switched before the fields are bound.
                vh.bingcheng_detail_viewgroup.setVisibility(View.VISIBLE);
                vh.right_img.setImageResource(R.drawable.page_open);
                bindDetailViewData(vh, valueList);
            }
        }
    }


    /**
     * Scratch state for the field being bound: parseAttrVal writes it and bindDetailViewData,
     * showItemTextContent and showItemImgList read it, so it holds only between one parse and the
     * next.
     */
    String text = null;
    ArrayList<String> imgUrls = null;
    private String audioUrl = null;
    long audioDuration;

    /**
     * Splits attr_val into the shared fields and returns it only when it is plain text. Empty
     * input returns null with fields cleared. A value starting with { or ending with } is parsed
     * as JSON and null is returned; if parsing throws, the fields stay cleared. For example fever
     * sets text to fever and returns it, while {"text":"a","pictures":["u1"]} sets text to a and
     * imgUrls to [u1] and returns null.
     */
    private String parseAttrVal(String attr_val) {
        resetData();
        if (!StringUtil.checkStr(attr_val)) {
            attr_val = null;
        } else if (attr_val.startsWith("{") || attr_val.endsWith("}")) {
            try {
                JSONObject jsonObject = new JSONObject(attr_val);
                // optString gives an empty string, not null, when text is missing.
                text = jsonObject.optString("text");
                JSONArray pictures = jsonObject.optJSONArray("pictures");
                imgUrls = getImgUrlsList(pictures);
                JSONObject audio = jsonObject.optJSONObject("audio");
                if (audio != null) {
                    audioUrl = audio.optString("url");
                    audioDuration = audio.optInt("duration");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            attr_val = null;
        } else {// 非 JSON 的值即文字
            text = attr_val;
        }
        return attr_val;
    }

    private void resetData() {
        text = null;
        imgUrls = null;
        audioUrl = null;
    }

    /**
     * Returns null rather than an empty list for a missing or empty array, which is why callers
     * check both null and size.
     */
    private ArrayList<String> getImgUrlsList(JSONArray array) {
        ArrayList<String> list = null;
        if (array != null && array.length() > 0) {
            list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }


    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView divider_text;
        TextView text1;
        TextView text2;
        ImageView right_img;
        View chakan_detail;
        LinearLayout bingcheng_detail_viewgroup;
    }
}
