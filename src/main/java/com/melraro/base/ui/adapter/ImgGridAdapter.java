/*
 * Supplies a grid with one square image per URL, each loaded through the shared ImageLoad and
 * sized to a sixth of the screen width less margins.
 */
package com.melraro.base.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selnerel.download.DisplayUtil;
import com.selnerel.download.ImageLoad;
import com.melraro.base.R;
import com.melraro.base.utils.LogUtil;
import com.melraro.base.utils.ScreenUtil;

import java.util.ArrayList;

public class ImgGridAdapter extends BaseAdapter {
    private static final String TAG = "ImgGridAdapter";

    private ArrayList<String> imgurls;
    private ImageLoad mImageLoad;
    private Context mContext;
    private LayoutInflater mInflater;
    int edgeDistance;
    int showWidth;

    public ImgGridAdapter(Context con, ArrayList<String> imgurls,ImageLoad imgloLoad) {
        mContext = con;
        this.imgurls = imgurls;
        mInflater = LayoutInflater.from(mContext);
        mImageLoad = imgloLoad;
        // Side margins total twice dipToPixel(10), and each image is a sixth of the screen width
        // less that; if dipToPixel(10) gives 30 on a 1080-pixel screen, showWidth is 180 - 60 =
        // 120. The cast means the context passed in must be an Activity.
        edgeDistance = DisplayUtil.dipToPixel(10) * 2;
        showWidth = ScreenUtil.getWidth((Activity) mContext) / 6 - edgeDistance;
    }

    public void setData(ArrayList<String> imgurls) {
        this.imgurls = imgurls;
    }
    public ArrayList<String> getData() {
        return this.imgurls ;
    }

    @Override
    public int getCount() {
        return imgurls == null ? 0 : imgurls.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new view on every call without reusing convertView, and reads the list
        // without a null check since getCount returns 0 when it is null.
        View view = mInflater.inflate(R.layout.img_item, null);
        ImageView img = (ImageView) view.findViewById(R.id.img);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(showWidth, showWidth);
        img.setLayoutParams(params);
        String url = imgurls.get(position);
        LogUtil.d(TAG, "getView()==加载图片url is " + url);
        mImageLoad.loadImg(img, url, 0);
        return view;
    }
}
