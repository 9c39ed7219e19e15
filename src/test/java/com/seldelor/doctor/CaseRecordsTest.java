/*
 * Drives the case screens end to end against the test server, checking both what the screens show
 * and what the server stores. The tests cover a doctor reading a seeded case, and a patient
 * creating a case and filling, picking and deleting records. They also cover uploading a picture
 * and a voice note, editing through keys and wheels, and refusing a blank title. Helpers start
 * screens directly, find list rows by their visible text, and read field values back out of the
 * server's case JSON. Tests therefore mostly wait on server state, not on fixed delays.
 */
package com.seldelor.doctor;

import static com.seldelor.doctor.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.ui.activity.AddCaseActivity;
import com.melraro.base.ui.activity.AddCaseRecordActivity;
import com.melraro.base.ui.activity.AudioTextEditActivity;
import com.melraro.base.ui.activity.CaseDetailActivity;
import com.melraro.base.ui.activity.ListRecordOfCaseActivity;
import com.melraro.base.ui.view.DateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J16: a case's records by category, a new case and its records (text, date, hospital, picture, voice), deleting one. */
public class CaseRecordsTest extends AppTest {

    /**
     * Used both as the log-in phone and as the key for server.cases, so the cases counted are this
     * patient's.
     */
    private static final String PATIENT = "13900000001";

    /** The case screens are shared with the patient's client ("2"): log in there as the seeded patient. */
    private static void logInAsPatient() {
        Application app = RuntimeEnvironment.getApplication();
        // The "client" meta-data is changed in the installed package info before logging in, so
        // anything that reads it from then on sees "2".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("client", "2");
        AppRunner.logIn(PATIENT, "123456");
    }

    /** Opens the case as the screens listing cases do (editable: the owner's "edit"), once its records show. */
    private static CaseDetailActivity openCase(String caseId, String title, boolean editable, int records) {
        CaseDetailActivity detail = AppRunner.start(CaseDetailActivity.class,
                new Intent().putExtra("case_id", caseId).putExtra("casename", title).putExtra("need_show_editview", editable));
        ListView list = (ListView) detail.findViewById(R.id.bingchen_list);
        // Waits until both the adapter count and the laid-out rows equal records, since rows are
        // later searched among the list's children; any other count times out after 10 s.
        AppRunner.waitFor(() -> list.getAdapter().getCount() == records && list.getChildCount() == records);
        return detail;
    }

