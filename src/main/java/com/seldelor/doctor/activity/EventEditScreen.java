/*
 * Edits or deletes an existing calendar event. The intent extras fill the subject, location,
 * remark and both time fields, and eventId is kept for the update and delete requests. Touching a
 * time field opens a date and time picker dialog. The dialog starts from that field's text, or
 * from the current time when the field is empty, and the confirmed value is written back in the
 * week-day display form. Saving runs validate first and then posts the fields, with both times
 * turned back into plain strings by formatDateWithWeekDay. Deleting asks for confirmation and
 * posts only the eventId, and doSuccess, the single success callback here, closes the screen.
 */
package com.seldelor.doctor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.seldelor.doctor.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class EventEditScreen extends BaseNavigateActivity implements OnTouchListener {

    private EditText subjectEditText = null;
    private EditText locationEditText = null;
    private TextView beginTextView = null;
    private TextView endTextView = null;
    private EditText remarkEditText = null;
    /**
     * Server id of the event being edited, read once from the intent. It is sent with both update
     * and delete, and delete is skipped when it is null or empty.
     */
    private String eventId ;
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventedit);
        subjectEditText = (EditText) findViewById(R.id.eventedit_subject);
        locationEditText = (EditText) findViewById(R.id.eventedit_location);
        beginTextView = (TextView) findViewById(R.id.eventedit_begin);
        endTextView = (TextView) findViewById(R.id.eventedit_end);
        remarkEditText = (EditText) findViewById(R.id.eventedit_remark);

        // Both time fields are set through the picker dialog in onTouch rather than typed.
        beginTextView.setOnTouchListener(this);
        endTextView.setOnTouchListener(this);

        setSaveEventVisibility(true);
        initData();
    }

    private void initData() {
        eventId = getIntent().getStringExtra("eventId");
        subjectEditText.setText(getIntent().getStringExtra("title"));
        locationEditText.setText(getIntent().getStringExtra("location"));
        remarkEditText.setText(getIntent().getStringExtra("remark"));

        // startTime and endTime must be numeric strings, because Long.parseLong throws
        // NumberFormatException on a missing or non-numeric extra. Each value is formatted as
        // yyyy-MM-dd HH:mm:ss and then put into the week-day display form, which validate, onClick
        // and onTouch turn back with formatDateWithWeekDay.
        beginTextView.setText(DatetimeUtil.parseDateWithWeekDay(DatetimeUtil.parseDate(Long.parseLong(getIntent().getStringExtra("startTime")), "yyyy-MM-dd HH:mm:ss")));
        endTextView.setText(DatetimeUtil.parseDateWithWeekDay(DatetimeUtil.parseDate(Long.parseLong(getIntent().getStringExtra("endTime")), "yyyy-MM-dd HH:mm:ss")));
       
    }
    
    /**
     * Checks the fields in a fixed order and stops at the first failure, showing one alert for it.
     * The order is: empty subject, empty begin, empty end, and then an end that isEarly than begin
     * once both are turned back into yyyy-MM-dd HH:mm:ss. Returns true only when every check
     * passes.
     */
    private boolean validate() {
        boolean flag = false;
        if (StringUtil.isEmpty(subjectEditText.getText().toString())) {
            showAlert(getText(R.string.msg_event_validate_subject));
        } else if (StringUtil.isEmpty(beginTextView.getText().toString())) {
            showAlert(getText(R.string.msg_event_validate_begin));
        } else if (StringUtil.isEmpty(endTextView.getText().toString())) {
            showAlert(getText(R.string.msg_event_validate_end));
        } else if (DatetimeUtil.isEarly(DatetimeUtil.formatDateWithWeekDay(endTextView.getText().toString()), DatetimeUtil.formatDateWithWeekDay(beginTextView.getText().toString()), "yyyy-MM-dd HH:mm:ss")) {
            showAlert(getText(R.string.msg_event_validate_error));
        } else {
            flag = true;
        }
        return flag;
    }

    @Override
    public void onClick(View view) {
        // validate runs before the network check, so its alerts appear even offline. A request is
        // sent only when both checks pass.
        if(validate() && NetworkUtil.isNetworkAvailable(this)){
            Map<String, String> params = new HashMap<String, String>();
            params.put("title", subjectEditText.getText().toString());
            params.put("address", locationEditText.getText().toString());
            params.put("remarks", remarkEditText.getText().toString());
            // The server receives the plain date-time strings, not the displayed week-day form.
            params.put("start_time", DatetimeUtil.formatDateWithWeekDay(beginTextView.getText().toString()));
            params.put("end_time", DatetimeUtil.formatDateWithWeekDay(endTextView.getText().toString()));
            params.put("event_id", eventId);
            TimeConsumingTask t = new TimeConsumingTask(this);
            t.execute(ServiceConstants.BASEURL+ServiceConstants.GET_EVENT_UPDATE, params, "正在保存...", "POST");
        }
    }
    
    /**
     * Delete button handler. It only opens the yes/no confirmation, and the request itself is sent
     * in doConfirmAction.
     */
    public void onClickDelete(View button){
        showConfirm(R.string.msg_confirm_title, R.string.msg_confirm_msg, R.string.btn_yes, R.string.btn_no);
    }

    @Override
    protected void doConfirmAction() {
        // Nothing is sent when the intent carried no eventId or the network is unavailable.
        if(StringUtil.isNotEmpty(eventId) && NetworkUtil.isNetworkAvailable(this)){
            Map<String, String> params = new HashMap<String, String>();
            params.put("event_id", eventId);
            TimeConsumingTask t = new TimeConsumingTask(this);
            t.execute(ServiceConstants.BASEURL+ServiceConstants.GET_EVENT_DELETE, params, "正在删除...", "POST");
        }
    }

    @Override
    protected void doSuccess(Object obj) {
        // The result object is ignored, and any success closes the editor.
        finish();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_DOWN opens a dialog. The method always returns true, so the later events of
        // the same gesture are consumed without effect.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = View.inflate(this, R.layout.date_time_dialog, null);

            final DatePicker datePicker = (DatePicker) v.findViewById(R.id.date_picker);
            datePicker.setCalendarViewShown(false);
            final TimePicker timePicker = (TimePicker) v.findViewById(R.id.time_picker);

            builder.setView(v);

            // The pickers start at the current date and time. They are overwritten below only when
            // the touched field already holds text.
            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

            if (view.getId() == R.id.eventedit_begin) {
                // The touch is forwarded to the field while its input type is TYPE_NULL, so the
                // field reacts to the touch without being set up for text entry. The original
                // input type is restored straight after.
                int inType = beginTextView.getInputType();
                beginTextView.setInputType(InputType.TYPE_NULL);
                beginTextView.onTouchEvent(motionEvent);
                beginTextView.setInputType(inType);
                String begin = beginTextView.getText().toString();
                if(StringUtil.isNotEmpty(begin)){
                    // Relies on formatDateWithWeekDay returning yyyy-MM-dd HH:mm:ss. Splitting on
                    // the space gives the date and the time, and the date then splits on '-' into
                    // year, month and day.
                    String dateTimeStr = DatetimeUtil.formatDateWithWeekDay(begin);
                    String dateStr = dateTimeStr.split(" ")[0];
                    String timeStr = dateTimeStr.split(" ")[1];

                    // the text holds a 1-based month, Calendar expects a 0-based one
                    cal.set(Integer.parseInt(dateStr.split("-")[0]), Integer.parseInt(dateStr.split("-")[1]) - 1, Integer.parseInt(dateStr.split("-")[2]));

                    datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

                    // The time is applied only when it has at least an hour and a minute part;
                    // otherwise the pickers keep the current time.
                    if(timeStr.split(":").length >1){
                        timePicker.setCurrentHour(Integer.parseInt(timeStr.split(":")[0]));
                        timePicker.setCurrentMinute(Integer.parseInt(timeStr.split(":")[1]));
                    }
                }
                builder.setTitle("选取起始时间");
                builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        StringBuffer sb = new StringBuffer();
                        // Builds yyyy-MM-dd HH:mm:00. The picker's 0-based month gets +1 and %02d
                        // padding, and the hour and minute get a leading zero below 10, so month
                        // 2, hour 9 and minute 5 become -03- and 09:05:00. Seconds are always 00.
                        sb.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth())).append(" ")
                                .append(timePicker.getCurrentHour() < 10 ? "0"+timePicker.getCurrentHour(): timePicker.getCurrentHour()).append(":")
                                .append(timePicker.getCurrentMinute() < 10 ? "0"+timePicker.getCurrentMinute(): timePicker.getCurrentMinute()).append(":00");
                        beginTextView.setText(DatetimeUtil.parseDateWithWeekDay(sb.toString()));
                        // Moves focus to the end field once a start time is chosen.
                        endTextView.requestFocus();

                            dialog.cancel();

                    }
                });
            } else if (view.getId() == R.id.eventedit_end) {
                // Same steps as the begin branch, applied to the end field. Confirming an end time
                // does not move focus.
                int inType = endTextView.getInputType();
                endTextView.setInputType(InputType.TYPE_NULL);
                endTextView.onTouchEvent(motionEvent);
                endTextView.setInputType(inType);
                String end = endTextView.getText().toString();
                if(StringUtil.isNotEmpty(end)){
                    String dateTimeStr = DatetimeUtil.formatDateWithWeekDay(end);
                    String dateStr = dateTimeStr.split(" ")[0];
                    String timeStr = dateTimeStr.split(" ")[1];

                    // the text holds a 1-based month, Calendar expects a 0-based one
                    cal.set(Integer.parseInt(dateStr.split("-")[0]), Integer.parseInt(dateStr.split("-")[1]) - 1, Integer.parseInt(dateStr.split("-")[2]));

                    datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

                    if(timeStr.split(":").length >1){
                        timePicker.setCurrentHour(Integer.parseInt(timeStr.split(":")[0]));
                        timePicker.setCurrentMinute(Integer.parseInt(timeStr.split(":")[1]));
                    }
                }
                builder.setTitle("选取结束时间");
                builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        StringBuffer sb = new StringBuffer();
                        sb.append(String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth())).append(" ").append(timePicker.getCurrentHour() < 10 ? "0"+timePicker.getCurrentHour(): timePicker.getCurrentHour()).append(":")
                                .append(timePicker.getCurrentMinute() < 10 ? "0"+timePicker.getCurrentMinute(): timePicker.getCurrentMinute()).append(":00");
                        endTextView.setText(DatetimeUtil.parseDateWithWeekDay(sb.toString()));

                            dialog.cancel();

                    }
                });
            }
            // A new dialog is built on each touch. Dismissing it without confirming leaves the
            // field unchanged.
            Dialog dialog = builder.create();
            dialog.show();
        }
        // Returning true consumes every touch on both fields, so only the forwarded ACTION_DOWN
        // reaches them.
        return true;
    }
}
