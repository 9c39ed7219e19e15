/*
 * Entry screen for consultations. A tap on the order layout opens the activity named by this
 * activity's "orderlist" manifest meta-data, and a tap on any other clickable view opens the one
 * named by "booklist".
 */
package com.melraro.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.utils.ManifestUtil;

/**
 *	问诊入口
 */
public class ConsultationScreen extends BaseNavigateActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consultation);
	}
	
	public void onClick(View v){
		int id = v.getId();
		// Both names are looked up on every click. A name that is not a loadable class is only
		// logged and nothing opens.
		String orderlist = ManifestUtil.getActivityMetaValue(this, this.getComponentName(), "orderlist");
		String booklist = ManifestUtil.getActivityMetaValue(this, this.getComponentName(), "booklist");

		
		try {
			Intent intent = null ;
			
			String activityName = "";
			
			if(id==R.id.consultation_layout_order){
				activityName = orderlist;
			}else{
				activityName = booklist;
			}
			
			intent = new Intent(this,Class.forName(activityName));
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
	
}
