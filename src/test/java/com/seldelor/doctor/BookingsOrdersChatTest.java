package com.seldelor.doctor;

import static com.seldelor.doctor.RegisterTest.toastMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.melraro.base.R;
import com.melraro.base.activity.AddressListScreen;
import com.melraro.base.activity.BookDetailScreen;
import com.melraro.base.activity.ChatScreen;
import com.melraro.base.activity.ChatSettingScreen;
import com.melraro.base.activity.DoctorCalendar;
import com.melraro.base.activity.FriendDetail;
import com.melraro.base.activity.OrderDetailScreen;
import com.melraro.base.activity.PhotoBrowserScreen;
import com.melraro.base.activity.SplashScreen;
import com.melraro.base.adapter.ChatMsgEntity;
import com.melraro.base.database.MessageManager;
import com.seldelor.doctor.activity.BookListScreen;
import com.seldelor.doctor.activity.BottomMenuScreen;
import com.seldelor.doctor.activity.OrderListScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J9 (bookings), J10 (consultation orders), J13 (chat), and the stand-in's refusal of a second confirmation. */
public class BookingsOrdersChatTest extends AppTest {

    private static final String DOCTOR = "13800000001";

    /** "yyyy-MM-dd HH:mm-HH:mm", the time of a booking as the lists show it. */
    private String period(String bookId) {
        JSONObject b = server.booking(bookId);
        // This takes the first 16 characters of the start and characters 11-16 of the end. For
        // example, "YYYY-MM-DD 09:00:00" and "YYYY-MM-DD 09:15:00" give "YYYY-MM-DD 09:00-09:15".
        return b.optString("start_time").substring(0, 16) + "-" + b.optString("end_time").substring(11, 16);
    }

