/*
 * Shows a day calendar of the current user's events, fetched from the server and mirrored into a
 * local content provider. On each resume, initEvent requests events between startDate and endDate;
 * doSuccess wipes the provider, inserts each returned event through importEvent and then goTo
 * swaps in a DayFragment. As a CalendarController.EventHandler, it answers GO_TO by opening
 * another day, and VIEW_EVENT by looking the event up in the provider and opening a booking detail
 * or an event edit screen. StatService page timing starts on resume and ends on pause under the
 * same pageName.
 */
package com.seldelor.doctor.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.seldelor.calendarview.CalendarController;
import com.seldelor.calendarview.CalendarProvider;
import com.seldelor.calendarview.DayFragment;
import com.seldelor.doctor.R;
import com.melraro.base.activity.BookDetailScreen;
import com.melraro.base.activity.base.BaseNomalActivity;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.application.EventType;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.NetworkUtil;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseCalendarScreen extends BaseNomalActivity implements CalendarController.EventHandler{

	private String TAG = BaseCalendarScreen.class.getSimpleName();
    /**
     * Most recent DayFragment placed in cal_frame, replaced on every goTo and GO_TO.
     */
    protected Fragment dayFrag;

    /**
     * Bounds of the requested event range; both are formatted by DatetimeUtil in initEvent, and
     * goTo falls back to the current time when startDate is null.
     */
    protected Date startDate = null;
    protected Date endDate = null;

    /**
     * View type handed to DayFragment by goTo; handleEvent's GO_TO branch passes 1 instead.
     */
    protected int type = 1;
    
	/**
	 * Page label shared by onPageStart and onPageEnd so both timing calls refer to the same page.
	 */
	private String pageName = "预约日历页";
    
	@Override
	protected void onResume() {
        // Runs before super.onResume, so the event list is re-requested each time the screen comes
        // back to the front.
        initEvent();
        super.onResume();
        StatService.onPageStart(this, pageName);
    }
	
	/**
	 * With no network nothing is requested, and the provider keeps whatever rows the last
	 * successful load left.
	 */
	protected void initEvent(){
		
		if (NetworkUtil.isNetworkAvailable(this)) {
			
			ApplicationConstants.getInstant(this);
	    	String userId = ApplicationConstants.getUserInfo().getUserId();
	    	String start = DatetimeUtil.getDateString(startDate);
	    	String end = DatetimeUtil.getDateString(endDate);
	    	// Widens the range to whole days: from midnight of the start day to the last second of
	    	// the end day.
	    	start += " 00:00:00";
	    	end += " 23:59:59";
			String eventType = "2";
	    	
	    	TimeConsumingTask t = new TimeConsumingTask(this,false);
	    	// URLEncoder.encode turns the space into '+' and each ':' into %3A, so the timestamps
	    	// survive as query values; doSuccess expects a JSONObject with doctorinfo and list.
	    	t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_EVENT_LIST + "?user_id=" + userId +
	    			"&start_time=" + URLEncoder.encode(start) +
	    			"&end_time=" + URLEncoder.encode(end) +
	    			"&" + "type" + "="
					+ eventType,
					null, "", "GET");
		}
		
	}
	
	@Override
	protected void doSuccess(Object result)
	{
		try {
			
			((JSONObject)result).getJSONObject("doctorinfo");
			
			JSONArray eventJsonArray = ((JSONObject)result).getJSONArray("list");
			
			// The "1=1" selection matches every row, so the provider is emptied before the new
			// list is imported.
			getContentResolver().delete(CalendarProvider.CONTENT_URI, "1=1", null);
			
			for (int i = 0; i < eventJsonArray.length(); i++) {
				String startTime = eventJsonArray.getJSONObject(i).getString("start_time");
				String endTime = eventJsonArray.getJSONObject(i).getString("end_time");
				long eventId = eventJsonArray.getJSONObject(i).getLong("event_id");
				String event = eventJsonArray.getJSONObject(i).getString("title");
				String location = eventJsonArray.getJSONObject(i).getString("address");
				long startMillis = DatetimeUtil.parseDate(startTime, "yyyy-MM-dd HH:mm:ss").getTime();
				long endMillis = DatetimeUtil.parseDate(endTime, "yyyy-MM-dd HH:mm:ss").getTime();
				String eventType = EventType.getType(eventJsonArray.getJSONObject(i).getString("type")).getValue();
				String remark = eventJsonArray.getJSONObject(i).getString("remarks");
				// For booking events the book_id replaces the remarks text; it ends up in the
				// description column, which handleEvent reads back as the booking id.
				if(EventType.BOOK.getValue().equals(eventType))
				{
					remark = eventJsonArray.getJSONObject(i).getString("book_id");
					
				}
				
				// A missing field in any item throws JSONException here, leaving earlier items
				// inserted and skipping goTo.
				importEvent(eventId,event,remark,location,startMillis,endMillis,eventType);
				Log.d(TAG,"book_id:"+remark);
			}
			 goTo(startDate == null ?  System.currentTimeMillis() : startDate.getTime());
			

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Inserts one event unless a row with the same event_id already exists, so duplicate ids in
	 * one response keep only the first.
	 */
	protected void importEvent(long eventId, String event, String remark, String location
			, long startTime,long endTime,String eventType){
		Cursor c = getContentResolver().query(CalendarProvider.CONTENT_URI,
		        new String[]{"calendar_id"},
		        "event_id" + "=?",
		        new String[]{String.valueOf(eventId)},
		        null);
		if(c == null || !c.moveToFirst())
		{
			ContentValues values = new ContentValues();
		    Calendar cal = Calendar.getInstance();
		    TimeZone tz = TimeZone.getDefault();
		    cal.setTimeZone(tz);
		    long gmtOffset = tz.getRawOffset();
		    long mCurrentGmtOffset = (tz.getOffset(startTime) / 1000) % 60;
		    cal.setTimeInMillis(startTime);
		    int h = cal.get(Calendar.HOUR_OF_DAY);
		    int m = cal.get(Calendar.MINUTE);
		    // Julian day numbers use each instant's local offset in seconds, so an event crossing
		    // midnight gets an endDay one greater than its startDay.
		    int startDay = Time.getJulianDay(startTime, TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(startTime)));
		    int endDay = Time.getJulianDay(endTime, TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(endTime)));
		    // Minutes since local midnight; a start at 09:30 gives 60*9+30 = 570.
		    int startTimeOfDay = 60*h+m;
		    
		    cal = Calendar.getInstance();
		    cal.setTimeInMillis(endTime);
		    int endTimeOfDay = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
		    
			values.put("description", remark);
			values.put("end",endTime );
			values.put("start",startTime );
			values.put("event", event);
			values.put("event_id", eventId);
			values.put("location", location);
			values.put("start_day", startDay);
			values.put("end_day", endDay);
			values.put("start_time", startTimeOfDay);
			values.put("end_time", endTimeOfDay);
			values.put("event_type", eventType);
		    getContentResolver().insert(CalendarProvider.CONTENT_URI, values);
			}
			
		// Closed on both paths, whether or not a row was found.
		if (c != null) {
			c.close();
		}
	}
	
	/**
	 * Replaces the calendar frame without adding to the back stack; a commit that throws, such as
	 * after state is saved, is only logged.
	 */
	protected void goTo(long millis) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        dayFrag = new DayFragment(millis,type);
        try {
			ft.replace(R.id.cal_frame, dayFrag).commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
    public long getSupportedEventTypes() {
        // Bitmask of handled types, built by OR-ing the three CalendarController constants.
        return CalendarController.EventType.VIEW_EVENT | CalendarController.EventType.GO_TO | CalendarController.EventType.UPDATE_TITLE;
    }

	@Override
	public void eventsChanged() {
		
	}

	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		
        if (event.eventType == CalendarController.EventType.GO_TO)
        {
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Unlike goTo, this replacement is added to the back stack, so Back returns to the
            // previous day.
            dayFrag = new DayFragment(event.startTime.toMillis(true),1);
            ft.replace(R.id.cal_frame, dayFrag)
            .addToBackStack(null).commit();
		}
        
        if(event.eventType == CalendarController.EventType.VIEW_EVENT)
        {
        	Log.d(TAG,"event_id:"+event.id);
        	
            Uri.Builder b = CalendarProvider.CONTENT_URI.buildUpon();
            Cursor cursor = this.getContentResolver().query(b.build(), CalendarProvider.EVENT_PRIVATE_PROJECTION,
            		"event_id" + "=?", new String[]{"" + event.id}, null);
            
            Log.d(TAG, "sql:"+b.build());
            Log.d(TAG, "count:"+cursor.getCount());
            
            String eventtype="";
            String book_id="";
            String title_str="";
            String loction_str="";
            String description_str="";
            String stime_str="";
            String etime_str="";
            cursor.moveToPosition(-1);
            // If several rows share the event id, the values of the last row win; if none match,
            // all fields stay empty and the non-booking branch below runs.
            while (cursor.moveToNext()) {
            	Log.d(TAG, "event_id:"+cursor.getString(cursor.getColumnIndex("event_id")));
            	Log.d(TAG, "event_type:"+cursor.getString(cursor.getColumnIndex("event_type")));
            	Log.d(TAG, "book_id:"+cursor.getColumnIndex("description"));
            	eventtype = cursor.getString(cursor.getColumnIndex("event_type"));
                book_id = cursor.getString(cursor.getColumnIndex("description"));
                title_str = cursor.getString(cursor.getColumnIndex("event"));
                loction_str = cursor.getString(cursor.getColumnIndex("location"));
                description_str = cursor.getString(cursor.getColumnIndex("description"));
                stime_str = cursor.getString(cursor.getColumnIndex("start"));
                etime_str = cursor.getString(cursor.getColumnIndex("end"));
                
			}
            // Booking events open the booking detail with the id stored in description; any other
            // type opens the edit screen with the cached fields.
            if(EventType.BOOK.getValue().equals(eventtype))
            {
            	Intent intent = new Intent(BaseCalendarScreen.this, BookDetailScreen.class);

            	intent.putExtra("bookId", book_id);
            	BaseCalendarScreen.this.startActivity(intent);
            }
            else
            {
            	Intent intent = new Intent(BaseCalendarScreen.this, EventEditScreen.class);

            	intent.putExtra("title", title_str);
            	intent.putExtra("location", loction_str);
            	intent.putExtra("remark", description_str);
            	intent.putExtra("startTime", stime_str);
            	intent.putExtra("endTime", etime_str);
            	intent.putExtra("eventId", ""+event.id);
            	BaseCalendarScreen.this.startActivity(intent);
            }
            

            cursor.close();
        }
        
        
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        StatService.onPageEnd(this, pageName);
    }
	
}
