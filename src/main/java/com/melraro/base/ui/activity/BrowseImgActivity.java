/*
 * Full-screen viewer for one image whose path arrives in the localimgpath extra; it is loaded
 * through the shared image loader and scaled to the screen width. The back button or a tap on the
 * image closes the screen. The optional delete button returns result code 6 with the same path so
 * the caller can remove that image.
 */
package com.melraro.base.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selnerel.download.RecyclingImageView;
import com.melraro.base.R;
import com.melraro.base.utils.ScreenUtil;

public class BrowseImgActivity extends BaseActivity implements View.OnClickListener {

	private final static String TAG = "BrowseImgActivity";

	private RecyclingImageView img_show;

	protected int screenWidth;

	protected int screenHeight;
	private String imgurl;
	private boolean not_need_show_del;

	@Override
	protected void onInit(Bundle savedInstanceState) {
		super.onInit(savedInstanceState);
		setContentView(R.layout.browser_img);
		screenWidth = ScreenUtil.getWidth(mActivity);
		screenHeight = ScreenUtil.getHeight(mActivity);
		initParams();
		initView();
	}

	private void initParams() {
		Intent intent = getIntent();
		imgurl = intent.getStringExtra("localimgpath");
		not_need_show_del = intent.getBooleanExtra("not_need_show_del", false);
	}

	private void initView() {
		initHeadview();
		img_show = (RecyclingImageView) findViewById(R.id.img_show);
		img_show.setOnClickListener(this);

		// Width scaling is set on the shared loader before loadImg so that this load uses the
		// screen width.
		mImgLoad.setAdjustWH(true, screenWidth);

		mImgLoad.loadImg(img_show, imgurl, 0);
	}

	private void initHeadview() {
		setLeftBtnBg(R.drawable.button_back_selector, this);
		setCentreTextView("照片");
		// The extra defaults to false, so the delete button appears unless the caller passes
		// not_need_show_del as true.
		if (not_need_show_del)
			hideRightBtn();
		else
			setRightBtnBg(R.drawable.del_img, this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftImg) {
			finish();
		} else if (v.getId() == R.id.img_show) {
			finish();
		} else if (v.getId() == R.id.rightImg) {
			delImage();
		}
	}

	/**
	 * Result code 6 with the path tells the starting activity which image to delete; no file is
	 * touched here.
	 */
	private void delImage() {
		Intent i = new Intent();
		i.putExtra("localimgpath", imgurl);
		setResult(6, i);
		finish();
	}
}