    /** Waits for the row showing all the texts and taps it. */
    private static void tapRow(ListView list, String... texts) {
        // All texts must be in the same row, and only rows on screen are searched.
        int[] row = { -1 };
        AppRunner.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                String shown = AppRunner.texts(list.getChildAt(i));
                if (Arrays.stream(texts).allMatch(shown::contains)) {
                    row[0] = list.getFirstVisiblePosition() + i;
                    return true;
                }
            }
            return false;
        });
        shadowOf(list).performItemClick(row[0]);
    }

    /** Waits for the view to show and clicks it. */
    private static void click(Activity screen, int id) {
        // isShown also needs every ancestor visible, not just the view.
        AppRunner.waitFor(() -> screen.findViewById(id) != null && screen.findViewById(id).isShown());
        screen.findViewById(id).performClick();
    }

    /** Answers the confirm dialog the screen shows with its positive button. */
    private static void okDialog() {
        // Only the latest dialog is answered. Earlier ones stay as they are.
        AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private BookDetailScreen openBooking(Activity list, String name, String bookId) {
        // The name alone is not enough: 王芳 has bookings 3 and 4, so the period picks the row.
        tapRow((ListView) list.findViewById(R.id.order_listview), name, period(bookId));
        return (BookDetailScreen) AppRunner.open(AppRunner.nextStarted(list));
    }

    private static boolean chatThread(Thread thread) {
        // ChatScreen's threads are found by a frame in their stack, not by name.
        return Arrays.stream(thread.getStackTrace()).anyMatch(e -> e.getClassName().endsWith("ChatScreen$ThreadShow"));
    }

    /**
     * ChatScreen's two threads (ChatScreen.ThreadShow) end only once the screen is destroyed: those of a chat a test leaves open
     * are ended here, before AppTest joins the screens' threads, so that neither this nor later tests wait on them.
     */
    @After
    @SuppressWarnings({"deprecation", "removal"})
    public void endChatScreenThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (chatThread(thread)) {
                // This must run before AppTest's @After, which JUnit ensures for a subclass's
                // @After. Otherwise the join there waits 5 s on each.
                thread.stop();
            }
        }
    }

    /** Taps the day that many days from today in the time picker (moving to the next month when it is there) and waits for its times. */
    private String showDay(DoctorCalendar calendar, int days) {
        // Day cells are found by a content description equal to the date as "yyyy-MM-dd".
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        ArrayList<View> cells = new ArrayList<>();
        calendar.getWindow().getDecorView().findViewsWithText(cells, date, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (cells.isEmpty()) {
            // The next-month button is needed only when the date is not in the month on show.
            calendar.getWindow().getDecorView().findViewsWithText(cells, "下个月", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            pick(calendar, cells.get(0));   // turning the month picks a day of it as well
            cells.clear();
            calendar.getWindow().getDecorView().findViewsWithText(cells, date, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        }
        pick(calendar, cells.get(0));
        return date;
    }

    /** Taps a cell of the time picker's month and waits until the times shown are replaced by those of the day it picks. */
    private void pick(DoctorCalendar calendar, View cell) {
        // Row ids are 96 plus four per hour plus the quarter. 11:00 is 96 + 44 = 140, and 15:00 is
        // 156.
        int slot = 96 + 11 * 4;   // today's 11:00 takes no tap once it is past, so after 11 o'clock only the picked day's can
        AppRunner.waitFor(() -> calendar.findViewById(slot) != null
                && (calendar.findViewById(slot).hasOnClickListeners() || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 11));
        View shown = calendar.findViewById(slot);   // only a new day's answer rebuilds the rows
        cell.performClick();
        // The wait needs a different view object at that id, so the old day's rows cannot pass.
        AppRunner.waitFor(() -> calendar.findViewById(slot) != shown && calendar.findViewById(slot) != null && calendar.findViewById(slot).hasOnClickListeners());
    }

    @Test
    public void bookingsAreConfirmedRejectedAndMovedToAFreeTime() {
        AppRunner.logIn(DOCTOR, "123456");
        BookListScreen list = AppRunner.start(BookListScreen.class, null);
        // Bookings 2, 3 and 4 must all be listed before any is opened.
        AppRunner.waitFor(() -> Arrays.stream(new String[] {"2", "3", "4"}).allMatch(id -> AppRunner.texts(list).contains(period(id))));
        ListView rows = (ListView) list.findViewById(R.id.order_listview);   // the first row at the top: the hidden pull header takes no room
        // Child 0 is the pull header. The first booking row starting within one divider shows it
        // takes no height.
        assertTrue(rows.getChildAt(1).getTop() <= rows.getDividerHeight());

        BookDetailScreen waiting = openBooking(list, "李明", "2");
        assertFalse(waiting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));   // left to the phone's volume
        click(waiting, R.id.bookdetail_agree);
        okDialog();
        Intent back = AppRunner.nextStarted(waiting);
        assertEquals("1", server.booking("2").optString("book_status"));
        BookListScreen relisted = (BookListScreen) AppRunner.open(back);
        tapRow((ListView) relisted.findViewById(R.id.order_listview), "李明", period("2"), "预约成功");
        // Cleared so the next openBooking reads the detail it starts, not the list the detail
        // started.
        shadowOf(relisted).clearNextStartedActivities();

        BookDetailScreen toReject = openBooking(relisted, "王芳", "4");
        click(toReject, R.id.bookdetail_reject);
        okDialog();
        // A rejection stays on the detail and shows its message, with no list started.
        AppRunner.waitFor(() -> AppRunner.texts(toReject).contains(toReject.getString(R.string.msg_order_doctor_rejust2)));
        assertEquals("4", server.booking("4").optString("book_status"));

        BookDetailScreen confirmed = openBooking(relisted, "王芳", "3");
        click(confirmed, R.id.bookdetail_doctor_modify);
        DoctorCalendar calendar = (DoctorCalendar) AppRunner.open(AppRunner.nextStarted(confirmed));
        showDay(calendar, 2);   // the doctor's own 心内科会诊, 15:00-16:00: its quarters marked, the next one not
        int taken = calendar.getResources().getColor(R.color.customer_blue_6), free = calendar.getResources().getColor(R.color.customer_green);
        // Rows 156 to 159 cover 15:00-16:00 and must show taken. Row 160 (16:00) must show free.
        for (int quarter = 0; quarter <= 4; quarter++) {
            View item = calendar.findViewById(96 + 15 * 4 + quarter).findViewById(R.id.calendar_item);
            assertEquals(quarter < 4 ? taken : free, ((ColorDrawable) item.getBackground()).getColor());
        }
        String date = showDay(calendar, 4);   // a later day keeps none of that event's marks
        View quarter = calendar.findViewById(96 + 15 * 4).findViewById(R.id.calendar_item);
        assertEquals(free, ((ColorDrawable) quarter.getBackground()).getColor());
        int slot = 96 + 11 * 4; // the row of 11:00, in the doctor's hours (08:00-17:00) and free
        // One tap picks one quarter, so the move is to 11:00-11:15, as asserted below.
        calendar.findViewById(slot).performClick();
        click(calendar, R.id.doctorcalendar_submit);
        okDialog();
        AppRunner.waitFor(calendar::isFinishing);
        JSONObject moved = server.booking("3");
        assertEquals(date + " 11:00:00", moved.optString("start_time"));
        assertEquals(date + " 11:15:00", moved.optString("end_time"));
        assertEquals("3", moved.optString("book_status"));
    }

    /** A request of the patient's phone to the stand-in; its reply's data. */
    private Object patientPost(String path, String body, String uid, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestProperty("token", "uid=" + uid + "&token=" + token + "&ver=1.0");
        http.setDoOutput(true);
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).get("data");
    }

    @Test
    public void aSecondPageOfBookingsIsListedOnceAfterABookingIsOpened() throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, 5);
        JSONArray times = new JSONArray();   // 王芳 books six more quarters of an hour and pays them: eleven bookings, two pages
        for (int quarter = 0; quarter < 6; quarter++) {
            day.set(Calendar.HOUR_OF_DAY, 9);
            // Hour and minute are set again each round, because the add below moved them. The
            // times run 09:00, 09:15 … 10:15, each lasting 15 minutes.
            day.set(Calendar.MINUTE, 15 * quarter);
            String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(day.getTime());
            day.add(Calendar.MINUTE, 15);
            times.put(new JSONObject().put("start_time", start).put("end_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:00").format(day.getTime())));
        }
        String token = token("13900000002");
        // The patient is user "4". The reply's data is the array of new bookings.
        JSONArray made = (JSONArray) patientPost("/book/book/add", "doctor_id=1&time=" + URLEncoder.encode(times.toString(), "UTF-8"), "4", token);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < made.length(); i++) {
            ids.add(made.getJSONObject(i).getString("book_id"));
        }
        patientPost("/book/book/pay", "bookids=[" + String.join(",", ids) + "]&password=123456", "4", token);

        AppRunner.logIn(DOCTOR, "123456");
        ActivityController<BookListScreen> controller = Robolectric.buildActivity(BookListScreen.class).setup();
        ListView rows = (ListView) controller.get().findViewById(R.id.order_listview);   // its rows with the pull header and the "more" footer
        // The last adapter item is the footer, and its first child is the "more" button.
        View more = ((ViewGroup) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows)).getChildAt(0);
        AppRunner.waitFor(() -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        // Eleven bookings plus header and footer. The button hides once there is no further page.
        AppRunner.waitFor(() -> rows.getAdapter().getCount() == 11 + 2 && more.getVisibility() == View.GONE);

        controller.pause();
        // Position 1 is the first booking, since position 0 is the header.
        shadowOf(rows).performItemClick(1);
        ((BookDetailScreen) AppRunner.open(AppRunner.nextStarted(controller.get()))).onClickTopBack(null);
        controller.resume();
        AppRunner.waitFor(() -> more.getVisibility() == View.VISIBLE);   // the first page again, the second to load
        // After resuming, only the first ten are listed again, plus header and footer, with no
        // second copy of page two.
        assertEquals(10 + 2, rows.getAdapter().getCount());
    }

    @Test
    public void aPastDayOnTodaysWeekdayOffersNoTimes() {
        AppRunner.logIn(DOCTOR, "123456");
        BookDetailScreen confirmed = openBooking(AppRunner.start(BookListScreen.class, null), "王芳", "3");
        click(confirmed, R.id.bookdetail_doctor_modify);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // a day's times are asked for and read as its day is tapped
        DoctorCalendar calendar = (DoctorCalendar) AppRunner.open(AppRunner.nextStarted(confirmed));
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_YEAR, -7);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(weekAgo.getTime());
        // Comparing months picks when the previous-month button must come first. December against
        // January still differs.
        for (String cell : weekAgo.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) ? new String[] {day} : new String[] {"上个月", day}) {
            ArrayList<View> cells = new ArrayList<>();
            calendar.getWindow().getDecorView().findViewsWithText(cells, cell, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            cells.get(0).performClick();
            AppRunner.waitFor(() -> true);
        }
        // All 96 quarter rows, 96 to 191, must take no tap.
        for (int row = 96; row < 96 + 96; row++) {
            assertFalse(calendar.findViewById(row).hasOnClickListeners());
        }
    }

    @Test
    public void confirmingAnAlreadyConfirmedBookingShowsTheStandInsRefusal() {
        AppRunner.logIn(DOCTOR, "123456");
        BookListScreen list = AppRunner.start(BookListScreen.class, null);
        BookDetailScreen first = openBooking(list, "李明", "2");
        // Both details show booking 2 before either acts, so the second is stale when tapped.
        BookDetailScreen second = openBooking(list, "李明", "2");
        click(first, R.id.bookdetail_agree);
        okDialog();
        AppRunner.nextStarted(first);
        assertEquals("1", server.booking("2").optString("book_status"));

        // Reset so a toast from earlier cannot satisfy the wait below.
        ShadowToast.reset();
        click(second, R.id.bookdetail_agree);
        okDialog();
        AppRunner.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("该预约已确认，无需重复确认", toastMessage());
        // The refusal keeps the detail open and starts nothing.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals("1", server.booking("2").optString("book_status"));
    }

    @Test
    public void anOrderIsConfirmedAndLinksToItsChat() {
        AppRunner.logIn(DOCTOR, "123456");
        OrderListScreen list = AppRunner.start(OrderListScreen.class, null);
        tapRow((ListView) list.findViewById(R.id.order_listview), "王芳", "待处理");
        OrderDetailScreen detail = (OrderDetailScreen) AppRunner.open(AppRunner.nextStarted(list));
        click(detail, R.id.orderdetail_agree);
        okDialog();
        OrderListScreen relisted = (OrderListScreen) AppRunner.open(AppRunner.nextStarted(detail));
        assertEquals("1", server.order("2").optString("order_status"));
        assertEquals(1310.00, Double.parseDouble(server.wallet(DOCTOR).optString("balance")), 0.001);

        tapRow((ListView) relisted.findViewById(R.id.order_listview), "王芳", "已接受");
        OrderDetailScreen accepted = (OrderDetailScreen) AppRunner.open(AppRunner.nextStarted(relisted));
        ListView cases = (ListView) accepted.findViewById(R.id.orderdetail_caselist);   // the linked case shown whole
        // The case row must fit the list's height, not be cut off.
        AppRunner.waitFor(() -> cases.getChildCount() == 1 && cases.getChildAt(0).getBottom() <= cases.getHeight());
        click(accepted, R.id.orderdetail_send);
        Intent chat = AppRunner.nextStarted(accepted);
        assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
        // The chat is addressed to the patient's user id, "4", and name.
        assertEquals("4", chat.getStringExtra("userid"));
        assertEquals("王芳", chat.getStringExtra("username"));
    }

    /** The patient's phone: logged in over HTTP, its own live connection, the frames it receives. */
    private final class Patient extends WebSocketClient {
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();

        Patient(String phone) throws Exception {
            // The ticket is the Base64 of the log-in token. As a daemon, this client is not among
            // the threads AppTest joins.
            super(URI.create(server.socketUrl() + "?ticket=" + Base64.getEncoder().encodeToString(token(phone).getBytes())));
            setDaemon(true);
            assertTrue(connectBlocking());
        }

        /** Whether a chat message of this kind (m_type) and content reached the patient's phone. */
        boolean received(String mType, String content) {
            // Only "message/push" frames count. Content is matched by containment, since pictures
            // and voice arrive as upload paths.
            return frames.stream().filter(f -> "message/push".equals(f.optString("cmd"))).map(f -> f.optJSONObject("result").optJSONObject("data"))
                    .anyMatch(d -> d != null && mType.equals(d.optString("m_type")) && d.optString("content").contains(content));
        }

        @Override public void onMessage(String text) {
            try {
                frames.add(new JSONObject(text));
            } catch (org.json.JSONException e) {
                // Every frame must be JSON. Anything else fails the test's socket thread.
                throw new IllegalStateException(e);
            }
        }
        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception e) { }
    }

    private String token(String phone) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/member/user/login").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("tele=" + phone + "&pwd=123456").getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("token");
    }

    private static long opened() {
        // Counting against the figure taken before keeps earlier chats' opens from passing the
        // wait.
        return ShadowLog.getLogsForTag("ChatScreen").stream().filter(log -> "onOpen".equals(log.msg)).count();
    }

    /** Opens the chat and waits until its live connection is open (the screen's own onOpen has run). */
    private ActivityController<ChatScreen> chat(Intent intent) {
        long before = opened();
        ActivityController<ChatScreen> chat = Robolectric.buildActivity(ChatScreen.class, intent).setup();
        // The server must also see user "1" online, not just the screen.
        AppRunner.waitFor(() -> opened() > before && server.online("1"));
        return chat;
    }

    private static String badge(BottomMenuScreen main) {
        return ((android.widget.TextView) main.findViewById(R.id.bottom_menu_unread)).getText().toString();
    }

    private static String listed(Activity chat) {
        return AppRunner.texts(chat.findViewById(R.id.listview));
    }

    @Test
    public void chatRelaysTextPictureAndVoiceKeepsHistoryClearsItAndUnfollows() throws Exception {
        Patient patient = new Patient("13900000001");
        AppRunner.nextStarted(AppRunner.start(SplashScreen.class, null));   // the app prepares its database
        AppRunner.logIn(DOCTOR, "123456");
        AddressListScreen contacts = AppRunner.start(AddressListScreen.class, null);   // the contacts tab keeps the friends on the phone
        AppRunner.waitFor(() -> AppRunner.texts(contacts).contains("李明"));
        ActivityController<BottomMenuScreen> main = Robolectric.buildActivity(BottomMenuScreen.class).setup();   // its own live connection
        AppRunner.waitFor(() -> server.online("1"));
        server.pushChat("3", "1", "医生，我到门诊了");
        // One message unread from "3", and the badge showing the total unread for user "1".
        AppRunner.waitFor(() -> MessageManager.countUnRead(main.get(), "1", "3") == 1 && badge(main.get()).equals(String.valueOf(MessageManager.countUnRead(main.get(), "1"))));
        // Paused while chatting. The badge is checked again after resume.
        main.pause();
        Intent toPatient = new Intent().putExtra("userid", "3").putExtra("username", "李明");   // as an order's detail opens it
        ActivityController<ChatScreen> controller = chat(toPatient);
        ChatScreen chat = controller.get();

        ((EditText) chat.findViewById(R.id.chat_message)).setText("请按时服药，一周后复查");
        click(chat, R.id.chat_send);
        AppRunner.waitFor(() -> patient.received("1", "请按时服药，一周后复查"));

        EditText draft = (EditText) chat.findViewById(R.id.chat_message);
        draft.setText("下周");   // typed, not yet sent, as the patient's answer comes
        patient.send(new JSONObject().put("cmd", "message/send").put("params", new JSONObject().put("to_uid", "1")
                .put("m_type", "1").put("content", "好的，谢谢医生").put("extra", "p1")).toString());
        AppRunner.waitFor(() -> listed(chat).contains("好的，谢谢医生"));
        // The patient's message arriving must not clear the typed draft.
        assertEquals("下周", draft.getText().toString());
        draft.setText("");
        List<JSONObject> fromPatient = server.messagesFrom("3");
        AppRunner.waitFor(() -> server.isRead(fromPatient.get(fromPatient.size() - 1).optString("id")));

        File photo = new File(chat.getCacheDir(), "photo.png");   // the gallery: a picture on the phone
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(chat, R.id.chat_more);
        click(chat, R.id.chat_more_photo);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery's answer is handed straight to the chat as a file URI.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppRunner.waitFor(() -> patient.received("2", "/upload/talk/"));

        click(chat, R.id.chat_record);   // hold to talk: the microphone is Robolectric's
        View talk = chat.findViewById(R.id.chat_talk);
        long down = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0));   // slid up and let go at once
        // Released 90 px above the press point, at once.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // "too short" shown and gone
        down = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        // This press is held over a second of looper time plus 300 ms of real time, long enough to
        // send.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        AppRunner.waitFor(() -> patient.received("3", ".wav"));
        List<String> uploads = server.uploads();   // the picture and the voice note, as the messages name them
        // The doctor's messages 1 and 2 are the picture and the voice note. Message 0 is the text.
        assertEquals(Arrays.asList(server.messagesFrom("1").get(1).optString("content"), server.messagesFrom("1").get(2).optString("content")), uploads);
        // A WAV file begins with "RIFF".
        assertEquals("RIFF", new String(server.uploadedFile(uploads.get(1)), 0, 4, StandardCharsets.US_ASCII));

        // The chat is destroyed and opened again, so its history must come back from the phone.
        controller.pause().stop().destroy();
        controller = chat(toPatient);
        ChatScreen restarted = controller.get();
        AppRunner.waitFor(() -> listed(restarted).contains("请按时服药，一周后复查") && listed(restarted).contains("好的，谢谢医生"));

        ListView messages = (ListView) restarted.findViewById(R.id.listview);
        assertEquals(5, messages.getAdapter().getCount());   // each once: the three texts, the picture and the voice note
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (AppRunner.texts(messages.getChildAt(i)).contains("好的，谢谢医生")) {
                // Tapping the patient's avatar on their message opens the friend's detail.
                messages.getChildAt(i).findViewById(R.id.iv_userhead).performClick();
            }
        }
        FriendDetail detail = (FriendDetail) AppRunner.open(AppRunner.nextStarted(restarted));
        assertTrue(AppRunner.texts(detail).contains("李明"));

        restarted.findViewById(R.id.navigate_bar_person).performClick();
        ChatSettingScreen settings = (ChatSettingScreen) AppRunner.open(AppRunner.nextStarted(restarted));
        click(settings, R.id.chatsetting_clear);
        okDialog();
        AppRunner.waitFor(settings::isFinishing);
        // Clearing empties the phone's history between "1" and "3".
        assertTrue(MessageManager.loadMessage(settings, "1", "3").isEmpty());

        click(detail, R.id.frienddetail_delete);
        okDialog();
        AppRunner.waitFor(detail::isFinishing);
        assertEquals(0, server.follows("3").length());
        controller.pause().stop().destroy();
        AppRunner.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(BookingsOrdersChatTest::chatThread));   // the closed chats' threads end
        main.resume();   // back on the main screen, its count is what is unread now
        assertEquals(String.valueOf(MessageManager.countUnRead(main.get(), "1")), badge(main.get()));
        patient.closeBlocking();
    }

    @Test
    public void aMessageJustSentOrReceivedIsDeletedItselfFromThePhone() throws Exception {
        AppRunner.nextStarted(AppRunner.start(SplashScreen.class, null));   // the app prepares its database
        AppRunner.logIn(DOCTOR, "123456");
        ChatScreen chat = chat(new Intent().putExtra("userid", "3").putExtra("username", "李明")).get();
        ((EditText) chat.findViewById(R.id.chat_message)).setText("请按时服药");
        click(chat, R.id.chat_send);
        server.pushChat("3", "1", "好的，谢谢医生");
        AppRunner.waitFor(() -> listed(chat).contains("好的，谢谢医生"));
        ListView messages = (ListView) chat.findViewById(R.id.listview);
        // Deleted from the end, so the indices still to visit stay valid as rows go.
        for (int i = messages.getAdapter().getCount() - 1; i >= 0; i--) {
            chat.deleteMessage((ChatMsgEntity) messages.getAdapter().getItem(i));   // as the row's long-press menu deletes it
        }
        assertTrue(MessageManager.loadMessage(chat, "1", "3").isEmpty());
    }

    @Test
    public void twoPicturesOpenedBeforeEitherArrivesShowEachInItsOwnBrowser() {
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);   // both pictures are still on their way when the second browser opens
        PhotoBrowserScreen first = AppRunner.start(PhotoBrowserScreen.class,
                new Intent().putExtra("imagefilepath", server.baseUrl() + "/upload/tool/1.png").putExtra("showdelbtn", false));
        PhotoBrowserScreen second = AppRunner.start(PhotoBrowserScreen.class,
                new Intent().putExtra("imagefilepath", server.baseUrl() + "/upload/tool/2.png").putExtra("showdelbtn", false));
        loads.forEach(Runnable::run);
        AppRunner.waitFor(() -> true);
        // Each browser must show its own picture. The pixel at (24, 24) tells the two files apart.
        assertEquals(0xFF2E9BDA, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.imgv)).getDrawable()).getBitmap().getPixel(24, 24));
        assertEquals(0xFFE86A92, ((BitmapDrawable) ((ImageView) second.findViewById(R.id.imgv)).getDrawable()).getBitmap().getPixel(24, 24));
    }
}
