/*
 * Shows one consultation booking and lets the user or doctor act on it: pay or top up, cancel,
 * delete, reject, agree, reschedule, call, attach cases and play recordings. Intent extras fill
 * the screen first. When the activity resumes with a single booking id, it fetches the booking,
 * then the account balance, and only then builds the bottom action bar for the booking status.
 * Dual-booking ids (containing a comma) skip straight to the balance request. Each request is
 * followed by setting flag, which doSuccess uses to tell the results apart; confirmFlag does the
 * same for confirmation dialogs handled in doConfirmAction.
 */
package com.melraro.base.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.base.BaseNavigateActivity;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.model.Case;
import com.melraro.base.ui.activity.CaseDetailActivity;
import com.melraro.base.utils.AudioPlayUtil;
import com.melraro.base.utils.DatetimeUtil;
import com.melraro.base.utils.IntentUtil;
import com.melraro.base.utils.ManifestUtil;
import com.melraro.base.utils.NetworkUtil;
import com.melraro.base.utils.ScreenUtil;
import com.melraro.base.utils.StringUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailScreen extends BaseNavigateActivity {

    private String TAG = "BookDetailScreen";

    private TextView verifyTextView = null;
    private TextView booknoTextView = null;

    private ListView caseListView = null;
    private CaseAdatper caseAdatper = null;

    /**
     * flag names the request last started so doSuccess knows how to read its result: "" for
     * booking info, "balance", "linkcase", "reject" or "confirm". confirmFlag names the action
     * behind the open confirmation dialog: "cancel", "delete", "reject", "agree" or "tel".
     */
    private String flag = "", confirmFlag = "";
    private static final int SELECT_CASE_REQUEST = 0;

    /**
     * caseMap and caseList hold the same linked cases. The map's keys are used to skip duplicate
     * case ids and to build the id list posted to the server; the list backs the adapter in
     * display order. Every add and remove in this class updates both.
     */
    private Map<String, String> caseMap = new HashMap<>();
    private List<Case> caseList = new ArrayList<>();

    private RelativeLayout bottomLayout, payLayout;
    private Button payButton, depositButton;
    private TextView amountTextView, balanceTextView, nameTextView, timeTextView, contentTextView, linkTextView, nameLabelTextView;
    private EditText contentEditText;
    private ImageView linkImageView;
    /**
     * bookId may hold several ids joined by commas, in which case only the balance is loaded and
     * no booking details are fetched.
     */
    private String bookId, status, name, time, amount, transfer_money, balance, returnClassName;
    private String verify;

    /**
     * Doctor fields from the booking response, forwarded to DoctorCalendar when the doctor asks to
     * modify the booking.
     */
    private String dUserId;
    private String dDoctorId;
    private String dName;
    private String dStartTime;
    private String dEndTime;
    /**
     * Note text saved before opening the case picker so the reload on return does not overwrite
     * what was typed.
     */
    private String cContent;

    /**
     * The bottom bar view currently attached to bottomLayout, kept so the next build can remove it
     * instead of stacking a second one.
     */
    private View bottomView;
    private AudioPlayUtil mAudioPlayUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookdetail);

        // Views and the adapter must be bound before initData, which writes intent values straight
        // into these views.
        bottomLayout = (RelativeLayout) findViewById(R.id.bookdetail_layout_bottom);
        payLayout = (RelativeLayout) findViewById(R.id.bookdetail_pay_layout);
        amountTextView = (TextView) findViewById(R.id.bookdetail_amount);
        balanceTextView = (TextView) findViewById(R.id.bookdetail_account_label);
        payButton = (Button) findViewById(R.id.bookdetail_pay);
        depositButton = (Button) findViewById(R.id.bookdetail_deposit);
        nameLabelTextView = (TextView) findViewById(R.id.bookdetail_name_label);
        nameTextView = (TextView) findViewById(R.id.bookdetail_name);
        timeTextView = (TextView) findViewById(R.id.bookdetail_time);
        contentEditText = (EditText) findViewById(R.id.bookdetail_content_edit);
        contentTextView = (TextView) findViewById(R.id.bookdetail_content);
        linkImageView = (ImageView) findViewById(R.id.bookdetail_linkcase);
        linkTextView = (TextView) findViewById(R.id.bookdetail_linkcase_text);
        caseListView = (ListView) findViewById(R.id.bookdetail_caselist);
        // The adapter is given the activity's own caseList, so adding to or removing from that
        // list and calling notifyCaseListChanged is enough to refresh the rows.
        caseAdatper = new CaseAdatper(this, caseList);
        caseListView.setAdapter(caseAdatper);

        initData();

    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the return from the case picker, payment or calendar
        // screens, so the booking is reloaded each time.
        Log.d(TAG, "onResume");
        // Single booking: load its details with flag "" so doSuccess parses it and then chains the
        // balance request.
        if (StringUtil.isNotEmpty(bookId) && !bookId.contains(",")) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                TimeConsumingTask t = new TimeConsumingTask(this, true);
                t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_BOOK_INFO + "?book_id=" + bookId, null, "",
                        "GET");
                flag = "";
            }
        }

        // Comma-separated ids: there is no single booking to load, so only the balance is
        // requested and the bottom bar is built from the intent's status and amount.
        if (StringUtil.isNotEmpty(bookId) && bookId.contains(",")) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                TimeConsumingTask t = new TimeConsumingTask(this, false);
                t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_PAYMENTS_BALANCE, null, "", "GET");
                flag = "balance";
            }
        }

        super.onResume();
    }

    /**
     * Fills the screen from the caller's extras so something is shown before the server response
     * arrives; doSuccess later replaces these values.
     */
    private void initData() {
        if (!isDoctor()) {
            nameLabelTextView.setText(R.string.msg_consultation_book_name);
        }
        bookId = getIntent().getStringExtra("bookId");
        returnClassName = getIntent().getStringExtra("return");
        name = getIntent().getStringExtra("name");
        time = getIntent().getStringExtra("time");
        status = getIntent().getStringExtra("status");
        amount = getIntent().getStringExtra("amount");
        // transfer_money starts equal to amount until the booking response supplies its own value.
        transfer_money = amount;
        nameTextView.setText(name);
        if (StringUtil.isNotEmpty(time)) {
            // A time extra listing several slots separated by commas is shown one slot per line.
            timeTextView.setText(time.replaceAll(",", "\r\n"));
        }
        amountTextView.setText(String.format(getText(R.string.msg_doctorinfo_order_amount).toString(), amount));
    }

    @Override
    protected void doSuccess(Object obj) {
        // Case linking needs no screen update, because the list was already changed locally before
        // the request was sent.
        if ("linkcase".equals(flag)) {

            flag = "";
        } else if ("balance".equals(flag)) {
            // The balance is the last step of the load chain, so the bottom bar is built here with
            // status, amount and balance all known.
            JSONObject object = (JSONObject) obj;

            try {
                balance = object.getString("balance");
            } catch (JSONException e) {

                e.printStackTrace();
            }

            initBottomView();
            flag = "";

        } else {
            // After a reject succeeds, the booking is reloaded so the bar shows the new status;
            // without a network it falls through and parses the reject response as booking info.
            if ("reject".equals(flag)) {
                if (StringUtil.isNotEmpty(bookId) && !bookId.contains(",") && NetworkUtil.isNetworkAvailable(this)) {
                    TimeConsumingTask t = new TimeConsumingTask(this, true);
                    t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_BOOK_INFO + "?book_id=" + bookId, null,
                            "", "GET");
                    flag = "";
                    return;
                }

            } else if ("confirm".equals(flag)) {
                // Cancel, delete and agree all end by leaving for the booking list.
                gotoBookList();
                flag = "";
                return;
            }
            try {

                JSONObject bookInfo = (JSONObject) obj;
                // Recordings are laid out before the text fields; a missing "record" array leaves
                // that section untouched.
                parseRecordObj(bookInfo.optJSONArray("record"));


                contentEditText.setText(bookInfo.getString("content"));

                // Text typed before opening the case picker wins over the server's copy.
                if (StringUtil.isNotEmpty(cContent)) {
                    contentEditText.setText(cContent);
                }
                contentTextView.setText(bookInfo.getString("content"));
                verify = ((JSONObject) obj).getString("verify");
                // verifyTextView exists only once a status "1" bottom bar has been built, so on
                // the first load this is skipped and initBottomView shows verify itself.
                if (verifyTextView != null) {
                    verifyTextView.setText(String.format(getText(R.string.msg_book_verify).toString(), verify));
                }

                JSONObject doctorInfo = bookInfo.getJSONObject("doctorInfo");

                dUserId = doctorInfo.getString("user_id");
                dDoctorId = doctorInfo.getString("doctor_id");

                dName = doctorInfo.getString("realname");
                dStartTime = doctorInfo.getString("start_time");
                dEndTime = doctorInfo.getString("end_time");
                // A patient sees the doctor's name followed by the hospital title; a doctor sees
                // the patient's real name when the response has one.
                if (!isDoctor()) {
                    if (StringUtil.checkStr(dUserId) && StringUtil.checkStr(dName)) {
                        name = dName + " " + doctorInfo.getJSONObject("hospital").getString("title");
                        nameTextView.setText(name);

                    }

                } else {
                    if (!bookInfo.isNull("userinfo") && !bookInfo.getJSONObject("userinfo").isNull("realname")) {
                        name = bookInfo.getJSONObject("userinfo").getString("realname");
                        nameTextView.setText(name);
                    }
                }
                // Builds a single range label: the start with date and minutes, a dash, then only
                // the end's hours and minutes.
                time = DatetimeUtil.parseDateStr(((JSONObject) obj).getString("start_time"), "yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd HH:mm")
                        + "-"
                        + DatetimeUtil.parseDateStr(((JSONObject) obj).getString("end_time"), "yyyy-MM-dd HH:mm:ss",
                        "HH:mm");
                status = ((JSONObject) obj).getString("book_status");
                amount = ((JSONObject) obj).getString("total_money");
                transfer_money = ((JSONObject) obj).getString("transfer_money");
                timeTextView.setText(time);
                amountTextView.setText(String.format(getText(R.string.msg_doctorinfo_order_amount).toString(), amount));
                // Server cases are merged in, skipping ids already in caseMap, so repeated reloads
                // and cases added locally do not appear twice.
                if (!((JSONObject) obj).isNull("case")) {
                    JSONArray caseArray = ((JSONObject) obj).getJSONArray("case");
                    for (int i = 0; i < caseArray.length(); i++) {
                        String caseId = caseArray.getJSONObject(i).getString("case_id");
                        String title = caseArray.getJSONObject(i).getString("title");
                        Case caseItem = new Case();
                        caseItem.setId(caseId);
                        caseItem.setTitle(title);
                        if (!caseMap.containsKey(caseId)) {
                            caseMap.put(caseId, title);
                            caseList.add(caseItem);
                        }

                    }

                }
                notifyCaseListChanged();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Chains the balance request; its result, with flag "balance", triggers
            // initBottomView.
            if (NetworkUtil.isNetworkAvailable(this)) {
                TimeConsumingTask t = new TimeConsumingTask(this, false);
                t.execute(ServiceConstants.BASEURL + ServiceConstants.GET_PAYMENTS_BALANCE, null, "", "GET");
                flag = "balance";
            }
        }
    }

    /**
     * Sizes the list to its rows: 20dp per case plus 10dp, so three cases give 70dp converted to
     * pixels. This must run after every change to caseList, before the adapter is notified.
     */
    private void notifyCaseListChanged() {
        ViewGroup.LayoutParams params = caseListView.getLayoutParams();
        params.height = caseList.size() * ScreenUtil.dip2px(this, 20) + ScreenUtil.dip2px(this, 10);
        caseListView.setLayoutParams(params);

        caseAdatper.notifyDataSetChanged();
    }

    /**
     * Rebuilds the recordings section from the "record" array, one row per entry showing its time.
     * All rows share one AudioPlayUtil created here, so a reload replaces the player and the old
     * rows are removed first to avoid duplicates.
     */
    private void parseRecordObj(JSONArray array) {
        if (array != null) {
            mAudioPlayUtil = new AudioPlayUtil(this);
            View record_view = findViewById(R.id.record_view);
            if (record_view == null) {
                Log.e("BookDetailScreen", "no record_view");

            } else {
                record_view.setVisibility(View.VISIBLE);
                LinearLayout record_viewgroup = (LinearLayout) record_view.findViewById(R.id.record_viewgroup);
                record_viewgroup.removeAllViews();
                LayoutInflater inflate = LayoutInflater.from(this);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);

                    String record_file = obj.optString("record_file");
                    String time = obj.optString("time");
                    View record_item = inflate.inflate(R.layout.record_play_item, null);
                    final ImageView play_img = (ImageView) record_item.findViewById(R.id.play_img);
                    // The play icon is tagged with the record id and handed to the player, which
                    // can use it to show the playing state.
                    play_img.setTag(obj.optString("id"));

                    TextView audio_time_text = (TextView) record_item.findViewById(R.id.audio_time_text);
                    final View loading_view = record_item.findViewById(R.id.loading_view);
                    audio_time_text.setText("" + time);
                    record_item.setTag(record_file);


                    // Each click points the shared player at the clicked view's tag as the file,
                    // with this row's icon and loading view, then stops if it is playing or starts
                    // otherwise.
                    record_item.findViewById(R.id.play_record).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String recordFile = v.getTag().toString();
                            mAudioPlayUtil.setParams(recordFile, play_img, loading_view);
                            if (mAudioPlayUtil.isPlaying()) {
                                mAudioPlayUtil.stopPlay();
                            } else {
                                mAudioPlayUtil.playAudio();
                            }
                        }
                    });
                    record_viewgroup.addView(record_item);
                }

            }

        }
    }

    /**
     * Shows or hides the editing and payment views and attaches a bottom bar chosen by status and
     * by whether the user is a doctor. With no status, only the note field and case-link button
     * are enabled and no bottom bar is attached.
     */
    private void initBottomView() {
        LayoutInflater inflater = getLayoutInflater();
        if (StringUtil.isEmpty(status)) {
            contentEditText.setVisibility(View.VISIBLE);
            contentTextView.setVisibility(View.GONE);

            linkImageView.setVisibility(View.VISIBLE);
            linkTextView.setVisibility(View.GONE);
        } else {
            // The pay area is hidden by default and shown again only for status "0".
            payLayout.setVisibility(View.GONE);
            if ("0".equals(status)) {// 待支付
                contentEditText.setVisibility(View.VISIBLE);

                linkImageView.setVisibility(View.VISIBLE);
                payLayout.setVisibility(View.VISIBLE);
                contentTextView.setVisibility(View.GONE);
                balanceTextView.setText(String.format(getText(R.string.msg_order_account).toString(), balance));

                // Both strings are parsed as floats; when the price is above the balance, deposit
                // replaces pay. For example, amount "50.00" and balance "30.00" show the deposit
                // button.
                if (Float.parseFloat(amount) > Float.parseFloat(balance)) {
                    payButton.setVisibility(View.GONE);
                    depositButton.setVisibility(View.VISIBLE);
                } else {
                    payButton.setVisibility(View.VISIBLE);
                    depositButton.setVisibility(View.GONE);
                }
            } else {
                contentEditText.setVisibility(View.GONE);
                contentTextView.setVisibility(View.VISIBLE);

                // For any other status the note becomes read-only text and cases can no longer be
                // linked.
                linkImageView.setVisibility(View.GONE);
                linkTextView.setVisibility(View.VISIBLE);
            }
            // Drops the previous bar so that rebuilding on every resume leaves only one attached.
            if (bottomView != null) {
                bottomLayout.removeView(bottomView);
            }
            // Statuses "4", "5", "6" and "7" share the delete layout and differ only in the notice
            // text.
            if ("6".equals(status) || "4".equals(status) || "7".equals(status) || "5".equals(status)) {
                bottomView = inflater.inflate(R.layout.book_bottom_delete, null);
                TextView noticeTextView = (TextView) bottomView.findViewById(R.id.bookdetail_notice);

                if ("4".equals(status)) {
                    if (isDoctor()) {
                        noticeTextView.setText(getText(R.string.msg_order_doctor_rejust2));
                    } else {
                        noticeTextView.setText(getText(R.string.msg_order_doctor_rejust1));
                    }

                } else if ("6".equals(status) || "5".equals(status)) {// 已取消
                    if (isDoctor()) {
                        noticeTextView.setText(getText(R.string.msg_order_user_cancel2));

                    } else {
                        noticeTextView.setText(getText(R.string.msg_order_user_cancel1));

                    }

                } else if ("7".equals(status)) {// 超时
                    noticeTextView.setText(getText(R.string.msg_order_timeout));

                }
                bottomLayout.addView(bottomView);
            }
            // For status "2" the doctor gets agree, reject and modify with the transfer amount,
            // while the patient gets the amount label and cancel.
            if ("2".equals(status)) {// 待医生确认

                bottomView = inflater.inflate(R.layout.book_bottom_agree, null);
                TextView pAmountTextView = (TextView) bottomView.findViewById(R.id.bookdetail_patients_amount_label);
                TextView dAmountTextView = (TextView) bottomView.findViewById(R.id.bookdetail_doctor_amount_label);
                TextView dAmount = (TextView) bottomView.findViewById(R.id.bookdetail_doctor_amount);
                Button agreeButton = (Button) bottomView.findViewById(R.id.bookdetail_agree);
                TextView rejectTextView = (TextView) bottomView.findViewById(R.id.bookdetail_reject);
                TextView cancelTextView = (TextView) bottomView.findViewById(R.id.bookdetail_cancel);
                TextView modifyTextView = (TextView) bottomView.findViewById(R.id.bookdetail_doctor_modify);

                if (isDoctor()) {
                    dAmountTextView.setVisibility(View.VISIBLE);
                    dAmount.setVisibility(View.VISIBLE);
                    agreeButton.setVisibility(View.VISIBLE);
                    rejectTextView.setVisibility(View.VISIBLE);
                    modifyTextView.setVisibility(View.VISIBLE);
                    dAmount.setText(String.format(getText(R.string.msg_doctorinfo_order_amount).toString(),
                            transfer_money));

                } else {
                    pAmountTextView.setVisibility(View.VISIBLE);
                    cancelTextView.setVisibility(View.VISIBLE);
                }
                bottomLayout.addView(bottomView);
            }
            // For status "3" the roles are reversed: the patient can agree, reject or modify at
            // the booking amount, and the doctor sees a waiting message.
            if ("3".equals(status)) {

                bottomView = inflater.inflate(R.layout.book_bottom_agree, null);
                TextView pAmountTextView = (TextView) bottomView.findViewById(R.id.bookdetail_patients_amount_label);
                TextView dAmount = (TextView) bottomView.findViewById(R.id.bookdetail_doctor_amount);
                Button agreeButton = (Button) bottomView.findViewById(R.id.bookdetail_agree);
                TextView rejectTextView = (TextView) bottomView.findViewById(R.id.bookdetail_reject);
                TextView modifyTextView = (TextView) bottomView.findViewById(R.id.bookdetail_doctor_modify);

                if (!isDoctor()) {
                    agreeButton.setVisibility(View.VISIBLE);
                    rejectTextView.setVisibility(View.VISIBLE);
                    modifyTextView.setVisibility(View.VISIBLE);
                    dAmount.setText(String.format(getText(R.string.msg_doctorinfo_order_amount).toString(), amount));
                } else {
                    pAmountTextView.setVisibility(View.VISIBLE);
                    pAmountTextView.setText(getText(R.string.msg_book_wait));
                }
                bottomLayout.addView(bottomView);
            }
            // The success bar shows the booking number and verification code; the consult action
            // later reads both back from these labels.
            if ("1".equals(status)) {// 预约成功

                bottomView = inflater.inflate(R.layout.book_bottom_success, null);
                TextView noticeTextView = (TextView) bottomView.findViewById(R.id.book_bottom_notice);
                booknoTextView = (TextView) bottomView.findViewById(R.id.book_bottom_bookno);

                verifyTextView = (TextView) bottomView.findViewById(R.id.book_bottom_verify);

                TextView modifyTextView = (TextView) bottomView.findViewById(R.id.bookdetail_doctor_modify);
                TextView tipTextView = (TextView) bottomView.findViewById(R.id.book_bottom_tip);
                TextView consultTextView = (TextView) bottomView.findViewById(R.id.book_bottom_consult);
                booknoTextView.setText(String.format(getText(R.string.msg_book_bookno).toString(), bookId));
                if (StringUtil.isNotEmpty(verify)) {
                    verifyTextView.setText(String.format(getText(R.string.msg_book_verify).toString(), verify));
                }

                // Doctors keep the layout but hide the patient-only labels and the consult action,
                // so the row spacing stays the same.
                if (isDoctor()) {
                    booknoTextView.setVisibility(View.INVISIBLE);
                    verifyTextView.setVisibility(View.INVISIBLE);
                    tipTextView.setVisibility(View.INVISIBLE);
                    consultTextView.setVisibility(View.INVISIBLE);
                    modifyTextView.setVisibility(View.VISIBLE);

                    noticeTextView.setText(getText(R.string.msg_book_doctor_success));
                    ViewGroup.LayoutParams params = noticeTextView.getLayoutParams();
                    noticeTextView.setLayoutParams(params);
                }
                bottomLayout.addView(bottomView);
            }
        }
    }

    /**
     * Handles clicks for the views this screen owns, including those inside the inflated bottom
     * bars. Destructive actions only open a dialog and set confirmFlag; doConfirmAction performs
     * them.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.navigate_button_books) {
            gotoBookList();

        } else if (viewId == R.id.bookdetail_pay) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                gotoPay();
                flag = "";
            }

        } else if (viewId == R.id.bookdetail_deposit) {
            if (NetworkUtil.isNetworkAvailable(this)) {
                Intent intent = new Intent(this, DepositScreen.class);
                intent.putExtra("balance", balance);
                intent.putExtra("amount",
                        new DecimalFormat("##0.00").format(Float.parseFloat(amount) - Float.parseFloat(balance)));
                intent.putExtra("return", "booklist");
                startActivity(intent);
                flag = "";
            }
        } else if (viewId == R.id.bookdetail_cancel) {
            showConfirm(R.string.confirm_empty_title, R.string.msg_book_cancel_alert, R.string.btn_yes,
                    R.string.btn_no);
            confirmFlag = "cancel";
        } else if (viewId == R.id.bookdetail_delete) {
            showConfirm(R.string.confirm_empty_title, R.string.msg_order_delete_alert, R.string.btn_yes,
                    R.string.btn_no);
            confirmFlag = "delete";
        } else if (viewId == R.id.bookdetail_reject) {
            showConfirm("", getText(R.string.msg_book_reject_alert).toString());
            confirmFlag = "reject";
        } else if (viewId == R.id.bookdetail_doctor_modify) {//医生修改预约
            Intent intent = new Intent(this, DoctorCalendar.class);
            intent.putExtra("bookId", bookId);
            intent.putExtra("userId", dUserId);
            intent.putExtra("doctorId", dDoctorId);
            intent.putExtra("name", dName);
            intent.putExtra("startTime", dStartTime);
            intent.putExtra("endTime", dEndTime);
            intent.putExtra("modify", "1");
            startActivity(intent);
        } else if (viewId == R.id.book_bottom_consult) {
            // Reads the booking number and code back from the labels by taking the text after the
            // first colon. This relies on both formatted strings having a colon before the value,
            // and on a status "1" bar having been built.
            String bookno = booknoTextView.getText().toString().split(":")[1].trim();
            String verifyno = verifyTextView.getText().toString().split(":")[1].trim();
            String telno = "【4001234567," + bookno + verifyno + "】";
            showConfirm(getString(R.string.msg_confirm_call_title), telno);
            confirmFlag = "tel";
        } else if (viewId == R.id.bookdetail_agree) {
            showConfirm("", getText(R.string.msg_book_agree_alert).toString());
            confirmFlag = "agree";
        } else if (viewId == R.id.bookdetail_linkcase) {
            // Saves the typed note before leaving, because the reload on return would otherwise
            // replace it with the server's copy.
            cContent = contentEditText.getText().toString();
            Intent intent = new Intent(this, CaseListScreen.class);
            intent.putExtra("type", "book");
            startActivityForResult(intent, SELECT_CASE_REQUEST);
        }
    }

    /**
     * Posts the whole current case set with the note, not a difference, so adding and removing use
     * the same call. For example, ids 3 and 9 send case "[3,9]" in HashMap order, and an empty set
     * sends "[]". The flag only changes the progress text; the caller sets flag to "linkcase"
     * first.
     */
    private void linkCase(boolean blinkcase) {
        Map<String, String> param = new HashMap<>();
        param.put("content", contentEditText.getText().toString());
        StringBuffer caseBuffer = new StringBuffer();
        for (String id : caseMap.keySet()) {
            caseBuffer.append(id + ",");
        }
        if (caseBuffer.length() > 0) {
            param.put("case", "[" + caseBuffer.substring(0, caseBuffer.length() - 1) + "]");
        } else {
            param.put("case", "[]");
        }

        param.put("bookids", "[" + bookId + "]");
        String strTip = "正在关联病例...";
        if (!blinkcase) {
            strTip = "正在删除关联病例...";
        }

        TimeConsumingTask t = new TimeConsumingTask(this, true);
        t.execute(ServiceConstants.BASEURL + ServiceConstants.POST_BOOK_SUPPLY, param, strTip, "POST");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick is handled; a case already in caseMap is ignored and sends no
        // request.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case SELECT_CASE_REQUEST:
                    String caseId = data.getStringExtra("caseId");
                    String title = data.getStringExtra("title");
                    Log.d(TAG, caseId + "/" + title);
                    if (!caseMap.containsKey(caseId)) {
                        caseMap.put(caseId, title);
                        Case caseItem = new Case();
                        caseItem.setId(caseId);
                        caseItem.setTitle(title);
                        caseList.add(caseItem);
                        flag = "linkcase";
                        linkCase(true);
                    }
                    notifyCaseListChanged();
                    break;
                default:
                    break;
            }

            // The superclass hears only about RESULT_OK results.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs the action confirmed in the dialog. "tel" starts a call at once; the other actions post
     * the booking id. Reject uses flag "reject" so the booking reloads, and cancel, delete and
     * agree use "confirm" so doSuccess returns to the list.
     */
    @Override
    protected void doConfirmAction() {
        if ("tel".equals(confirmFlag)) {
            String bookno = booknoTextView.getText().toString().split(":")[1].trim();
            String verifyno = verifyTextView.getText().toString().split(":")[1].trim();
            // Same digits as shown in the dialog, in a tel: URI so ACTION_CALL can dial them.
            String telno = "tel:4001234567," + bookno + verifyno;
            Log.e("+++++", telno);
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(telno));
            startActivity(intent);

        } else {
            String url = "";
            String msg = "";

            Map<String, String> param = new HashMap<>();
            if ("reject".equals(confirmFlag)) {
                url = ServiceConstants.POST_BOOK_REJECT;
                param.put("book_id", bookId);
                msg = "正在提交...";
                if (NetworkUtil.isNetworkAvailable(this)) {
                    TimeConsumingTask t = new TimeConsumingTask(this);
                    t.execute(ServiceConstants.BASEURL + url, param, msg, "POST");
                    flag = "reject";
                    return;
                }
            } else if ("cancel".equals(confirmFlag)) {
                url = ServiceConstants.POST_BOOK_CANCEL;
                // Cancel posts its id under "ids", unlike the others, which use "book_id".
                param.put("ids", bookId);
                msg = "正在取消预约...";
            } else if ("delete".equals(confirmFlag)) {
                url = ServiceConstants.POST_BOOK_DELETE;
                param.put("book_id", bookId);
                msg = "正在删除记录...";
            } else if ("agree".equals(confirmFlag)) {
                url = ServiceConstants.POST_BOOK_CONFIRM;
                param.put("book_id", bookId);
                msg = "正在提交...";
            }
            if (NetworkUtil.isNetworkAvailable(this)) {
                TimeConsumingTask t = new TimeConsumingTask(this);
                t.execute(ServiceConstants.BASEURL + url, param, msg, "POST");
                flag = "confirm";
            }
        }
    }

    /**
     * The payment screen takes over, so this screen finishes and will not show on back.
     */
    private void gotoPay() {
        Intent intent = new Intent(this, ConsultationPaymentScreen.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("amount", amount);
        intent.putExtra("type", "2");
        startActivity(intent);
        finish();
    }

    /**
     * Goes back to the list named in the "return" extra, or else to the class in this activity's
     * "list" manifest metadata. The list is brought to the front and this screen closes; if the
     * class is not found, nothing happens.
     */
    private void gotoBookList() {
        String className = "";
        if (!StringUtil.isEmpty(returnClassName)) {
            className = returnClassName;
        } else {
            className = ManifestUtil.getActivityMetaValue(this, getComponentName(), "list");
        }
        Intent intent;
        try {
            intent = new Intent(this, Class.forName(className));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClickTopBack(View view) {
        gotoBookList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press goes to the booking list; returning false means the default back
        // handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            gotoBookList();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lists linked cases with an underlined title that opens the case detail. When status is "0",
     * each row also has a delete icon.
     */
    class CaseAdatper extends BaseAdapter {
        private Context context;
        private List<Case> caseList = new ArrayList<>();

        public CaseAdatper(Context context, List<Case> caseList) {
            super();
            this.context = context;
            this.caseList = caseList;
        }

        @Override
        public int getCount() {
            return caseList.size();
        }

        @Override
        public Object getItem(int position) {
            return caseList.get(position);
        }

        /**
         * Row position is used as the id because cases are only removed by position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup arg2) {

            Case caseItem = (Case) getItem(position);

            ViewHolder viewHolder;
            if (contentView == null) {
                viewHolder = new ViewHolder();
                // Rows are inflated once and reused through their ViewHolder tag; listeners are
                // reattached on every bind so they read the holder's current values.
                contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.case_link_item, null);

                viewHolder.titleTextView = (TextView) contentView.findViewById(R.id.case_title);

                viewHolder.deleteImageView = (ImageView) contentView.findViewById(R.id.case_delete);

                contentView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) contentView.getTag();
            }

            viewHolder.id = caseItem.getId();
            viewHolder.title = caseItem.getTitle();
            viewHolder.titleTextView.setText(Html.fromHtml("<u>" + caseItem.getTitle() + "</u>"));
            viewHolder.titleTextView.setTag(viewHolder);
            viewHolder.titleTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    String case_id = viewHolder.id;
                    String title = viewHolder.title;
                    Bundle b = new Bundle();
                    b.putString("case_id", case_id);
                    b.putString("casename", title);
                    IntentUtil.activityForward(BookDetailScreen.this, CaseDetailActivity.class, b, false);
                }
            });
            viewHolder.position = position;
            // Deleting is only offered while status is "0". A removal updates both collections,
            // resizes the list and posts the remaining cases with flag "linkcase".
            if ("0".equals(status)) {
                viewHolder.deleteImageView.setTag(viewHolder);
                viewHolder.deleteImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        caseMap.remove(viewHolder.id);
                        caseList.remove(viewHolder.position);
                        notifyCaseListChanged();
                        flag = "linkcase";
                        linkCase(false);
                    }
                });
            } else {
                // The icon is hidden in the else branch only, so a recycled row never shows it
                // again once hidden.
                viewHolder.deleteImageView.setVisibility(View.GONE);
            }

            return contentView;
        }

    }

    /**
     * Per-row state shared by the title and delete listeners through view tags. position is the
     * index used by caseList.remove, so it must match the row's current place in caseList.
     */
    static class ViewHolder {
        private ImageView deleteImageView;

        private String id;
        private String title;
        private TextView titleTextView;

        private int position;
    }

}
