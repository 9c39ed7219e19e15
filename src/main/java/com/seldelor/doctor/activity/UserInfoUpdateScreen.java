/*
 * Screen where a doctor edits their profile: avatar, real name, nickname, hospital, a two-level
 * department, professional rank and a speciality text. initData fills the fields from the shared
 * user info in ApplicationConstants and keeps baseline copies. Each edit is posted to the server
 * through TimeConsumingTask as soon as it is made. The field flag records which request was last
 * started, so that doSuccess can decide how to read the response and copy the edit into the shared
 * user info. doFailed puts the baselines back. The department and rank pickers share one wheel
 * overlay and the parentDepart/parentDepartId arrays; onClickYes reads flag to know which picker
 * is open.
 */
package com.seldelor.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.seldelor.doctor.R;
import com.melraro.base.activity.BarcodeCardScreen;
import com.melraro.base.activity.GoodatScreen;
import com.melraro.base.activity.ImagePreviewScreen;
import com.melraro.base.activity.SelectProvinceScreen;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.UserInfo;
import com.melraro.base.utils.BitmapUtil;
import com.melraro.base.utils.CallbackImplements;
import com.melraro.base.utils.FileUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.SDcardUtil;
import com.melraro.base.utils.StringUtil;
import com.melraro.base.utils.SyncImageLoader;
import com.melraro.base.utils.TakePicUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the editing state for one profile session: baseline values, the selected hospital,
 * department and rank codes, and the picker data loaded from the server.
 */
@SuppressLint("NewApi")
public class UserInfoUpdateScreen extends BaseNavigateActivity{
	
	/**拍照的requestCode*/
	private static final int CAMERA_REQUEST_CODE = 1;
	/**从图库获取图片的requestCode*/
	private static final int IMAGE_REQUEST_CODE = 0;
	/**从裁剪页面取回图片的requestCode*/
	private static final int RESULT_REQUEST_CODE = 2; 

	/**
	 * Result of the system crop activity started by startPhotoZoom; onActivityResult hands its
	 * data to saveHeaderImage for upload.
	 */
	private static final int CROP_REQUEST_CODE = 3;
	
	/**
	 * Result of SelectProvinceScreen carrying a hospital name and code; the office text is cleared
	 * because departments are looked up per hospital.
	 */
	private static final int SELECT_PROVINCE_REQUEST = 4;
	
	/**
	 * Handled like SELECT_PROVINCE_REQUEST, except that the office text is left as it is.
	 */
	private static final int SEARCH_RESULT = 5;
	/**
	 * Result of GoodatScreen, whose speciality text comes back under the extra "GOODAT".
	 */
	private static final int SEARCH_RESULT_GOODAT = 6;
	
	/**头像*/
	private ImageView headImageView = null;
	/**姓名*/
	private EditText nameEditText = null;
	/**昵称*/
	private EditText nickEditText = null;
	/**默认医院*/
	private TextView hospitalTextView = null;
	/**默认科室*/
	private TextView officeTextView = null;
	/**职称*/
	private TextView rankTextView = null;
	/**返回页面*/
	private String returnClassName;
	/**二维码按钮*/
	private RelativeLayout barcodeLayout = null;
	/**医院按钮*/
	private RelativeLayout hospitalLayout = null;
	/**科室按钮*/
	private RelativeLayout officeRelativeLayout = null;
	/**职称按钮*/
	private RelativeLayout rankLayout = null;
	/**滚轮布局*/
	private RelativeLayout wheelGridLayout = null;
	/**
	 * Both sit inside wheelGridLayout: officeLayout holds the two department wheels and
	 * titleLayout holds the rank wheel. setOfficeVisibility and setTitleVisibility show only one
	 * of them at a time.
	 */
	private LinearLayout officeLayout = null;
	private LinearLayout titleLayout = null;
	/**科室选择*/
	private WheelView parentDepartment = null;
	/**
	 * Child department wheel; updateCities refills it from departments at the parent wheel's
	 * current index.
	 */
	private WheelView department = null;
	/**职称选择*/
	private WheelView title = null;
	
	/**
	 * True while the parent wheel is being dragged, so the child wheel is not rebuilt on every
	 * intermediate change, only once when scrolling stops.
	 */
	private boolean scrolling = false;
	
	/**
	 * Tag of the last request started, read by doSuccess: "update" (full profile), "nick", "title"
	 * (rank list) or "" (office list). Other values such as "image" and "barcode" match no
	 * response branch.
	 */
	private String flag = "";
	
