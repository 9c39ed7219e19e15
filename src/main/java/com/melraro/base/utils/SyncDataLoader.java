/*
 * Turns a province code and a city code into the display text "province city", read from the local
 * PROVINCE and CITY tables. When the city row is present, the text is returned at once. Otherwise
 * an empty string is returned, and a background thread downloads that province's cities, stores
 * them in CITY, looks the pair up again and hands the text to a TextCallback on the thread that
 * made the call.
 */
package com.melraro.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.melraro.base.application.ServiceConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDataLoader {
	private SQLiteDBUtil sqLiteDBUtil;

	public String loadLocationText( final Context context, final String provinceId, final String cityId , final TextCallback textCallback ) {
		// A new helper replaces this field on every call, and the background thread below reads
		// the same field.
		sqLiteDBUtil = new SQLiteDBUtil( context );

		Map<String, Object> pwhere = new HashMap<String, Object>();
		pwhere.put( "code", provinceId );
		Map<String, Object> where = new HashMap<String, Object>();
		where.put( "parent_code", provinceId );
		where.put( "code", cityId );
		String text ="";
		// A city matches only when parent_code equals provinceId and code equals cityId. The
		// province lookup uses get(0), so PROVINCE must already hold a row whose code is
		// provinceId.
		if( sqLiteDBUtil.isExistTable( "CITY" ) && !sqLiteDBUtil.getAllRecords( "CITY", new String[] { "title" }, where ).isEmpty() ){
			List<HashMap<String, Object>> provinceList = sqLiteDBUtil.getAllRecords( "PROVINCE", new String[] { "title" }, pwhere );
			List<HashMap<String, Object>> cityList = sqLiteDBUtil.getAllRecords( "CITY", new String[] { "title" }, where );
			text = provinceList.get( 0 ).get( "title" )+" "+ cityList.get( 0 ).get( "title" );
		}else{
			// 本地没有该城市时从服务器加载，完成后通过回调返回文字
			final Handler handler = new Handler() {
				@Override
				public void handleMessage( Message msg ) {
					textCallback.textLoaded( (String) msg.obj );
				}
			};
			new Thread( new Runnable() {
				public void run() {
					try {
						String result = HttpClientUtil.get( ServiceConstants.BASEURL + ServiceConstants.GET_CITY + "?province="+ provinceId , context);
						JSONObject object = new JSONObject( result );
						if ( object.getBoolean( "stat" ) ) {
							JSONArray jsonArray = object.getJSONArray( "data" );
							
							if ( jsonArray.length() > 0 ) {
								Map<String, String> cityFields = new HashMap<String, String>();
								cityFields.put( "title", "text" );
								cityFields.put( "code", "text" );
								cityFields.put( "parent_code", "text" );

								// Created with the three text columns only when missing; rows are
								// added even if the table already existed.
								if ( !sqLiteDBUtil.isExistTable( "CITY" )) {
									sqLiteDBUtil.createTable( "CITY", cityFields );
								}

								
								List<Map<String, String>> fieldsList = new ArrayList<Map<String, String>>();
								for ( int i = 0; i < jsonArray.length(); i++ ) {
									Map<String, String> fields = new HashMap<String, String>();
									for ( String filed : cityFields.keySet() ) {
										// parent_code comes from the request rather than the JSON,
										// so each stored city points at the province it was
										// fetched for.
										if("parent_code".equals( filed )){
											fields.put( filed, provinceId );
										}else{
											// A missing title or code is logged and left out of
											// that row, and the row is still inserted.
											try{
											fields.put( filed, jsonArray.getJSONObject( i ).getString( filed ) );
											}catch(JSONException e){
												e.printStackTrace();
											}
										}
									}
									
									fieldsList.add( fields );
								}
								sqLiteDBUtil.insertRecord("CITY", fieldsList);
								
							}
							
							List<HashMap<String, Object>> provinceList = sqLiteDBUtil.getAllRecords( "PROVINCE", new String[] { "title" }, pwhere );
							List<HashMap<String, Object>> cityList = sqLiteDBUtil.getAllRecords( "CITY", new String[] { "title" }, where );
							// No message is sent when the city is still not found, so in that case
							// the callback never runs.
							if(cityList.size()>0){
								Message msg = handler.obtainMessage( 0, provinceList.get( 0 ).get( "title" )+" "+ cityList.get( 0 ).get( "title" ) );
								handler.sendMessage( msg );
							}
						}
					} catch ( JSONException e ) {
						e.printStackTrace();
					} catch ( ClientProtocolException e ) {
						e.printStackTrace();
					} catch ( IOException e ) {
						e.printStackTrace();
					}
				}

			}).start();
		}
		
		return text;
	}
	
	public String loadProvinceText( final String provinceId, final TextCallback textCallback ) {
		
		return "";
	}

	public interface TextCallback {
		public void textLoaded( String text );
	}
	
	/**
	 * An inner class, so it needs an enclosing SyncDataLoader instance. It writes the text
	 * straight into the TextView, which Android requires on the UI thread.
	 */
	public class TextCallbackImp implements TextCallback{
		
		public TextCallbackImp(TextView textView){
			this.textView = textView;
		}
		private TextView textView;
		@Override
		public void textLoaded( String text ) {
			textView.setText( text );
		}

	}
}
