/*
 * Edits a card's holder name, document type, number, card and address, which are prefilled from
 * intent extras, and returns the edited values to the caller in a RESULT_OK intent. The type is
 * picked from a wheel overlay. Tapping the type row hides the keyboard and attaches the overlay,
 * preselected at the current type, and saving stays blocked until either wheel button closes the
 * overlay. Saving requires every field to be non-empty, and it shows one alert for the first empty
 * field in form order.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.utils.StringUtil;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class CardInfoScreen extends BaseNavigateActivity {

	private RelativeLayout rootLayout=null;
	private View sigleWheelView=null;
	private WheelView wheelView=null;
	private EditText nameEditText=null;
	private EditText numEditText=null;
	private EditText cardEditText=null;
	private EditText locationEditText=null;
	private TextView typeTextView=null;

	/**
	 * False while the wheel overlay is attached; onClickSave does not finish then.
	 */
	private boolean isClickabled=true;
	/**
	 * Labels offered by the wheel. A confirmed choice stores the label text itself, and the wheel
	 * position is recovered later by matching that text.
	 */
	private String[] types={"身份证","护照","军官证","警官证","港澳居民来往内地通行证","台湾居民来玩大陆通行证","外国人居留证"};
	private String cardId;
	
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.cardinfo);

    	rootLayout=(RelativeLayout) findViewById(R.id.cardinfo_main_layout);
    	nameEditText=(EditText) findViewById(R.id.cardinfo_name);
    	numEditText=(EditText) findViewById(R.id.cardinfo_num);
    	cardEditText=(EditText) findViewById(R.id.cardinfo_card);
    	locationEditText=(EditText) findViewById(R.id.cardinfo_location);
    	typeTextView=(TextView) findViewById(R.id.cardinfo_type);
    	initData();
    }
	
	private void initData(){
		cardId=getIntent().getStringExtra("cardId");
		nameEditText.setText(getIntent().getStringExtra("name"));
		typeTextView.setText(getIntent().getStringExtra("type"));
		numEditText.setText(getIntent().getStringExtra("number"));
		cardEditText.setText(getIntent().getStringExtra("card"));
		locationEditText.setText(getIntent().getStringExtra("address"));
	}
	
	public void onClickSave(View view){
		
		// validate() is evaluated first, so an empty field still raises an alert while the wheel
		// is open; only the result and finish are blocked.
		if(validate() && isClickabled){
			// The intent names CashScreen, but it is only handed to setResult, so the caller reads
			// the five extras from it.
			Intent intent=new Intent(this,CashScreen.class);
			intent.putExtra("name",nameEditText.getText().toString());
			intent.putExtra("type",typeTextView.getText().toString());
			intent.putExtra("number",numEditText.getText().toString());
			intent.putExtra("card",cardEditText.getText().toString());
			intent.putExtra("address",locationEditText.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	protected void doSuccess(Object obj){
		super.doSuccess(obj);	
	}
	
	/**
	 * Checks the fields in the order name, type, number, card, address and stops at the first
	 * empty one, so at most one alert shows per call.
	 */
	private boolean validate(){
		if(StringUtil.isEmpty(nameEditText.getText().toString())){
	    	showAlert(getText(R.string.validate_cardinfo_name));
	    }else if(StringUtil.isEmpty(typeTextView.getText().toString())){
	    	showAlert(getText(R.string.validate_cardinfo_type));
	    }else if(StringUtil.isEmpty(numEditText.getText().toString())){
	    	showAlert(getText(R.string.validate_cardinfo_num));
	    }else if(StringUtil.isEmpty(cardEditText.getText().toString())){
	    	showAlert(getText(R.string.validate_cardinfo_card));
	    }else if(StringUtil.isEmpty(locationEditText.getText().toString())){
	    	showAlert(getText(R.string.validate_cardinfo_address));
	    }else{
	    	return true;
	    }
		return false;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.cardinfo_type_layout){
			hideSystemKeyBoard(this, v);
			showWheel();
		}
	}
	
	/**
	 * 显示滚动选项
	 */
	public void showWheel(){
		// Removes any overlay left by an earlier call and resets isClickabled before a fresh one
		// is inflated, so only one wheel is attached at a time.
		closeWheel();
		LayoutInflater mInflater = getLayoutInflater();
		sigleWheelView = mInflater.inflate(R.layout.wheel_sigle, null);
		wheelView=(WheelView) sigleWheelView.findViewById(R.id.wheel);
		// Five rows are visible at a time.
		wheelView.setVisibleItems(5);
		wheelView.setWheelBackground(R.drawable.wheel_bg_holo);
		wheelView.setWheelForeground(R.drawable.wheel_val_holo);
		wheelView.setShadowColor(0x88FFFFFF, 0x88FFFFFF, 0x88FFFFFF);
		wheelView.setViewAdapter(new PriceAdapter(this, types));
		// Preselects the row whose label equals the current type text, or the first row if none
		// matches.
		setWheelViewItem(types);
		Button noButton=(Button) sigleWheelView.findViewById(R.id.wheel_no);
		Button yesButton=(Button) sigleWheelView.findViewById(R.id.wheel_yes);
		rootLayout.addView(sigleWheelView);
        // Saving stays blocked until closeWheel runs.
        setClickable(false);
	}
	
	
	/**
     * 关闭键盘事件
     */
    public void hideSystemKeyBoard(Context mcontext,View v){
    	// Focus moves through each field in turn and ends on locationEditText; the keyboard is
    	// then hidden using the clicked view's window token.
    	nameEditText.requestFocus();
    	numEditText.requestFocus();
    	cardEditText.requestFocus();
    	locationEditText.requestFocus();
        InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
    }
    /**
     * 是否可以点击
     */
    private void setClickable(boolean clickabled){
        isClickabled=clickabled;
    }
    
    /**
	 * 设置滚动项数据
	 */
	private void setWheelViewItem(String[] arraytype){
		String type = typeTextView.getText().toString();
		wheelView.setCurrentItem(getValueIndex(arraytype,type));
	}
	/**
	 * 获取选项在数组中的位置，找不到时返回0
	 */
	private int getValueIndex(String[] types,String value){
		// Example: the value 护照 returns 1, while an empty value or a label not in the array
		// returns 0, so the wheel falls back to the first type.
		if(StringUtil.isNotEmpty(value)){
			int i=0;
			for(String type:types){
				if(value.equals(type)){
					return i;
				}
				i++;
			}
		}
		return 0;
	}
	/**
	 * 关闭滚动框
	 */
	public void closeWheel(){
		// Called by both wheel buttons and at the start of every showWheel.
		rootLayout.removeView(sigleWheelView);
        setClickable(true);
	}
	
	/**
	 * 滚动框确定取消动作
	 */
	public void onClickWheelButton(View view){
		int id = view.getId();
		if(id==R.id.wheel_yes){
			// Only the yes button copies the selected label; any other button just closes the
			// wheel.
			int selectItem=wheelView.getCurrentItem();
			typeTextView.setText(types[selectItem]);
		}
		closeWheel();
	}
	
	/**
	 * Supplies wheel rows from a string array. The count is the array length, and each row's text
	 * is the element at its index, shown in the wheel_name view of wheel_layout.
	 */
	private class PriceAdapter extends AbstractWheelTextAdapter {
		private String[] prices;
		protected PriceAdapter(Context context,String[] prices) {
			super(context, R.layout.wheel_layout, NO_RESOURCE);
			setItemTextResource(R.id.wheel_name);
			this.prices=prices;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		@Override
		public int getItemsCount() {
			return prices.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return prices[index];
		}
	}
	
}