    /** The list's row showing the text, once the list shows it. */
    private static View row(Activity screen, int listId, String text) {
        ListView list = (ListView) screen.findViewById(listId);
        // One-element array, because the lambda can only capture effectively final locals; it
        // carries the match out of the wait.
        View[] row = { null };
        AppRunner.waitFor(() -> {
            // Only children currently laid out are searched, so a row scrolled out of view is
            // never found and the wait times out.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppRunner.texts(list.getChildAt(i)).contains(text)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private static void tap(Activity screen, int listId, String text) {
        ListView list = (ListView) screen.findViewById(listId);
        View view = row(screen, listId, text);
        // Calls the list's item-click listener with the row's adapter position, as a user's tap
        // would.
        list.performItemClick(view, list.getPositionForView(view), 0);
    }

    /** Picks 北京市 / 东城区 / 北京协和医院 through the location screens that a hospital field opened; returns the three screens. */
    private static Activity[] pickHospital(Activity from) {
        // Each tap starts the next location screen. Each nextStarted waits for that start, so the
        // three screens must be opened in this order.
        Activity provinces = AppRunner.open(AppRunner.nextStarted(from));
        tap(provinces, R.id.location_listview, "北京市");
        Activity cities = AppRunner.open(AppRunner.nextStarted(provinces));
        tap(cities, R.id.location_listview, "东城区");
        Activity hospitals = AppRunner.open(AppRunner.nextStarted(cities));
        tap(hospitals, R.id.location_listview, "北京协和医院");
        return new Activity[] {provinces, cities, hospitals};
    }

    /** "Add a record" on the case's record screen: picks the category in the wheel, confirms, and opens the record. */
    private static ActivityController<ListRecordOfCaseActivity> addRecord(AddCaseRecordActivity screen, String category) {
        screen.findViewById(R.id.add_record_ll).performClick();
        Dialog loading = ShadowDialog.getLatestDialog(); // the categories' request
        // Passes at once unless the latest dialog is a ProgressDialog (a null dialog fails
        // instanceof); otherwise it waits until that dialog is dismissed.
        AppRunner.waitFor(() -> !(loading instanceof ProgressDialog) || !loading.isShowing());
        WheelView wheel = (WheelView) screen.findViewById(R.id.wheel1);
        int item = 0;
        // Scans the wheel from item 0 up to the first one whose rendered text contains the
        // category; if the category is the third item, item ends at 2.
        while (!AppRunner.texts(wheel.getViewAdapter().getItem(item, null, wheel)).contains(category)) {
            item++;
        }
        wheel.setCurrentItem(item);
        screen.findViewById(R.id.right_wheel_img).performClick();
        // Built through a controller rather than AppRunner.open, so callers can pause, stop and
        // restart the record screen around the screens it starts.
        return Robolectric.buildActivity(ListRecordOfCaseActivity.class, AppRunner.nextStarted(screen)).setup();
    }

    /** The intent of the screen the parent started for a result (no longer among the started ones). */
    private static Intent startedForResult(Activity parent) {
        // No waiting here: the screen must already have been started for a result, otherwise the
        // null request throws a NullPointerException on .intent.
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).clearNextStartedActivities();
        return intent;
    }

    /** A field's value (its JSON, or {"text": value}) in the case's record of the category, as the server keeps it. */
    private JSONObject value(String caseId, String catname, String field) {
        // Returns null when no record has the category, which assertNull relies on. A found record
        // lacking the field throws JSONException, rethrown as IllegalStateException.
        try {
            JSONArray records = server.caseOf(caseId).getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                if (records.getJSONObject(i).getString("catname").equals(catname)) {
                    String v = records.getJSONObject(i).getJSONObject("fields").getJSONObject(field).getString("attr_val");
                    // attr_val is a string: text starting with "{" is parsed as JSON; anything
                    // else is wrapped, so "2024-03-05" becomes {"text":"2024-03-05"}.
                    return v.startsWith("{") ? new JSONObject(v) : new JSONObject().put("text", v);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Clicks every Button in the tree whose text equals the given text exactly, searching depth
     * first.
     */
    private static void clickText(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Expands the (newest) record of the category on the case's screen; returns what it shows. */
    private static String details(CaseDetailActivity detail, String catname) {
        View record = row(detail, R.id.bingchen_list, catname);
        // The detail part inside the same row is what is waited on and read, so only that record's
        // texts are returned.
        record.findViewById(R.id.chakan_detail).performClick();
        View shown = record.findViewById(R.id.bingcheng_detail_viewgroup);
        AppRunner.waitFor(() -> shown.getVisibility() == View.VISIBLE);
        return AppRunner.texts(shown);
    }

    @Test
    public void theDoctorSeesTheRecordsOfAPatientsCaseByCategory() {
        // Logs in as the doctor; the case is opened read-only and must show its 3 seeded records.
        AppRunner.logIn("13800000001", "123456");
        CaseDetailActivity detail = openCase("1", "高血压", false, 3);
        String shown = AppRunner.texts(detail);
        // texts lists views in tree order, so comparing indexOf values checks that the three
        // categories appear top to bottom.
        assertTrue(shown, shown.indexOf("病情自述") < shown.indexOf("检查报告") && shown.indexOf("检查报告") < shown.indexOf("门诊记录"));
        assertEquals("高血压", ((TextView) detail.findViewById(R.id.case_name_value)).getText().toString());
        assertEquals("李明", ((TextView) detail.findViewById(R.id.name_text)).getText().toString());
        // With need_show_editview false, the right-hand edit action stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.rightText).getVisibility());

        String visit = details(detail, "门诊记录");
        // Voice notes show as 录音 plus the duration in seconds and two quotes, the same form the
        // upload test checks for 1 second.
        for (String text : new String[] { "就诊日期", "2014-04-18", "复旦大学附属中山医院", "内科-心血管内科", "头晕两周，血压偏高",
                "原发性高血压（1级）", "氨氯地平 5mg，每日一次", "录音6''" }) {
            assertTrue(text + " in " + visit, visit.contains(text));
        }
    }

    @Test
    public void aNewCaseGetsARecordWithTextDateAndHospitalAndADeletedRecordIsGone() {
        logInAsPatient();
        // The count is taken before creating, so the wait below can spot the one new case.
        int before = server.cases(PATIENT).length();
        AddCaseActivity addCase = AppRunner.start(AddCaseActivity.class, null);
        type(addCase, R.id.content, "糖尿病");
        addCase.findViewById(R.id.next_step).performClick();
        // next_step starts the record screen for a result; it is opened directly rather than
        // returned to the case screen.
        AddCaseRecordActivity records = (AddCaseRecordActivity) AppRunner.open(startedForResult(addCase));
        AppRunner.waitFor(() -> server.cases(PATIENT).length() == before + 1);
        // The new case is taken from index 0 of the server's list, so the server must list the
        // newest case first.
        String caseId = server.cases(PATIENT).optJSONObject(0).optString("case_id");
        assertEquals("糖尿病", server.caseOf(caseId).optString("title"));

        ActivityController<ListRecordOfCaseActivity> visit = addRecord(records, "门诊记录");
        ((EditText) row(visit.get(), R.id.record_case_listview, "主诉").findViewById(R.id.edit1)).setText("口渴多饮一月");
        // No save button is pressed; the test only waits until the typed complaint reaches the
        // server.
        AppRunner.waitFor(() -> "口渴多饮一月".equals(value(caseId, "门诊记录", "complaint").optString("text")));

        tap(visit.get(), R.id.record_case_listview, "就诊日期");
        DateDialog date = (DateDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March, matching the "-03-" stored
        // below.
        date.getDatePicker().updateDate(2024, 2, 5);
        clickText(date.getWindow().getDecorView(), "确定");
        AppRunner.waitFor(() -> "2024-03-05".equals(value(caseId, "门诊记录", "visit_date").optString("text")));

        tap(visit.get(), R.id.record_case_listview, "就诊医院");
        // The record screen is paused and stopped while the location screens run in front of it,
        // then restarted before its stored hospital is awaited.
        visit.pause().stop();
        assertTrue(Arrays.stream(pickHospital(visit.get())).allMatch(Activity::isFinishing));
        visit.restart().start().resume();
        AppRunner.waitFor(() -> "北京协和医院".equals(value(caseId, "门诊记录", "hospital").optString("text")));
        // The picked hospital is stored with its extid next to its name.
        assertEquals("1", value(caseId, "门诊记录", "hospital").optString("extid"));
        assertTrue(AppRunner.texts(visit.get()).contains("北京协和医院"));

        ListRecordOfCaseActivity medicine = addRecord(records, "用药记录").get();
        // Waits until the server holds the second record, so the deletion below targets a record
        // that exists.
        AppRunner.waitFor(() -> server.caseOf(caseId).optJSONArray("records").length() == 2);
        AppRunner.waitFor(() -> medicine.findViewById(R.id.del_record) != null);
        medicine.findViewById(R.id.del_record).performClick();
        // Idles the main looper once, so the confirmation dialog is showing before its positive
        // button is pressed.
        AppRunner.waitFor(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(medicine::isFinishing);
        assertEquals("删除记录成功", ShadowToast.getTextOfLatestToast());
        // value returns null once no record of the category remains on the server.
        assertNull(value(caseId, "用药记录", "medicine"));

        // Reopened as the owner with one record left; the expanded record shows all three values
        // entered above.
        String shown = details(openCase(caseId, "糖尿病", true, 1), "门诊记录");
        for (String text : new String[] { "口渴多饮一月", "2024-03-05", "北京协和医院" }) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
    }

    @Test
    public void pictureAndVoiceAreUploadedAndTheirAddressesKept() throws Exception {
        logInAsPatient();
        // Case 2 starts with 2 records; rightText is shown because the case is editable, and it
        // opens the case editor.
        CaseDetailActivity detail = openCase("2", "慢性胃炎", true, 2);
        detail.findViewById(R.id.rightText).performClick();
        AddCaseActivity editCase = (AddCaseActivity) AppRunner.open(AppRunner.nextStarted(detail));
        assertEquals("慢性胃炎", ((EditText) editCase.findViewById(R.id.content)).getText().toString());
        type(editCase, R.id.content, "慢性胃炎复查");
        editCase.findViewById(R.id.next_step).performClick();
        AddCaseRecordActivity records = (AddCaseRecordActivity) AppRunner.open(startedForResult(editCase));
        AppRunner.waitFor(() -> "慢性胃炎复查".equals(server.caseOf("2").optString("title")));
        ActivityController<ListRecordOfCaseActivity> visit = addRecord(records, "门诊记录");
        // The new outpatient record makes 3 records on the server.
        AppRunner.waitFor(() -> server.caseOf("2").optJSONArray("records").length() == 3);

        tap(visit.get(), R.id.record_case_listview, "处方");
        Activity pictures = AppRunner.open(AppRunner.nextStarted(visit.get()));
        pictures.findViewById(R.id.pic_upload).performClick();
        // Item 1 of the upload choice starts a gallery pick, which the test answers with its own
        // file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = startedForResult(pictures);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // A 160×120 PNG filled with one colour is written to the cache directory and returned as
        // the picked image's Uri.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "prescription.png");
        Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(pictures).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppRunner.waitFor(() -> ((GridView) pictures.findViewById(R.id.img_grid)).getAdapter().getCount() == 1);
        type(pictures, R.id.content, "处方单");
        pictures.findViewById(R.id.save_upload).performClick();
        AppRunner.waitFor(pictures::isFinishing);
        JSONObject prescription = value("2", "门诊记录", "prescription");
        assertEquals("处方单", prescription.getString("text"));
        String picture = prescription.getJSONArray("pictures").getString(0);
        assertTrue(server.uploads().contains(picture));
        byte[] jpeg = server.uploadedFile(picture);
        // The uploaded bytes start with FF D8, the JPEG start marker, so the picture was
        // re-encoded as JPEG before upload.
        assertTrue((jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);

        tap(visit.get(), R.id.record_case_listview, "医嘱");
        ActivityController<AudioTextEditActivity> left =
                Robolectric.buildActivity(AudioTextEditActivity.class, AppRunner.nextStarted(visit.get())).setup();
        // Pressing down starts recording, and leaving the screen mid-recording must end the
        // ExtAudioRecorder thread.
        long at = SystemClock.uptimeMillis();
        left.get().findViewById(R.id.audio_upload).dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        left.pause().stop().destroy(); // the user leaves while recording: the recorder stops
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ExtAudioRecorder")));

        tap(visit.get(), R.id.record_case_listview, "医嘱");
        Activity voice = AppRunner.open(AppRunner.nextStarted(visit.get()));
        View record = voice.findViewById(R.id.audio_upload);
        long down = SystemClock.uptimeMillis(), pressed = System.currentTimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holds the press for just over 1.5 s of wall time, which yields the duration "1" checked
        // below.
        AppRunner.waitFor(() -> System.currentTimeMillis() - pressed > 1500);
        // Clears earlier toasts so the wait matches only the upload's toast.
        ShadowToast.reset();
        record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        AppRunner.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("录音1''", ((TextView) voice.findViewById(R.id.audio_time_text)).getText().toString());
        type(voice, R.id.content, "两周后复诊");
        voice.findViewById(R.id.save_upload).performClick();
        AppRunner.waitFor(voice::isFinishing);
        JSONObject advice = value("2", "门诊记录", "advice");
        assertEquals("两周后复诊", advice.getString("text"));
        String url = advice.getJSONObject("audio").getString("url");
        assertEquals("1", advice.getJSONObject("audio").getString("duration"));
        assertTrue(server.uploads().contains(url));
        byte[] wav = server.uploadedFile(url);
        // Bytes 0–3 and 8–11 hold the RIFF and WAVE tags of a WAV header.
        assertEquals("RIFF", new String(Arrays.copyOfRange(wav, 0, 4), StandardCharsets.ISO_8859_1));
        assertEquals("WAVE", new String(Arrays.copyOfRange(wav, 8, 12), StandardCharsets.ISO_8859_1));
        // 44 bytes is the standard PCM WAV header; requiring more than 8000 bytes beyond it
        // demands actual recorded audio.
        assertTrue(wav.length > 44 + 8000);

        String shown = details(openCase("2", "慢性胃炎复查", false, 3), "门诊记录");
        for (String text : new String[] { "处方单", "两周后复诊", "录音1''" }) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
    }

    @Test
    public void aRecordIsEditedByKeysAndWheelsAndAnOpenedRecordStaysWithItsRecord() {
        logInAsPatient();
        // Built through a controller so the case screen can be stopped while the editor runs and
        // restarted at the end.
        ActivityController<CaseDetailActivity> detail = Robolectric.buildActivity(CaseDetailActivity.class,
                new Intent().putExtra("case_id", "2").putExtra("casename", "慢性胃炎").putExtra("need_show_editview", true)).setup();
        // A record is expanded now, so the end can check that a new record at the top is not shown
        // expanded in its place.
        details(detail.get(), "用药记录");
        detail.get().findViewById(R.id.rightText).performClick();
        AddCaseActivity editCase = (AddCaseActivity) AppRunner.open(AppRunner.nextStarted(detail.get()));
        detail.pause().stop();
        type(editCase, R.id.content, "糖");
        // Typing "糖" brings up title suggestions in union_list, and the suggestion is tapped
        // instead of typed in full.
        tap(editCase, R.id.union_list, "糖尿病");
        editCase.findViewById(R.id.next_step).performClick();
        AddCaseRecordActivity records = (AddCaseRecordActivity) AppRunner.open(startedForResult(editCase));
        AppRunner.waitFor(() -> "糖尿病".equals(server.caseOf("2").optString("title")));
        assertEquals(View.GONE, editCase.findViewById(R.id.union_list).getVisibility());
        // The records screen does not consume the volume-up key: dispatchKeyEvent returns false.
        assertFalse(records.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        ActivityController<ListRecordOfCaseActivity> visit = addRecord(records, "住院记录");
        EditText diagnosis = (EditText) row(visit.get(), R.id.record_case_listview, "出院诊断").findViewById(R.id.edit1);
        diagnosis.setText("胃炎");
        // The cursor sits after both characters, so DEL removes the one before it: "胃炎" becomes
        // "胃".
        diagnosis.setSelection(2);
        diagnosis.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("胃", diagnosis.getText().toString());
        ListView fields = (ListView) visit.get().findViewById(R.id.record_case_listview);
        // Taps the last field row by position, through the list shadow.
        shadowOf(fields).performItemClick(fields.getCount() - 1);

        tap(visit.get(), R.id.record_case_listview, "住院医院");
        visit.pause().stop();
        pickHospital(visit.get());
        visit.restart().start().resume();
        row(visit.get(), R.id.record_case_listview, "北京协和医院");
        tap(visit.get(), R.id.record_case_listview, "住院科室");
        PopupWindow[] offices = { null };
        AppRunner.waitFor(() -> (offices[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null);
        WheelView parents = (WheelView) offices[0].getContentView().findViewById(R.id.wheelView1);
        WheelView children = (WheelView) offices[0].getContentView().findViewById(R.id.wheelView2);
        // The child wheel is set before the parent. The expected text reads the child's current
        // item after the parent has changed, rather than assuming it is still 2.
        children.setCurrentItem(2);
        parents.setCurrentItem(1);
        String office = AppRunner.texts(parents.getViewAdapter().getItem(1, null, parents)).trim() + "-"
                + AppRunner.texts(children.getViewAdapter().getItem(children.getCurrentItem(), null, children)).trim();
        offices[0].getContentView().findViewById(R.id.right_wheel_img).performClick();
        // Waits for the "parent-child" form, then compares it with the two wheel texts joined by
        // "-".
        AppRunner.waitFor(() -> value("2", "住院记录", "office").optString("text").contains("-"));
        assertEquals(office, value("2", "住院记录", "office").optString("text"));

        detail.restart().start().resume();
        ListView shown = (ListView) detail.get().findViewById(R.id.bingchen_list);
        // After restart the list holds 3 records with 住院记录 first, in the row the expanded 用药记录
        // occupied before.
        AppRunner.waitFor(() -> shown.getAdapter().getCount() == 3 && AppRunner.texts(shown.getChildAt(0)).contains("住院记录"));
        // The row now showing a different record is collapsed: the expanded state stayed with its
        // record.
        assertEquals(View.GONE, shown.getChildAt(0).findViewById(R.id.bingcheng_detail_viewgroup).getVisibility());
    }

    @Test
    public void aCaseWithAnEmptyTitleIsRefused() {
        logInAsPatient();
        int before = server.cases(PATIENT).length();
        AddCaseActivity addCase = AppRunner.start(AddCaseActivity.class, null);
        type(addCase, R.id.content, "   ");
        addCase.findViewById(R.id.next_step).performClick();
        // A title of only spaces counts as empty: a toast is shown, and no records screen is
        // started.
        assertEquals("病历名称不能为空哟", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(addCase).getNextStartedActivityForResult());
        // Idles the main looper once, so a request, had one been sent, would already have reached
        // the server before the count is compared.
        AppRunner.waitFor(() -> true);
        assertEquals(before, server.cases(PATIENT).length());
    }
}