	/**
	 * Parent and child department titles. officeTextView shows them joined by "-", and
	 * updateCities and doSuccess split that text on "-", taking parts 0 and 1.
	 */
	private String preOffice = "";
	private String office = "";
	/**
	 * Current rank title; validateRank checks this field, not the text in rankTextView.
	 */
	private String rank ="";
	private TextView textView = null;
	
	/**
	 * Root layout. The photo menu is added to it, and it takes focus to draw focus away from the
	 * edit texts, which fires their save listeners.
	 */
	private RelativeLayout layout = null;
	
	private View menuView = null;

	/**
	 * Loads the avatar image from the stored head URL without blocking the UI thread.
	 */
	private SyncImageLoader syncImageLoader = new SyncImageLoader();
	
	/**
	 * Set to false while the photo menu is open, so that onClickImage cannot open it a second
	 * time.
	 */
	private boolean clickable = true;
	
	/**
	 * Cropped avatar kept until the upload succeeds; doSuccess then shows it in headImageView.
	 */
	private Bitmap compressBitmap = null;
	/**
	 * Last saved name and nickname. The focus listeners compare against them to skip unchanged
	 * saves, and doFailed restores them.
	 */
	private String nick;
	private String userName;
	/**
	 * departments[i] holds the child titles of parentDepart[i], and departmentsId holds the
	 * matching ids. The rank list also reuses parentDepart/parentDepartId when flag is "title".
	 */
	private String[][] departments;
	private String[] parentDepart;
	private String[][] departmentsId;
	private String[] parentDepartId;
	/**
	 * Ids sent by doSave; they are filled from the stored doctor info and replaced by the pickers.
	 */
	private String hospitalCode;
	private String pofficeCode;
	private String officeCode;
	private String rankCode;
	/**
	 * Speciality as loaded. A new value from GoodatScreen is compared against it to decide whether
	 * to save, and doFailed restores it.
	 */
	private String goodat = "";
	private TextView userinfoupdate_goodat_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_update);
		// Class name that onClickTopBack uses to build the result intent.
		returnClassName = getIntent().getStringExtra("return");
		layout = (RelativeLayout) findViewById(R.id.useinfoupdate_layout);
		barcodeLayout = (RelativeLayout) findViewById(R.id.userinfoupdate_barcodecard);
		hospitalLayout = (RelativeLayout) findViewById(R.id.userinfoupdate_hospital);
		officeRelativeLayout = (RelativeLayout) findViewById(R.id.userinfoupdate_office);
		rankLayout = (RelativeLayout) findViewById(R.id.userinfoupdate_title);
	    headImageView = (ImageView) findViewById(R.id.userinfoupdate_image);
	    nameEditText = (EditText) findViewById(R.id.userinfoupdate_name);
	    nickEditText = (EditText) findViewById(R.id.userinfoupdate_nick);
	    hospitalTextView = (TextView) findViewById(R.id.userinfoupdate_hospital_name);
	    officeTextView = (TextView) findViewById(R.id.userinfoupdate_office_name);
	    rankTextView = (TextView) findViewById(R.id.userinfoupdate_title_name);
	    userinfoupdate_goodat_name = (TextView) findViewById(R.id.userinfoupdate_goodat_name);
	    
	    wheelGridLayout = (RelativeLayout) findViewById(R.id.doctoruserinfo_wheel);
	    officeLayout = (LinearLayout) findViewById(R.id.layout_wheel_office);
	    titleLayout = (LinearLayout) findViewById(R.id.layout_wheel_title);

	    parentDepartment = (WheelView) findViewById(R.id.doctoruserinfo_parent_depart);
	    // The parent wheel shows 3 rows; the child and rank wheels show 5.
	    parentDepartment.setVisibleItems(3);
	    
	    parentDepartment.setWheelBackground(R.drawable.wheel_bg_holo);
        parentDepartment.setWheelForeground(R.drawable.wheel_val_holo);
        parentDepartment.setShadowColor(0xFFFFFFFF, 0x88FFFFFF, 0x88FFFFFF);
        
	    department = (WheelView) findViewById(R.id.doctoruserinfo_depart);
        department.setVisibleItems(5);
        
        department.setWheelBackground(R.drawable.wheel_bg_holo);
        department.setWheelForeground(R.drawable.wheel_val_holo);
        department.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);
        
	    title = (WheelView) findViewById(R.id.doctoruserinfo_wheel_title);
	    title.setVisibleItems(5);
	    
	    title.setWheelBackground(R.drawable.wheel_bg_holo);
	    title.setWheelForeground(R.drawable.wheel_val_holo);
	    title.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);
	    
	    // Runs before any listener is attached, so the setText calls in initData do not trigger
	    // the office and rank text watchers. It also sets the userName and nick baselines that the
	    // focus listeners read.
	    initData();
	    
	    // When the name field loses focus with a changed value, the whole profile is sent through
	    // doSave.
	    nameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus && !userName.equals(nameEditText.getText().toString())) {
					doSave();
				}
			}
		});
	    
	    nameEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isConsumed = false;
				// The Done key hides the keyboard and moves focus to the root layout. That focus
				// loss fires the listener above, which performs the save.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = 
							(InputMethodManager) v.getContext().
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					removeEditFocus();
					isConsumed =  true;
				}
				return isConsumed;
			}
		});
	    // A changed nickname is saved on its own through doSaveNick, not with the rest of the
	    // profile.
	    nickEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus && !nick.equals(nickEditText.getText().toString())) {
					doSaveNick();
				}
			}
		});
	    
	    nickEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean isConsumed = false;
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = 
							(InputMethodManager) v.getContext().
							getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					removeEditFocus();
					isConsumed = true;
				}
				return isConsumed;
			}
		});
	    
	    // Each change of the parent wheel rebuilds the child wheel for the new parent, except
	    // during a drag.
	    parentDepartment.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {                	
                	updateCities(department, departments, newValue);
                }
            }
        });

        parentDepartment.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }
            // After a drag ends, the child wheel is rebuilt once for the final parent position.
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateCities(department, departments, parentDepartment.getCurrentItem());
            }
        });
        
        // Any change to the office text runs doSaveHospitalAndOffice. When a new hospital clears
        // the text, that method sees an empty string and neither saves nor shows an alert.
        officeTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				doSaveHospitalAndOffice();
			}
		});
        
        // A rank picked in onClickYes changes this text, which runs doSaveRank.
        rankTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				doSaveRank();
			}
		});
        
        title.setCurrentItem(0);
	}
	
	@Override
	public void onClickTopBack(View view) {
		// Sets RESULT_OK with an intent for the class named by the "return" extra. If that class
		// cannot be found, the screen finishes without setting a result.
		Log.e("UserInfoUpdateScreen", "back");
		try {
			Intent intent = new Intent(this, Class.forName(returnClassName));
			setResult(RESULT_OK, intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		finish();
	}
	
	@Override
	protected void onResume() {
		// The avatar is reloaded on every resume so that a new head URL in the stored user info is
		// shown.
		refreshImage();
		super.onResume();
	}
	
	/** 
     * 初始化页面信息
     * */
	private void initData() {
		// Called before each getUserInfo access, as is done throughout this class.
		ApplicationConstants.getInstant(this);
		if(ApplicationConstants.getUserInfo() != null) {
			nameEditText.setText(ApplicationConstants.getUserInfo().getRealName());
			nickEditText.setText(ApplicationConstants.getUserInfo().getNickName());
			// Doctor fields are filled only when doctor info exists; otherwise the hospital,
			// office and rank codes stay null.
			if(ApplicationConstants.getUserInfo().getDoctorInfo() != null) {
				userinfoupdate_goodat_name.setText(ApplicationConstants.getUserInfo().getDoctorInfo().getGoodat());
				hospitalTextView.setText(ApplicationConstants.getUserInfo().getDoctorInfo().
						getHospital().getHospital());
				preOffice = ApplicationConstants.getUserInfo().getDoctorInfo().getPoffice().getTitle();
				office = ApplicationConstants.getUserInfo().getDoctorInfo().getOffice().getTitle();
				// Shown as "parent-child", for example preOffice "A" and office "B" give "A-B".
				officeTextView.setText(preOffice + "-" + office);
				rank = ApplicationConstants.getUserInfo().getDoctorInfo().getRank().getTitle();
				rankTextView.setText(rank);
			}	
			userName = ApplicationConstants.getUserInfo().getRealName();
			 nick = ApplicationConstants.getUserInfo().getNickName();
			if(ApplicationConstants.getUserInfo().getDoctorInfo() != null) {
				 goodat = ApplicationConstants.getUserInfo().getDoctorInfo().getGoodat();
				 hospitalCode = ApplicationConstants.getUserInfo().getDoctorInfo().getHospital().getHospitalId();
				 pofficeCode = ApplicationConstants.getUserInfo().getDoctorInfo().getPoffice().getId();
				 officeCode = ApplicationConstants.getUserInfo().getDoctorInfo().getOffice().getId();
				 rankCode = ApplicationConstants.getUserInfo().getDoctorInfo().getRank().getId();
			}
			refreshImage();
		}
	}
	
	private void refreshImage() {
		ApplicationConstants.getInstant(this);
		// CallbackImplements receives the loaded drawable for headImageView.
		CallbackImplements callbackImplements = new CallbackImplements(headImageView);
		syncImageLoader.loadDrawable(ApplicationConstants.getUserInfo().getHead(),callbackImplements);
	}
	
	private void doSaveHospitalAndOffice() {
		// The office text must be non-empty, then hospital and office must be valid, then rank.
		// The first check that fails shows its alert and nothing is saved.
		if(StringUtil.isNotEmpty(officeTextView.getText().toString()) && 
				(validateHospitalAndOffice() && validateRank())) {
			doSave();
		}
	}
	
	private void doSaveRank() {
		// Rank is validated first here, so a missing rank is reported before a missing hospital or
		// office.
		if(validateRank() && validateHospitalAndOffice()) {
			doSave();
		}
	}
	
	private void doSave() {
		// Does nothing when there is no network. Otherwise it posts the whole doctor profile in
		// one request: codes, real name and rank.
		if(NetworkUtil.isNetworkAvailable(this)) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("hospital", hospitalCode);
		params.put("poffice", pofficeCode);
		params.put("office", officeCode);
		params.put("realname", nameEditText.getText().toString());
		params.put("rank", rankCode);
		ApplicationConstants.getInstant(this);
		// Price ids are copied unchanged from the stored doctor info so that the update carries
		// them along.
		params.put("tel_price_id", ApplicationConstants.getUserInfo().getDoctorInfo().getTelPriceId());
		params.put("talk_price_id", ApplicationConstants.getUserInfo().getDoctorInfo().getTalkPriceId());
		// The description is only sent when StringUtil.checkStr accepts the speciality text.
		if(StringUtil.checkStr(userinfoupdate_goodat_name.getText().toString()))
			params.put("description", userinfoupdate_goodat_name.getText().toString());
		TimeConsumingTask t = new TimeConsumingTask(this);
		t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_DOCTOR_UPDATE, params, "正在保存...", "POST");
		// Makes doSuccess copy every edited field into the stored user info.
		flag = "update";
		
		}
	}
	
	private void doSaveNick() {
		if(NetworkUtil.isNetworkAvailable(this)) {
		Map<String, String> params = new HashMap<String, String>();
		// Only the nickname goes to the user-info endpoint; flag "nick" makes doSuccess update
		// just that field.
		params.put("nickname", nickEditText.getText().toString());
		TimeConsumingTask t = new TimeConsumingTask(this);
		t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_UPDATE_USER_INFO, params, "正在保存...", "POST");
		flag= "nick";
		}
	}
	
	private boolean validateHospitalAndOffice() {
		boolean bool =false;
		// Reads the displayed texts and checks hospital before office, alerting on the first one
		// that is empty.
		String hospital = hospitalTextView.getText().toString();
		String office =officeTextView.getText().toString();
		if(StringUtil.isEmpty(hospital)) {
			showAlert(getText(R.string.validate_hospital));
		} else if(StringUtil.isEmpty(office)) {
			showAlert(getText(R.string.validate_office));
		} else {
			bool=true;
		}
		return bool;
	}
	
	private boolean validateRank() {
		boolean bool =true;
		// An empty rank shows the title alert and returns false.
		if(StringUtil.isEmpty(rank)) {
			bool =false;
			showAlert(getText(R.string.validate_title));
		}
		return bool;
	}
	
	/**
	 * 显示菜单页面
	 */
	public void showShader() {
		// A new menu view is inflated on each call, added on top of the root layout, and the edit
		// texts are disabled until closeShader runs.
		menuView = getLayoutInflater().inflate(R.layout.menu_button, null);
		Button cameraButton = (Button) menuView.findViewById(R.id.menu_item_camera);
		cameraButton.setText(getText(R.string.menu_camera));
		Button photoButton = (Button) menuView.findViewById(R.id.menu_item_photo);
		photoButton.setText(getText(R.string.menu_photo));
		layout.addView(menuView);
		setViewClickable(false);
	}
	
	/**
	 * 关闭菜单页面
	 */
	public void closeShader() {
		// Removes the menu view added by showShader and re-enables the edit texts.
		layout.removeView(menuView);
		setViewClickable(true);
	}
	
	/**
	 * 设置非菜单控件的不可点击状态
	 * @param flag true 可点击 false 不可点击
	 */
	public void setViewClickable(boolean flag) {
		// Enables or disables the edit texts and sets the clickable gate that onClickImage reads.
		clickable = flag;
		nameEditText.setEnabled(flag);
		nickEditText.setEnabled(flag);
	}
	
	/**
	 * Path the camera writes to; onActivityResult reads it back for CAMERA_REQUEST_CODE.
	 */
	private String tempFile;
	/**
	 * 调用相机拍照
	 */
	public void onClickCamera(View view) {
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		
		tempFile = TakePicUtil.getLocalImgPath(this);
		
		// EXTRA_OUTPUT is only set when an SD card is present.
		if (SDcardUtil.hasSDcard()) {
			intentFromCapture.putExtra(
					MediaStore.EXTRA_OUTPUT, 
					Uri.fromFile(
							new File(tempFile)));
		}
		startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
	}
	
	/**
	 * 打开图库选择图片
	 */
	public void onClickPhoto(View view) {
		// Asks for any image type from external media; the pick returns under IMAGE_REQUEST_CODE.
		Intent intent = new Intent(Intent.ACTION_PICK, null);  
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
		startActivityForResult(intent, IMAGE_REQUEST_CODE); 
	}
	
	public void onClickCancel(View view) {
		// Closes the menu and makes the head, edit texts and rows clickable again.
		closeShader();
		setClickable(true);
	}
	
	@Override
	/**处理activity返回结果*/
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. A cancelled result changes nothing, and the photo menu stays
		// open.
		if (resultCode == RESULT_OK) {
			Uri imageFile = null;
            switch (requestCode) {
	            // Gallery and camera images both go through startPhotoZoom, whose cropped result
	            // returns under CROP_REQUEST_CODE.
	            case IMAGE_REQUEST_CODE: //从图库返回图片
	            	imageFile = data.getData();
		            startPhotoZoom(imageFile);
					break;
	            case CAMERA_REQUEST_CODE: //从相机返回图片
	            	imageFile = Uri.fromFile(new File(tempFile));
		            startPhotoZoom(imageFile);
					break;
	            case CROP_REQUEST_CODE: //从裁剪页面返回图片
	            	saveHeaderImage(data);
	            	break;
	            // Clearing the office text makes the watcher see an empty string, so no save
	            // happens until a department is picked for the new hospital.
	            case SELECT_PROVINCE_REQUEST:
	            	hospitalTextView.setText(data.getStringExtra("hospital"));
	            	hospitalCode = data.getStringExtra("hospitalCode");
	            	officeTextView.setText("");
	            	break;
	            case SEARCH_RESULT:
	            	hospitalTextView.setText(data.getStringExtra("hospital"));
	            	hospitalCode = data.getStringExtra("hospitalCode");
	            	break;
	            // Saves only when the speciality changed. With goodat "A", a returned "A" sends
	            // nothing and a returned "B" calls doSave; if checkStr rejects goodat, any result
	            // is saved.
	            case SEARCH_RESULT_GOODAT:
	            	userinfoupdate_goodat_name.setText(data.getStringExtra("GOODAT"));
	            	if(StringUtil.checkStr(goodat)) {
	            		if(!goodat.equals(data.getStringExtra("GOODAT"))) {
	            			doSave();
	            		}
	            	} else {
	            		doSave();
	            	}
	            	
	            	break;
	            // The preview screen returns its bitmap under "bitmap"; the menu is closed before
	            // it is shown.
	            case RESULT_REQUEST_CODE: //从暂存图片页面返回
	            	closeShader();
					setClickable(true);
	            	headImageView.setImageBitmap((Bitmap)data.getExtras().getParcelable("bitmap"));
	            	break;
	
	        }     
            super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void doSuccess(Object obj) {		
		// A JSONObject with a non-null "head" is treated as the avatar upload response, whatever
		// flag holds. The new URL is stored, the cropped bitmap is shown and the method returns.
		if(obj instanceof JSONObject) {
			JSONObject resultObject = (JSONObject) obj;
			if(!resultObject.isNull("head")) {
				ApplicationConstants.getInstant(this);
				try {
					UserInfo userInfo = ApplicationConstants.getUserInfo();
					userInfo.setHead(resultObject.getString("head"));
					ApplicationConstants.setUserInfo(userInfo);
					if(compressBitmap != null) {
						closeShader();
						setClickable(true);
						headImageView.setImageBitmap(compressBitmap);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}		
				return;
			}
		}
		
		// The stored nickname and the nick baseline take the text that was sent.
		if("nick".equals(flag)) {
			ApplicationConstants.getInstant(this);
			UserInfo userInfo = ApplicationConstants.getUserInfo();
			userInfo.setNickName(nickEditText.getText().toString());
			ApplicationConstants.setUserInfo(userInfo);
			nick = nickEditText.getText().toString();
		}
		
		// Copies every edited field into the stored user info and moves the userName baseline to
		// the saved name.
		if("update".equals(flag)) {
			userName = nameEditText.getText().toString();
			ApplicationConstants.getInstant(this);
			UserInfo userInfo = ApplicationConstants.getUserInfo();
			userInfo.setRealName(nameEditText.getText().toString());
			userInfo.getDoctorInfo().getHospital().setHospital(hospitalTextView.getText().toString());
			userInfo.getDoctorInfo().getHospital().setHospitalId(hospitalCode);
			userInfo.getDoctorInfo().getPoffice().setId(pofficeCode);
			userInfo.getDoctorInfo().getPoffice().setTitle(preOffice);
			userInfo.getDoctorInfo().getOffice().setId(officeCode);
			userInfo.getDoctorInfo().getOffice().setTitle(office);
			userInfo.getDoctorInfo().getRank().setId(rankCode);
			userInfo.getDoctorInfo().getRank().setTitle(rank);
			userInfo.getDoctorInfo().setGoodat(userinfoupdate_goodat_name.getText().toString());
			ApplicationConstants.setUserInfo(userInfo);
		} else if("save".equals(flag)) {
			// Flag "save" opens BottomMenuScreen and closes this screen.
			Intent intent = new Intent(this, BottomMenuScreen.class);
			startActivity(intent);
			finish();
		} else if("title".equals(flag)) {
			// The rank list arrives as an array of {title, id}, stored in
			// parentDepart/parentDepartId and shown on the rank wheel.
			if(obj != null && obj instanceof JSONArray) {
				JSONArray titleArray = (JSONArray) obj;
				parentDepart = new String[titleArray.length()];
				parentDepartId = new String[titleArray.length()];
				if(titleArray.length() > 0) {
					for (int i = 0; i < titleArray.length(); i++) {
						try {
							parentDepart[i] = titleArray.getJSONObject(i).getString("title");
							parentDepartId[i] = titleArray.getJSONObject(i).getString("id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				title.setViewAdapter(new ParentAdapter(this, parentDepart));
				if(StringUtil.isNotEmpty(rankTextView.getText().toString())) {
					int i = 0;
					String titleStr = rankTextView.getText().toString();
					// There is no break in this loop, so with repeated titles the last match is
					// the one selected.
					for (String c : parentDepart) {
					    if(titleStr.equals(c)) {
					    	title.setCurrentItem(i);
					    }
					    i++;
					}
				}
				setTitleVisibility(true);
			}
		} else if("".equals(flag)){
			// The office list arrives as {"offices":[{title, id, children:[{title, id}]}]}. An
			// empty array returns without opening the picker.
			if(obj != null && obj instanceof JSONObject) {
				JSONObject jsonObject;
				try {
					jsonObject = (JSONObject) obj;
					JSONArray jsonArray = jsonObject.getJSONArray("offices");
					if(jsonArray.length() > 0) {
						parentDepartId = new String[jsonArray.length()];
						departmentsId = new String[jsonArray.length()][]; 
						parentDepart = new String[jsonArray.length()];
						departments = new String[jsonArray.length()][];
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject officeObject = jsonArray.getJSONObject(i);
							parentDepart[i] = officeObject.getString("title");
							parentDepartId[i] = officeObject.getString("id");
							JSONArray children = officeObject.getJSONArray("children");
							String[] child = new String[children.length()];
							String[] childId = new String[children.length()];
							for (int j = 0; j < children.length(); j++) {
								child[j] =children.getJSONObject(j).getString("title");
								childId[j] =children.getJSONObject(j).getString("id");
							}
							departments[i] = child;
							departmentsId[i] = childId;
						}
					} else {
						return;
					}
							
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The parent wheel preselects the entry equal to the part of the office text
				// before "-".
				parentDepartment.setViewAdapter(new ParentAdapter(this, parentDepart));
				if(StringUtil.isNotEmpty(officeTextView.getText().toString())) {
					String department = officeTextView.getText().toString().split("-")[0];
					int i = 0;
					for (String c : parentDepart) {
					    if(department.equals(c)) {
					    	parentDepartment.setCurrentItem(i);
					    }
					    i++;
					}
				}
				// this.department is the child wheel field; the local String named department
				// above shadows it.
				updateCities(this.department, departments, parentDepartment.getCurrentItem());
				setOfficeVisibility(true);
			}
		}
	}
	
	@Override
	protected void doFailed(Object obj) {
		// Restores the name, nickname and speciality baselines in the stored user info and on
		// screen, so a failed save leaves them as last saved.
		super.doFailed(obj);
		ApplicationConstants.getInstant(this);
		ApplicationConstants.getUserInfo().setNickName(nick);
		ApplicationConstants.getUserInfo().setRealName(userName);
		ApplicationConstants.getUserInfo().getDoctorInfo().setGoodat(goodat);
		userinfoupdate_goodat_name.setText(goodat);
		nameEditText.setText(userName);
		nickEditText.setText(nick);
	}
	
	private void setOfficeVisibility(boolean isVisibility) {
		// Opens the overlay with the department wheels, hides the rank wheel and blocks the
		// barcode row while the overlay is open; false only hides the department wheels.
		if(isVisibility) {
			barcodeLayout.setClickable(false);
			wheelGridLayout.setVisibility(View.VISIBLE);		
			officeLayout.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);
		} else {
			officeLayout.setVisibility(View.GONE);
		}
	}
	
	private void setTitleVisibility(boolean isVisibility) {
		// The same as setOfficeVisibility, with the rank wheel shown and the department wheels
		// hidden.
		if(isVisibility) {
			barcodeLayout.setClickable(false);
			wheelGridLayout.setVisibility(View.VISIBLE);		
			officeLayout.setVisibility(View.GONE);
			titleLayout.setVisibility(View.VISIBLE);
		} else {		
			titleLayout.setVisibility(View.GONE);
		}
	}
	
	private void setClickable(boolean clickable) {
		// Toggles click handling for the head, edit texts and selection rows; setViewClickable
		// enables the edit texts instead.
		headImageView.setClickable(clickable);
		nameEditText.setClickable(clickable);
		nickEditText.setClickable(clickable);	
		hospitalLayout.setClickable(clickable);
		officeRelativeLayout.setClickable(clickable);
		rankLayout.setClickable(clickable);
	}
	
	/** 
     * 保存头像数据
     * */
    private void saveHeaderImage(Intent data){  
        // The crop result carries the bitmap under "data" because startPhotoZoom asks for
        // return-data.
        Bundle bundle = data.getExtras();
        //获取相框返回的数据，并转成Bitmap图片格式  
        compressBitmap = (Bitmap) bundle.getParcelable("data"); 
        if(compressBitmap != null) {
        	// The bitmap is written to a file, which is posted under "file" when the network is
        	// up. flag is not changed; doSuccess recognises the reply by its "head" key.
        	File file = FileUtil.createFile(BitmapUtil.bitmap2Bytes(compressBitmap));
        	if(NetworkUtil.isNetworkAvailable(this)) {
        		Map<String, Object> params = new HashMap<String, Object>();
        		ApplicationConstants.getInstant(this);
        		params.put("file", file);
        		TimeConsumingTask t = new TimeConsumingTask(this);
        		t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_UPDATE_USER_INFO, params, "正在上传...", "POST");
        	}
        }
    }
	
	private void previewImage(Intent data) {
		// Sends the returned bitmap to ImagePreviewScreen, whose result comes back under
		// RESULT_REQUEST_CODE.
		if(data != null) {
			Intent intent = new Intent(this, ImagePreviewScreen.class);
			intent.putExtra("data", (Bitmap) data.getExtras().getParcelable("data"));
			intent.putExtra("return", "com.melraro.base.activity.UserInfoScreen");
			startActivityForResult(intent, RESULT_REQUEST_CODE);
		}
	}
	
	/**
	 * 修改头像
	 */
	public void onClickImage(View view) {
		// Opens the photo menu only if it is not already open, then disables the row clicks.
		if(clickable) {
			showShader();
			setClickable(false);
			flag = "image";
		}
	}
	
	/**
	 * 生成二维码
	 */
	public void onClickBarcode(View view) {
		// Opens the barcode card screen without expecting a result.
		Intent intent = new Intent(this, BarcodeCardScreen.class);
		startActivity(intent);
		flag = "barcode";
	}


	public void startPhotoZoom(Uri uri) {   
	    // Asks the system crop activity for a square 1:1 crop scaled to 320 by 320 pixels,
	    // returned inline in the result intent.
	    Intent intent = new Intent("com.android.camera.action.CROP");   
	    intent.setDataAndType(uri, "image/*");   
	    intent.putExtra("crop", "true");   
	    intent.putExtra("aspectX", 1);
	    intent.putExtra("aspectY", 1);
	    intent.putExtra("outputX", 320);   
	    intent.putExtra("outputY", 320);   
	    intent.putExtra("return-data", true);   
	  
	    startActivityForResult(intent, CROP_REQUEST_CODE);   
	}
	
	/**
	 * 选择医院
	 */
	public void onClickSelectHospital(View view) {
		// Starts hospital selection at the province list; the chosen hospital returns under
		// SELECT_PROVINCE_REQUEST.
		Intent intent = new Intent(this, SelectProvinceScreen.class);
		intent.putExtra("type", "PROVINCE");
		intent.putExtra("return", "com.seldelor.doctor.activity.UserInfoUpdateScreen");
		startActivityForResult(intent, SELECT_PROVINCE_REQUEST);
	}
	
	/**
	 * 选择科室
	 */
	public void onClickSelectOffice(View view) {
		// Departments are loaded per hospital, so nothing happens until hospitalCode is set. flag
		// "" sends the reply to the office branch of doSuccess.
		if(!StringUtil.isEmpty(hospitalCode)) {
			if(NetworkUtil.isNetworkAvailable(this)) {
				TimeConsumingTask t = new TimeConsumingTask(this);
				t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_HOSPITAL_OFFICE + "?id=" + hospitalCode, null, "正在加载...", "GET");
				flag = "";
			}
		}
		
	}
	
	
	/**
	 * 选择职称
	 */
	public void onClickTitle(View view) {
		// Loads the rank list; flag "title" sends the reply to the rank branch of doSuccess.
		if(NetworkUtil.isNetworkAvailable(this)) {
			TimeConsumingTask t = new TimeConsumingTask(this, true);
			t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_LIST_TRANK, null, "正在加载...", "GET");
			flag = "title";
		}
	}
	
	public void onClickNo(View view) {
		// Closes the overlay without changing any selection.
		wheelGridLayout.setVisibility(View.GONE);
		barcodeLayout.setClickable(true);
	}
	
	public void onClickYes(View view) {
		// flag tells which wheel is open. For "title", parentDepart holds rank titles, so the
		// current item gives both the rank and its id.
		if("title".equals(flag)) {
			rank = parentDepart[title.getCurrentItem()];
			rankTextView.setText(rank);
			rankCode = parentDepartId[title.getCurrentItem()];
			doSaveRank();
		} else if(departments[parentDepartment.getCurrentItem()].length > 0) {
			preOffice = parentDepart[parentDepartment.getCurrentItem()];
			office = departments[parentDepartment.getCurrentItem()][department.getCurrentItem()];
			String parent = preOffice + "-" + office;
			pofficeCode = parentDepartId[parentDepartment.getCurrentItem()];
			officeCode = departmentsId[parentDepartment.getCurrentItem()][department.getCurrentItem()];
			officeTextView.setText(parent);
		}
	    wheelGridLayout.setVisibility(View.GONE);
		barcodeLayout.setClickable(true);
	    
	}
	
	private void updateCities(WheelView city, String[][] cities, int index) {
        ArrayWheelAdapter<String> adapter = 
            new ArrayWheelAdapter<String>(this, cities[index]);
        adapter.setItemResource(R.layout.wheel_layout);
        adapter.setItemTextResource(R.id.wheel_name);
        city.setViewAdapter(adapter);
        if(StringUtil.isNotEmpty(officeTextView.getText().toString())) {
        	String department = officeTextView.getText().toString().split("-")[1];
        	int i = 0;
        	for (String c : cities[index]) {
    		    if(department.equals(c)) {
    		    	city.setCurrentItem(i);
    		    }
    		    i++;
    		}
        } else {
        	city.setCurrentItem(0);
        }
        
    }
	
	 private class ParentAdapter extends AbstractWheelTextAdapter {
		 /**
		  * Wheel adapter over a string array that uses the wheel_layout item with its wheel_name
		  * text view; the item count is the array length.
		  */
		 private String[] parent;
	     
	        /**
	         * Constructor
	         */
	        protected ParentAdapter(Context context, String[] parent) {
	            super(context, R.layout.wheel_layout, NO_RESOURCE);
	            setItemTextResource(R.id.wheel_name);
	            this.parent = parent;
	        }
	     
	        @Override
	        public View getItem(int index, View cachedView, ViewGroup parent) {
	            // Delegates to the base adapter, which fills the cached or new view with
	            // getItemText.
	            View view = super.getItem(index, cachedView, parent);
	            return view;
	        }
	        @Override
	        public int getItemsCount() {
	            return parent.length;
	        }
	         
	        @Override
	        protected CharSequence getItemText(int index) {
	            return parent[index];
	        }
	    }
	 
	 public void onClickBlank(View view) {
		 // Tapping blank space clears focus from the edit texts, which fires their save listeners.
		 removeEditFocus();
	 }
	 
	 private void removeEditFocus() {
		 // Moves focus to the root layout so that the edit texts lose focus.
		 layout.requestFocus();
	 }

	 public  void onClickGoodAt(View view) {
		 // Passes the current speciality as "input"; the edited text returns under
		 // SEARCH_RESULT_GOODAT.
		 Intent intent = new Intent(this, GoodatScreen.class);
		 intent.putExtra("input", userinfoupdate_goodat_name.getText());
		 intent.putExtra("type", "GOODAT");
		 intent.putExtra("return", "com.seldelor.doctor.activity.UserInfoUpdateScreen");
		 startActivityForResult(intent, SEARCH_RESULT_GOODAT);
	 }

}
