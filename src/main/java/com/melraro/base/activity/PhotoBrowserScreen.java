/*
 * Shows one image full screen: one finger drags it, two fingers pinch-zoom it, and it stays
 * centred and within scale limits. onCreate picks the source from the "imagefilepath" extra. Paths
 * starting with "http" go through the application's shared ImageLoad and arrive in loadFinished,
 * and every other path is decoded in init. Both routes set the fit scale and centre the image
 * through the shared matrix, which onTouch, whenMove, checkView and center then change in place on
 * each touch event. The save actions copy mBitMap, which only init assigns, into the media store.
 * Delete returns the path to the caller with result code 6.
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selnerel.download.ImageLoad;
import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.ui.activity.MyApplication;
import com.melraro.base.utils.BitmapUtil;
import com.melraro.base.utils.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PhotoBrowserScreen extends BaseNavigateActivity implements View.OnTouchListener ,
		ImageLoad.PhotoCallback{

	private String TAG = "PhotoBrowserScreen";
	private ImageView imgv;
	private Bitmap mBitMap;

	// point0是按下时的触点坐标，pointM是两指的中点坐标
	private PointF point0 = new PointF(), pointM = new PointF();
	/**
	 * Two fingers closer than 10 pixels neither start nor update a zoom, so oldDist, the divisor
	 * in whenMove, is always above 10 while mode is ZOOM.
	 */
	private final float ZOOM_MIN_SPACE = 10f;// 缩放生效的滑动距离
	/**
	 * NONE means no gesture, DRAG means one finger is down, and ZOOM means a second finger landed
	 * far enough away.
	 */
	private final int NONE = 0;
	private final int DRAG = 1;
	private final int ZOOM = 2;
	private int mode = NONE;

	/**
	 * matrix is the live transform. savedMatrix holds it as it was when the gesture started, so
	 * each move is applied to that start state instead of adding up event by event.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	// 屏幕高宽
	private int displayHeight = 800;
	/**
	 * These defaults are replaced with the real display size in onCreate, before any layout math
	 * runs.
	 */
	private int displayWidth = 480;

	// 图片原始高宽
	private int imgWidth;
	/**
	 * getMinScale divides by these and center maps them, so they must be set from the bitmap
	 * first, as init and loadFinished do.
	 */
	private int imgHeight;

	// 按下时两点的距离
	private float oldDist;
	// 最小缩放值
	private float minScale = 1f;
	// 最大缩放值
	private float maxScale = 10f;
	// 当前的缩放倍数
	private float currentScale = 1f;
	// 图片路径
	private String imageFilePath;

	/**
	 * rootLayout is the parent that the save menu is added to and removed from.
	 */
	private RelativeLayout rootLayout = null;
	private View menuView = null;
	/**
	 * This is false while the save menu is shown, so tapping the save button again does not add a
	 * second menu.
	 */
	private boolean clickable = true;

	/**
	 * This is only assigned for "http" paths.
	 */
	private ImageLoad mPhotoLoad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display mDisplay = getWindowManager().getDefaultDisplay();
		// The display size is the viewport for the fit scale and for centering.
		displayWidth = mDisplay.getWidth();
		displayHeight = mDisplay.getHeight();
		setContentView(R.layout.photobrower);
		rootLayout = (RelativeLayout) findViewById(R.id.barcode_card_layout);
		Intent intent = getIntent();
		imageFilePath = intent.getStringExtra("imagefilepath");
		// Only an "http" prefix selects network loading, so content: URIs and file paths both go
		// to init.
		if(imageFilePath.startsWith("http")){
			// The extra defaults to true, so the delete button shows unless the caller passes
			// false.
			boolean bshowdelbtn  = intent.getBooleanExtra("showdelbtn", true);
			//内部网络图片显示删除按钮，允许用户删除
			if(bshowdelbtn){
				setButtonDelVisibility(true); 
			}
			MyApplication mContext = (MyApplication)getApplicationContext();
			mPhotoLoad =mContext.mImgLoad;
			// The loaded bitmap comes back through loadFinished, with this activity as the
			// callback.
			mPhotoLoad.loadPhoto(imageFilePath, this);
		}
		else{
			// Local images get the save button instead of the delete button.
			setSaveBarcodeVisibility(true); 
			// 渲染图片
			init(imageFilePath);
		}
	}

	private void init(String img) {

		// The view is looked up here and again in loadFinished, because only one of the two routes
		// runs.
		imgv = (ImageView) findViewById(R.id.imgv);
		imgv.setOnTouchListener(this);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inInputShareable = true;
		options.inPurgeable = true;
		try {
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;

			// 通过内容提供者访问的图片不进行缩放处理
			if (img.indexOf("content:") >= 0) {
				InputStream is = getContentResolver().openInputStream(Uri.parse(img));
				mBitMap = BitmapFactory.decodeStream(is, null, options);
				is.close();
			} else if (img.indexOf("/storage") >= 0) {
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inInputShareable = true;
				option.inPurgeable = true;
				option.inJustDecodeBounds = false;
				option.inPreferredConfig = Bitmap.Config.RGB_565;
				option.inSampleSize = 3;
				mBitMap =BitmapUtil.rotaingImageView(img, BitmapUtil.compressImageDisplayEx(this, Uri.fromFile(new File(img)), displayWidth, displayHeight));
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A null bitmap, from an unmatched path or a failed decode, leaves the view empty and the
		// size fields unset.
		if (mBitMap != null) {
			imgWidth = mBitMap.getWidth();
			imgHeight = mBitMap.getHeight();
			imgv.setImageBitmap(mBitMap);
			// The image is fit to the screen first, then centred, then the matrix is applied to
			// the view.
			minScale = getMinScale();
			matrix.setScale(minScale, minScale);
			center();
			imgv.setImageMatrix(matrix);
		}
	}

	/**
	 * 图库路径转换
	 * 
	 * @param uri
	 * @return
	 */
	private String getFilePathByContentResolver(Uri uri) {
		// The method returns the DATA column of a single matching row. It returns null for a null
		// uri or when the row count is not exactly 1, and it throws IllegalArgumentException when
		// the query returns no cursor. The finally block always closes the cursor.
		String filePath = null;
		if (null == uri) {
			return filePath;
		}
		Cursor c = getContentResolver().query(uri, null, null, null,
				null);
		if (null == c) {
			throw new IllegalArgumentException(
					"Query on " + uri + " returns null result.");
		}
		try {
			if ((c.getCount() != 1) || !c.moveToFirst()) {
			} else {
				filePath = c.getString(c
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} finally {
			c.close();
		}
		return filePath;

	}

	/**
	 * 调用系统机制更新图片
	 * 
	 * @param filename
	 */
	private void updateGallery(String filename) {
		// The scan runs asynchronously, and the toast only appears from the completion callback
		// after the file has been indexed.
		MediaScannerConnection.scanFile(this, new String[] { filename },
				null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						ToastUtil.showToast(PhotoBrowserScreen.this, 0,
								"图片已经保存到手机相册", true);
					}
				});
	}
	
	
	@Override
	protected void doConfirmAction() {
		// This repeats the save step of onClick: insertImage returns a content URI string, which
		// is resolved to a file path so the media scanner can index it.
		if (mBitMap != null) {
			String savePathuri = MediaStore.Images.Media.insertImage(getContentResolver(), mBitMap, "", "");
			Uri myuri = Uri.parse(savePathuri);
			String realsavepath = getFilePathByContentResolver(myuri);
			if (realsavepath != null) {
				updateGallery(realsavepath);
			}
		}
	}

	/**
	 * The two-button menu is inflated, its first button is relabelled as save, and it is added
	 * over the image. clickable then blocks opening it again until hideShader.
	 */
	private void showShader() {
		LayoutInflater inflater = getLayoutInflater();
		menuView = inflater.inflate(R.layout.menu_two_button, null);
		Button button = (Button) menuView.findViewById(R.id.menu_item_one);
		button.setText(getText(R.string.menu_save));
		rootLayout.addView(menuView);
		clickable = false;
	}
	
	private void hideShader() {
		rootLayout.removeView(menuView);
		clickable = true;
	}
	
	@Override
	public void onClick(View view) {
		// menu_item_one saves and hides the menu. The save-barcode button returns early so its
		// menu stays open. Delete finishes with a result. Any other id just hides the menu.
		int id = view.getId();
		if (id == R.id.menu_item_one) {
			if (mBitMap != null) {
				String savePathuri = MediaStore.Images.Media.insertImage(getContentResolver(), mBitMap, "", "");
				Uri myuri = Uri.parse(savePathuri);
				String realsavepath = getFilePathByContentResolver(myuri);
				if (realsavepath != null) {
					updateGallery(realsavepath);
				}
			}
			hideShader();
		} else if (id == R.id.navigate_save_barcode) {
			if (clickable) {
				showShader();
			}
			return;
		} else if(id == R.id.navigate_button_del){
			//删除内部网络图片
			delImage();
		}
		hideShader();
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView imgv = (ImageView) v;
		// The action is masked so the pointer-index bits do not hide ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			point0.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger starts a zoom only when the fingers are over 10 pixels apart.
			// Otherwise mode stays DRAG.
			oldDist = spacing(event);
			if (oldDist > ZOOM_MIN_SPACE) {
				savedMatrix.set(matrix);
				setMidPoint(event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture, so the finger left on screen does nothing until a
		// new ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			whenMove(event);
			break;
		default:
			break;
		}
		imgv.setImageMatrix(matrix);
		// checkView runs after every event, clamping the scale and recentring the image.
		checkView();
		// Returning true consumes the event, so the view keeps getting the rest of the gesture.
		return true;
	}
     /**
      * 两指距离超过 ZOOM_MIN_SPACE 时缩放生效
      * @param event
      */
	private void whenMove(MotionEvent event) {
		// Each move rebuilds the matrix from savedMatrix. A drag translates by the offset from
		// point0. A zoom scales about pointM by newDist / oldDist: for example, fingers that start
		// 100 px apart and are now 150 px apart give a factor of 1.5 relative to the start.
		switch (mode) {
		case DRAG:
			matrix.set(savedMatrix);
			matrix.postTranslate(event.getX() - point0.x, event.getY() - point0.y);
			break;
		case ZOOM:
			float newDist = spacing(event);
			if (newDist > ZOOM_MIN_SPACE) {
				matrix.set(savedMatrix);
				float sxy = newDist / oldDist;
				System.out.println(sxy+"<==放大缩小倍数");
				matrix.postScale(sxy, sxy, pointM.x, pointM.y);
			}
			break;
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Returns the straight-line distance between pointers 0 and 1, so the event needs at least two
	 * pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * pointM is the average of the two pointer positions and serves as the zoom pivot.
	 */
	private void setMidPoint(MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		pointM.set(x / 2, y / 2);
	}

	/**
	 * 将图片移到中点
	 */
	private void center() {
		// Each axis is handled the same way. If the scaled image is smaller than the screen, it is
		// centred. Otherwise any gap at the left or top edge is closed first, then a gap at the
		// right or bottom. Example: with displayWidth 480, a scaled width of 300 and left at 50,
		// dx = 240 - 150 - 50 = 40, which moves the left edge to 90.
		RectF rect = new RectF(0, 0, imgWidth, imgHeight);// img的四个顶点坐标
		matrix.mapRect(rect);// 根据放大缩小产生的matrix值获取四个顶点的坐标
		float width = rect.width();
		float height = rect.height();
		float dx = 0;
		float dy = 0;

		if (width < displayWidth) {
			dx = displayWidth / 2 - width / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < displayWidth) {
			dx = displayWidth - rect.right;
		}

		if (height < displayHeight) {
			dy = displayHeight / 2 - height / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < displayHeight) {
			dy = displayHeight - rect.bottom;
		}

		matrix.postTranslate(dx, dy);
	}

	/**
	 * 保证初始缩放比例<=1
	 * 
	 * @return
	 */
	private float getMinScale() {
		// Returns the smaller of the width and height ratios, capped at 1 so small images are
		// never enlarged. Example: a 480x800 display and a 960x1200 image give sx 0.5 and sy about
		// 0.667, so the result is 0.5.
		float sx = (float) displayWidth / (float) imgWidth;
		float sy = (float) displayHeight / (float) imgHeight;
		if (!(sx < sy)) {
			sx = sy;
		}
		if (sx > 1) {
			sx = 1;
		}
		return sx;

	}

	private void checkView() {
		// Only uniform scales and translations are ever applied to this matrix, so MSCALE_X equals
		// the current zoom factor.
		currentScale = getCurrentScale();
		if (mode == ZOOM) {
			// Below minScale the matrix is reset to a plain minScale scale, dropping any
			// translation. Above maxScale it reverts to the gesture-start matrix. Both checks
			// apply only while zooming.
			if (currentScale < minScale) {
				matrix.setScale(minScale, minScale);
			}
			if (currentScale > maxScale) {
				matrix.set(savedMatrix);
			}
		}
		// Centering on every event keeps dragging from leaving a gap at an edge.
		center();
	}

	/**
	 * 获取当前图片的缩放值
	 * 
	 * @return
	 */
	private float getCurrentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	/**
	 * The caller gets result code 6, with the path under "localimgpath".
	 */
	private void delImage(){
		Intent intent = new Intent();
		intent.putExtra("localimgpath", imageFilePath);
		setResult(6, intent);
		finish();
	}

	@Override
	public void loadFinished(Bitmap bitmap) {
		// This mirrors the display step of init, but the bitmap is not stored in mBitMap, so the
		// save actions and the recycle in onDestroy never touch it.
		imgv = (ImageView) findViewById(R.id.imgv);
		imgv.setOnTouchListener(this);
		if (bitmap != null) {
			imgWidth = bitmap.getWidth();
			imgHeight = bitmap.getHeight();
			imgv.setImageBitmap(bitmap);
			minScale = getMinScale();
			matrix.setScale(minScale, minScale);
			center();
			imgv.setImageMatrix(matrix);
		}
	}
	
	@Override
	protected void onDestroy() {
		//View、bitmap等以及使用的内存释放掉
		if(mBitMap != null){
			mBitMap.recycle();
		}
		if(imgv != null){
			imgv = null;
		}
		super.onDestroy();
	}
}
