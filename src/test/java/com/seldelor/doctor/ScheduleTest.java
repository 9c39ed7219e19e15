/*
 * Robolectric tests for the schedule: the month grid and its event list, the day and week views,
 * adding, editing and deleting an event, the event form's validation, and opening a booking from
 * its row. Every test starts logged in as the doctor whose events the server returns for user "1".
 * Screens load through background requests, so helpers call settle before reading a list.
 * rowsByDay builds, from the server's data, the rows the lists should show, and assertMonth
 * compares them with the grid's marked days and lists.
 */
package com.seldelor.doctor;

import static com.seldelor.doctor.RegisterTest.alertMessage;
import static com.seldelor.doctor.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melraro.base.R;
import com.melraro.base.activity.BookDetailScreen;
import com.melraro.base.activity.SplashScreen;
import com.melraro.base.application.ServiceConstants;
import com.seldelor.doctor.activity.BottomMenuScreen;
import com.seldelor.doctor.activity.DayScreen;
import com.seldelor.doctor.activity.EventAddScreen;
import com.seldelor.doctor.activity.EventEditScreen;
import com.seldelor.doctor.activity.MonthScreen;
import com.seldelor.doctor.activity.OrderScreen;
import com.seldelor.doctor.activity.WeekScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

/** J8: the schedule's month, week and day views, adding, editing and deleting events, and a booking's event. */
public class ScheduleTest extends AppTest {

    /**
     * Today's date as yyyy-MM-dd, computed once when the class loads and compared with the day
     * headers the lists begin with.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());

    /**
     * Every test runs the splash first and then logs in.
     */
    @Before
    public void setUp() {
        AppRunner.nextStarted(AppRunner.start(SplashScreen.class, null));
        AppRunner.logIn("13800000001", "123456");
    }

