/*
 * Shows the signed-in user's card: name, nickname, either a hospital or a province and city, an
 * avatar loaded asynchronously, and a QR code built from a base URL, a doctor or member path and
 * the user id. The save action in the navigation bar attaches a two-button overlay and clears the
 * clickable flag. Choosing the first button removes the overlay and writes a timestamped PNG
 * through ScreenShot, then decodes it, inserts it into the MediaStore, resolves the inserted row
 * to a file path and asks the media scanner to index that path, showing a toast when the scan
 * finishes. Any other click dismisses the overlay.
 */
package com.melraro.base.activity;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.BitmapUtil;
import com.melraro.base.utils.CallbackImplements;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.ScreenShot;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.SyncImageLoader;
import com.melraro.base.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BarcodeCardScreen extends BaseNavigateActivity{

	private RelativeLayout rootLayout=null;
	private ImageView imageView=null;
	private ImageView barcodeImageView=null;
    private TextView nameTextView = null;
    private TextView hospitalTextView = null;
    private TextView nickTextView = null;
    /**
     * Overlay inflated by showShader; it is attached to rootLayout only while clickable is false.
     */
    private View menuView=null;

	private  SyncImageLoader syncImageLoader=new SyncImageLoader();
	private Bitmap bitmap=null;
	
	/**
	 * True when no overlay is attached; a false value stops the save action from stacking a second
	 * overlay.
	 */
	private boolean clickable=true;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_card);
	    rootLayout=(RelativeLayout) findViewById(R.id.barcode_card_layout);
	    imageView=(ImageView) findViewById(R.id.barcodecard_image);
	    nameTextView = (TextView) findViewById(R.id.barcodecard_name);
	    hospitalTextView = (TextView) findViewById(R.id.barcodecard_hospital);
	    nickTextView = (TextView) findViewById(R.id.barcodecard_nick);
	    barcodeImageView=(ImageView) findViewById(R.id.barcode_barcode);
	    // A long press on the QR code opens the activity's options menu.
	    barcodeImageView.setOnLongClickListener(new View.OnLongClickListener() {			
			public boolean onLongClick(View v) {
				openOptionsMenu();
				return false;
			}
		});
	    setSaveBarcodeVisibility(true);
	    initData();
	}
	
	private void initData(){	

		ApplicationConstants.getInstant(this);
        if(ApplicationConstants.getUserInfo()!=null) {
            nameTextView.setText(ApplicationConstants.getUserInfo()
                    .getRealName());
            // A client value of "1" shows the doctor's hospital; any other value shows the
            // province and city titles separated by one space.
            if ("1".equals(ManifestUtil
                    .getClient(this))) {
                hospitalTextView.setText(ApplicationConstants
                        .getUserInfo().getDoctorInfo()
                        .getHospital().getHospital());
            } else {
                hospitalTextView.setText(ApplicationConstants
                        .getUserInfo().getLocation()
                        .getProvince().getTitle()
                        + " "
                        + ApplicationConstants.getUserInfo()
                        .getLocation().getCity()
                        .getTitle());
            }

            String barcodeId=ApplicationConstants.getUserInfo().getUserId();
            nickTextView.setText(ApplicationConstants.getUserInfo().getNickName());
            // With an empty user id no QR code is set on barcodeImageView.
            if(StringUtil.isNotEmpty(barcodeId)){
                try {
                    bitmap=BitmapUtil.create2DCode(ServiceConstants.BASEURL+(isDoctor()?ServiceConstants.WAP_DOCTOR:ServiceConstants.WAP_JUMP_MEMBER)+barcodeId);
                    Log.d("BarcodeCardScreen", ServiceConstants.BASEURL+ServiceConstants.WAP_JUMP_MEMBER+barcodeId);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                // If create2DCode throws, bitmap keeps its earlier value (null on the first run),
                // and that value is set on the view.
                barcodeImageView.setImageBitmap(bitmap);
            }
            // Only reached when user info exists, which refreshImage relies on because it
            // dereferences getUserInfo() without a check.
            refreshImage();
        }
	}

	/**
	 * 刷新头像
	 */
	private void refreshImage(){
	    ApplicationConstants.getInstant(this);
		CallbackImplements callbackImplements=new CallbackImplements(imageView);
		// The size suffix is appended to the avatar URL, and the callback is built around
		// imageView for the loaded result.
		syncImageLoader.loadDrawable(ApplicationConstants.getUserInfo().getHead()+ SyncImageLoader.CUSTOMER_SIZE_82, callbackImplements);
	}

    public void showShader(){

		LayoutInflater mInflater = BarcodeCardScreen.this.getLayoutInflater();
		menuView = mInflater.inflate(R.layout.menu_two_button, null);
		Button saveButton=(Button)menuView.findViewById(R.id.menu_item_one);
		saveButton.setText(getText(R.string.menu_save));
        rootLayout.addView(menuView);
        // Cleared so that a repeated save tap in onClick does not add the overlay again.
        clickable=false;
     }
	
	public void hideShader(){
        rootLayout.removeView(menuView);
        clickable=true;
    }
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
	    if(id==R.id.menu_item_one) {
            hideShader();
            String path="/sdcard/doctor/";
            // The current milliseconds in the name give each save a distinct file.
            String fileName="myqrcard" + System.currentTimeMillis() + ".png";
            ScreenShot.shoot(this,path+fileName);

    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inInputShareable = true;
    		options.inPurgeable = true;
    		options.inJustDecodeBounds = false;
    		// 设置缩放比例
    		options.inSampleSize = 1;
    		Bitmap screenshotbitmapm=null;

			// try-with-resources closes the stream even when decoding fails; an IOException leaves
			// the bitmap null and skips the gallery steps.
			try (InputStream in = getContentResolver()
						.openInputStream(Uri.fromFile(new File(path+fileName)))) {
				screenshotbitmapm = BitmapFactory.decodeStream(in, null,
						options);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (screenshotbitmapm != null) {
				String savePathuri=MediaStore.Images.Media.insertImage(getContentResolver(),
						screenshotbitmapm, "", "");
				// insertImage can return null, in which case the path lookup returns null and no
				// scan runs.
				Uri myuri=savePathuri==null?null:Uri.parse(savePathuri);
				String realsavepath=getFilePathByContentResolver(myuri);
				if(realsavepath!=null) updateGallery(realsavepath);
			}
    	}else if(id==R.id.navigate_save_barcode){
    		if(clickable){
    			showShader();
    	   	}

    		// Returning here keeps the overlay open; every other id falls through to hideShader.
    		return;
    	}
        hideShader();
	}
	/**
	 * 根据Uri获得真实路径
	 */
	private String getFilePathByContentResolver(Uri uri) {
		// Resolves a content Uri to the file path in the DATA column. A null uri gives null, a
		// null cursor throws IllegalArgumentException, and a cursor with zero rows or several rows
		// gives null.
		if (null == uri) {
			return null;
		}
		Cursor c = getContentResolver()
				.query(uri, null, null, null, null);
		String filePath = null;
		if (null == c) {
			throw new IllegalArgumentException(
					"Query on " + uri + " returns null result.");
		}
		try {
			if ((c.getCount() != 1) || !c.moveToFirst()) {
			} else {
				filePath = c.getString(
						c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} finally {
			// Closed in finally so the cursor is released even if getColumnIndexOrThrow throws.
			c.close();
		}
		return filePath;
	}
    
	/**
	 * 扫描文件到相册
	 */
	private void updateGallery(String filename) {
		// The scan runs asynchronously, and the toast fires from the completion callback after the
		// file is indexed.
		MediaScannerConnection.scanFile(this, new String[] { filename },
				null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						ToastUtil.showToast(BarcodeCardScreen.this, 0, getString(R.string.msg_barcode_save), true);
					}
				});
	}

}