    /** Waits until every request the screens sent has been answered and handled: no request thread busy for 5 looks. */
    private static void settle() {
        // quiet counts consecutive checks that find no AsyncTask thread running. Any running
        // thread resets it to 0, so the wait ends only after five quiet checks in a row. It is an
        // array so the lambda can change it.
        int[] quiet = { 0 };
        AppRunner.waitFor(() -> (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("AsyncTask")
                && t.getState() == Thread.State.RUNNABLE) ? (quiet[0] = 0) : ++quiet[0]) >= 5);
    }

    /** The intent the tab holds, which names the screen (the host can't start tabs' screens here: each is started on its own). */
    private static Intent tab(TabHost host, String tag, Class<?> screen) {
        // Reads the tab spec's content intent through its shadow; the assertion ensures the tag
        // belongs to the expected screen.
        Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(host).getSpecByTag(tag))).getContentAsIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The texts of the event list (the DayFragment) under a calendar screen. */
    private static String list(Activity screen) {
        // Collects all texts under cal_frame into one string, which the tests search with contains
        // and startsWith.
        return AppRunner.texts(screen.findViewById(R.id.cal_frame));
    }

    /** Picks a day of today and a time in the date-time dialog of the begin or end field. */
    private static void pickTime(Activity screen, int field, int hour, int minute) {
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN touch on the field is what opens the date-time dialog.
        screen.findViewById(field).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The date is set to today so the event falls in today's lists; hour and minute come from
        // the caller.
        Calendar today = Calendar.getInstance();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker);
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> true);
    }

    private static void save(Activity screen) {
        screen.findViewById(R.id.navigate_save_event).performClick();
        AppRunner.waitFor(() -> true);
    }

    /** Taps the row of the event in a calendar screen's list (a while after it showed) and returns the intent it fires. */
    private static Intent tapEvent(Activity screen, long eventId) {
        // Rows are tagged with the event id as a Long, so the long argument is boxed to match the
        // tag.
        View row = screen.findViewById(R.id.cal_frame).findViewWithTag(eventId);
        System.gc(); // a phone collects garbage at any time: what the screens hold only weakly may be gone
        row.performClick();
        return AppRunner.nextStarted(screen);
    }

    /** The views whose content description holds the text: the month's arrows ("上个月", "下个月") and day cells. */
    private static List<View> described(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose content description contains the text, so " 有日程" finds every marked
        // day and a date finds its cell.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    private static void click(Activity screen, String description) {
        described(screen, description).get(0).performClick();
        // settle waits for whatever the click loads.
        settle();
    }

    /** Taps the day ("yyyy-MM-dd") in the month grid, unless its list shows already, and waits for its list. */
    private static void tapDay(MonthScreen month, String day) {
        // The click is skipped when the list already begins with the day, so the day already shown
        // is not tapped again.
        if (!list(month).startsWith(day)) {
            click(month, day);
        }
        assertTrue(list(month), list(month).startsWith(day));
    }

    /** The doctor's own events and open bookings as the rows a list shows: "HH:mm-HH:mm  title", by day. */
    private Map<String, List<String>> rowsByDay() throws JSONException {
        // The TreeMap keeps days sorted. Each key is the first ten characters of start_time, the
        // yyyy-MM-dd date.
        Map<String, List<String>> rows = new TreeMap<>();
        JSONArray events = server.events("1");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            rows.computeIfAbsent(e.getString("start_time").substring(0, 10), d -> new ArrayList<>()).add(row(e, e.getString("title")));
        }
        // Only bookings 1 to 5 are looked up. Those for doctor 1 with a status from 0 to 3 are
        // listed, each titled 电话咨询.
        for (String id : new String[] { "1", "2", "3", "4", "5" }) {
            JSONObject b = server.booking(id);
            if (b != null && "1".equals(b.getString("doctor_uid")) && b.getString("book_status").matches("[0-3]")) {
                rows.computeIfAbsent(b.getString("start_time").substring(0, 10), d -> new ArrayList<>()).add(row(b, "电话咨询"));
            }
        }
        return rows;
    }

    private static String row(JSONObject x, String title) throws JSONException {
        // Characters 11 to 16 of a "yyyy-MM-dd HH:mm:ss" time are HH:mm. A start of 12:00:00, an
        // end of 13:00:00 and the title 科室例会 give "12:00-13:00  科室例会", with two spaces before the
        // title.
        return x.getString("start_time").substring(11, 16) + "-" + x.getString("end_time").substring(11, 16) + "  " + title;
    }

    /** The grid shows the month, marks exactly the days with the stand-in's events, and each such day lists them. */
    private void assertMonth(MonthScreen month, Calendar shown) throws JSONException {
        // %tY-%<tm- uses the calendar twice, for the four-digit year and the two-digit month,
        // which gives the yyyy-MM- prefix of the shown month's days.
        String prefix = String.format(Locale.CHINA, "%tY-%<tm-", shown);
        // The header shows the month counted from 1, hence MONTH + 1, since Calendar months start
        // at 0.
        assertTrue(AppRunner.texts(month.findViewById(R.id.calendar)).contains(
                String.format(Locale.CHINA, "%d年%d月", shown.get(Calendar.YEAR), shown.get(Calendar.MONTH) + 1)));
        TreeSet<String> marked = new TreeSet<>();
        // A marked cell's description begins with its yyyy-MM-dd date, followed by " 有日程".
        for (View cell : described(month, " 有日程")) {
            marked.add(cell.getContentDescription().toString().substring(0, 10));
        }
        Map<String, List<String>> rows = rowsByDay();
        // Only the shown month's days are kept, so the marked set must equal exactly these days,
        // no more and no fewer.
        rows.keySet().removeIf(day -> !day.startsWith(prefix));
        assertEquals(rows.keySet(), marked);
        for (Map.Entry<String, List<String>> day : rows.entrySet()) {
            // Each expected day is tapped, and its list must contain every expected row.
            tapDay(month, day.getKey());
            for (String row : day.getValue()) {
                assertTrue(list(month), list(month).contains(row));
            }
        }
    }

    @Test
    public void theMonthViewMarksAndListsTheMonthsEventsAndMovingAMonthLoadsThatMonths() throws Exception {
        MonthScreen month = AppRunner.start(MonthScreen.class, null);
        settle();
        // The month view opens on today's list, which must include the noon meeting with its
        // place.
        assertTrue(list(month), list(month).startsWith(TODAY) && list(month).contains("12:00-13:00  科室例会  @门诊楼三层会议室"));
        Calendar shown = Calendar.getInstance();
        assertMonth(month, shown);

        // The request count before the click is the baseline: moving to the next month must send
        // at least one new event-list request.
        int loads = server.requestCount(ServiceConstants.GET_EVENT_LIST);
        click(month, "下个月");
        assertTrue(server.requestCount(ServiceConstants.GET_EVENT_LIST) > loads);
        shown.add(Calendar.MONTH, 1);
        assertMonth(month, shown);

        // Moving back a month checks the current month again after it loads a second time.
        click(month, "上个月");
        shown.add(Calendar.MONTH, -1);
        assertMonth(month, shown);
    }

    @Test
    public void anAddedEventShowsInTheDayAndWeekViewsItsTimeIsChangedAndItIsDeleted() throws Exception {
        BottomMenuScreen menu = AppRunner.start(BottomMenuScreen.class, null);
        // The schedule tab's intent names OrderScreen, which is started on its own; its tab host
        // holds the today, day, week and month tabs.
        OrderScreen order = (OrderScreen) AppRunner.open(tab(menu.getTabHost(), "schedule", OrderScreen.class));
        TabHost tabs = order.getTabHost();
        Intent today = tab(tabs, "今天", DayScreen.class), day = tab(tabs, "天", DayScreen.class), week = tab(tabs, "周", WeekScreen.class);
        tab(tabs, "月", MonthScreen.class);
        // Today and day both start DayScreen and differ only in istodayview. The defaults are
        // chosen so a missing extra fails both checks.
        assertTrue(today.getBooleanExtra("istodayview", false) && !day.getBooleanExtra("istodayview", true));

        // Inside the menu the schedule tab makes itself the add button's handler; started on its own here, it is handed over.
        menu.setEventHandler(order);
        // The add button then makes the order screen start EventAddScreen.
        menu.findViewById(R.id.bottom_menu_add).performClick();
        Intent adding = AppRunner.nextStarted(order);
        assertEquals(EventAddScreen.class.getName(), adding.getComponent().getClassName());
        Activity add = AppRunner.open(adding);
        type(add, R.id.eventedit_subject, "术前讨论");
        type(add, R.id.eventedit_location, "外科示教室");
        type(add, R.id.eventedit_remark, "带上影像资料");
        // Begin 20:00 and end 21:00 today, after the 12:00 meeting the lists already show.
        pickTime(add, R.id.eventedit_begin, 20, 0);
        pickTime(add, R.id.eventedit_end, 21, 0);
        save(add);
        // The server had three events for user 1, so saving makes four; the test expects the new
        // one at index 1.
        AppRunner.waitFor(() -> server.events("1").length() == 4);
        AppRunner.waitFor(add::isFinishing);
        JSONObject added = server.events("1").getJSONObject(1);
        assertEquals("术前讨论", added.getString("title"));
        assertEquals("外科示教室", added.getString("address"));
        assertEquals("带上影像资料", added.getString("remarks"));
        assertEquals(TODAY + " 20:00:00", added.getString("start_time"));
        assertEquals(TODAY + " 21:00:00", added.getString("end_time"));
        long id = added.getLong("event_id");

        // The today, day and week views must each list the new event with its place, below the
        // date header and after the 12:00 meeting.
        for (Intent view : new Intent[] { today, day, week }) {
            Activity screen = AppRunner.open(view);
            settle();
            String shown = list(screen);
            assertTrue(shown, shown.contains("20:00-21:00  术前讨论  @外科示教室"));
            assertTrue(shown, shown.indexOf(TODAY) < shown.indexOf("12:00-13:00  科室例会"));
            assertTrue(shown, shown.indexOf("12:00-13:00  科室例会") < shown.indexOf("20:00-21:00  术前讨论"));
        }

        Activity dayView = AppRunner.open(day);
        settle();
        Intent editing = tapEvent(dayView, id);
        assertEquals(EventEditScreen.class.getName(), editing.getComponent().getClassName());
        Activity edit = AppRunner.open(editing);
        assertEquals("术前讨论", ((TextView) edit.findViewById(R.id.eventedit_subject)).getText().toString());
        // The begin field shows the date, then one word with no spaces, then the time.
        assertTrue(((TextView) edit.findViewById(R.id.eventedit_begin)).getText().toString().matches(TODAY + " \\S+ 20:00"));
        // Moving the event to 07:30-08:45 changes only its times; the title and address must stay
        // as they were on the server.
        pickTime(edit, R.id.eventedit_begin, 7, 30);
        pickTime(edit, R.id.eventedit_end, 8, 45);
        save(edit);
        AppRunner.waitFor(edit::isFinishing);
        JSONObject changed = server.event(String.valueOf(id));
        assertEquals(TODAY + " 07:30:00", changed.getString("start_time"));
        assertEquals(TODAY + " 08:45:00", changed.getString("end_time"));
        assertEquals("术前讨论", changed.getString("title"));
        assertEquals("外科示教室", changed.getString("address"));
        dayView = AppRunner.open(day);
        settle();
        assertTrue(list(dayView), list(dayView).contains("07:30-08:45  术前讨论"));
        // The old time range must no longer appear in the day list.
        assertFalse(list(dayView), list(dayView).contains("20:00-21:00"));

        Activity weekView = AppRunner.open(week);
        settle();
        // This time the event is opened from the week view, and deleting asks for confirmation
        // first.
        Activity delete = AppRunner.open(tapEvent(weekView, id));
        delete.findViewById(R.id.eventedit_delete).performClick();
        assertEquals(delete.getString(R.string.msg_confirm_msg), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(delete::isFinishing);
        assertNull(server.event(String.valueOf(id)));
        // The server is back to three events, and the day list keeps the meeting but not the
        // deleted event.
        assertEquals(3, server.events("1").length());
        dayView = AppRunner.open(day);
        settle();
        assertFalse(list(dayView), list(dayView).contains("术前讨论"));
        assertTrue(list(dayView), list(dayView).contains("科室例会"));
    }

    @Test
    public void theWeekViewShowsThisWeekWhereWeeksStartOnMondayAndKeepsNoEarlierListWhenItComesBack() {
        Locale locale = Locale.getDefault();
        // Weeks start on Monday in the GERMANY locale. The default is restored in finally so later
        // tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            // setup runs create, start, postCreate, resume and visible in turn.
            ActivityController<WeekScreen> week = Robolectric.buildActivity(WeekScreen.class).setup();
            settle();
            assertTrue(list(week.get()), list(week.get()).contains("12:00-13:00  科室例会"));
            week.pause().resume();   // back from an event it opened: it loads again
            settle();
            assertEquals(0, week.get().getFragmentManager().getBackStackEntryCount());   // no earlier list for Back to show
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anEmptySubjectAMissingBeginOrEndAndAnEndBeforeItsBeginAreRefused() {
        EventAddScreen add = AppRunner.start(EventAddScreen.class, null);
        assertFalse(add.findViewById(R.id.eventedit_delete).isShown());   // nothing saved yet to delete
        // An empty subject is refused first.
        save(add);
        assertEquals(add.getString(R.string.msg_event_validate_subject), alertMessage());
        type(add, R.id.eventedit_subject, "夜班");

        // The screen fills in both times and its dialog always gives one: a missing time is an emptied field.
        ((TextView) add.findViewById(R.id.eventedit_begin)).setText("");
        // Checks run in order: subject, begin, end, then an end before its begin. A begin time is
        // picked again before the end is emptied, so each save reaches the next check.
        save(add);
        assertEquals(add.getString(R.string.msg_event_validate_begin), alertMessage());
        pickTime(add, R.id.eventedit_begin, 10, 0);
        ((TextView) add.findViewById(R.id.eventedit_end)).setText("");
        save(add);
        assertEquals(add.getString(R.string.msg_event_validate_end), alertMessage());

        // An end of 09:30 before a begin of 10:00 gives the order error.
        pickTime(add, R.id.eventedit_end, 9, 30);
        save(add);
        assertEquals(add.getString(R.string.msg_event_validate_error), alertMessage());
        // None of the refused forms sends an update request; the server keeps its three events and
        // the screen stays open.
        assertEquals(0, server.requestCount(ServiceConstants.GET_EVENT_UPDATE));
        assertEquals(3, server.events("1").length());
        assertFalse(add.isFinishing());
    }

    @Test
    public void tappingABookingsEventOpensTheBookingsDetail() throws Exception {
        // Booking 2's start day decides which month must be shown.
        JSONObject booking = server.booking("2");
        String day = booking.getString("start_time").substring(0, 10);
        MonthScreen month = AppRunner.start(MonthScreen.class, null);
        settle();
        // Compares the yyyy-MM- prefix: a booking outside the current month makes the test move
        // one month forward, so it must fall in this month or the next.
        if (!day.startsWith(TODAY.substring(0, 8))) {
            click(month, "下个月");
        }
        tapDay(month, day);
        // The row tagged 1_000_002L must open booking 2's detail, as the class name and bookId
        // checks below show.
        Intent detail = tapEvent(month, 1_000_002L);
        assertEquals(BookDetailScreen.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("bookId"));
        String content = booking.getString("content");
        Activity screen = AppRunner.open(detail);
        // The detail screen must end up showing the booking's content text.
        AppRunner.waitFor(() -> AppRunner.texts(screen).contains(content));
    }
}
