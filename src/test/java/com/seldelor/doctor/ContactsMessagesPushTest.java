/*
 * Robolectric tests drive the doctor app's contacts tab, friend detail, friend requests, system
 * messages, news and opened push notifications against the server field inherited from AppTest.
 * Most tests log in through AppRunner first, start a screen, click or type as a user would, and
 * then wait on the server's request counts or on list contents rather than on time. The helpers
 * read a list as text, wait for a row by its text, check which screen an action started, and
 * deliver a notification-opened broadcast. The logged-out notification test depends on no login
 * having happened before its first delivery.
 */
package com.seldelor.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.melraro.base.R;
import com.melraro.base.activity.AddressListScreen;
import com.melraro.base.activity.BookDetailScreen;
import com.melraro.base.activity.FriendDetail;
import com.melraro.base.activity.MyScreen;
import com.melraro.base.activity.OrderDetailScreen;
import com.melraro.base.activity.SplashScreen;
import com.melraro.base.activity.SystemMessageScreen;
import com.melraro.base.activity.SystemNewsScreen;
import com.melraro.base.activity.VerificationNoticeScreen;
import com.melraro.base.activity.WebScreen;
import com.melraro.base.application.ServiceConstants;
import com.melraro.base.database.MessageManager;
import com.melraro.base.widgets.SideBar;
import com.seldelor.doctor.activity.BottomMenuScreen;
import com.seldelor.doctor.activity.UserInfoUpdateScreen;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

/** J12 (contacts, friend detail, friend requests), J14 (system messages and news) and J17 (push notifications). */
public class ContactsMessagesPushTest extends AppTest {

    /** The rows of a list as the user reads them: "letter name" under a shown index letter, else the name alone. */
    private static List<String> contacts(ListView list) {
        // Each row is built through the adapter's getView, so rows outside the laid-out part of
        // the list are counted too. A row's index letter is prefixed only when that letter view is
        // visible, so a row that starts a section reads "C name" and a later row in the same
        // section reads just the name.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter inflate a fresh row, independent
            // of what the ListView has on screen.
            View row = list.getAdapter().getView(i, null, list);
            TextView letter = (TextView) row.findViewById(R.id.addressitem_catalog);
            String name = ((TextView) row.findViewById(R.id.addressitem_realname)).getText().toString();
            rows.add(letter.getVisibility() == View.VISIBLE ? letter.getText() + " " + name : name);
        }
        return rows;
    }

    /** Waits for the list to show a row with the text, and returns that row's view. */
    private static View row(ListView list, String text) {
        // A one-element array carries the match out of the lambda, which can only capture
        // effectively final locals.
        View[] found = { null };
        AppRunner.waitFor(() -> {
            // Only laid-out children are searched, not the adapter, so the row must actually be on
            // screen; waitFor repeats the scan until it appears.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppRunner.texts(list.getChildAt(i)).contains(text)) {
                    found[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Intent tabIntent(BottomMenuScreen menu, String tag) {
        // The tab's content intent is read through Robolectric's tab spec shadow, so the test can
        // start the tab's activity itself with exactly that intent.
        TabHost.TabSpec spec = shadowOf(menu.getTabHost()).getSpecByTag(tag);
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
    }

    /** The screen the user's action on another one started, opened. */
    private static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // The class name is asserted before the cast, so a wrong screen fails with a readable
        // mismatch instead of a ClassCastException.
        Intent next = AppRunner.nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return screen.cast(AppRunner.open(next));
    }

    /** The splash prepares the phone's database; then the doctor logs in. */
    private static void logIn() {
        // The splash runs until it starts its next screen, which is dropped; only the splash's
        // work on the phone's database is wanted.
        AppRunner.nextStarted(AppRunner.start(SplashScreen.class, null));
        AppRunner.logIn("13800000001", "123456");
    }

    @Test
    public void friendsAreIndexedByPinyinAndAnAgreedRequestJoinsThem() {
        logIn();
        BottomMenuScreen menu = AppRunner.start(BottomMenuScreen.class, null);
        Intent tab = tabIntent(menu, "contacts");
        assertEquals(AddressListScreen.class.getName(), tab.getComponent().getClassName());
        // The controller is kept so that pause().resume() can be called later, which makes the
        // screen fetch the follow list again.
        ActivityController<AddressListScreen> controller = Robolectric.buildActivity(AddressListScreen.class, tab).setup();
        AddressListScreen contacts = controller.get();
        ListView list = (ListView) contacts.findViewById(R.id.addresslist_list);
        // The test waits on both the request count and the row count, so the rows checked are the
        // ones from this first request.
        AppRunner.waitFor(() -> server.requestCount(ServiceConstants.POST_FOLLOW_LIST) == 1 && list.getAdapter().getCount() == 4);
        // Four friends with four different initials give four sections, each row carrying its own
        // letter.
        assertEquals(List.of("C 陈静", "L 李明", "W 王芳", "Z 张伟"), contacts(list));
        TextView asking = (TextView) contacts.findViewById(R.id.addresslist_notice_tip);   // two friend requests wait
        assertTrue(asking.isShown() && "2".contentEquals(asking.getText()));

        SideBar index = (SideBar) contacts.findViewById(R.id.addresslist_sidebar);
        // With 27 equal slots, "#" is slot 0 and A is slot 1, so L is slot 12; y = letter × 12.5
        // falls in the middle of that slot, and x = 10 lies inside the bar.
        float letter = index.getLayoutParams().height / 27f; // "#A..Z" over the bar's height
        long now = SystemClock.uptimeMillis();
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, letter * 12.5f, 0)); // L
        // The wait's condition is already true; it stands between the touch and the check so that
        // work queued by the touch can run first.
        AppRunner.waitFor(() -> true);
        // L is the second section, after C, so jumping to it puts row 1 at the top.
        assertEquals(1, list.getFirstVisiblePosition());

        View li = row(list, "李明");
        // Clicking with the row's own view and position matches what a tap on that row sends.
        list.performItemClick(li, list.getPositionForView(li), 0);
        FriendDetail friend = opened(contacts, FriendDetail.class);
        assertEquals("李明", ((TextView) friend.findViewById(R.id.frienddetail_name)).getText().toString());
        // The screen's texts serve as the assertion message, so a failure shows what was actually
        // on screen.
        assertTrue(AppRunner.texts(friend), AppRunner.texts(friend).contains("1988-06-15") && AppRunner.texts(friend).contains("地址 : 上海市 徐汇区"));

        contacts.findViewById(R.id.addresslist_verification).performClick();
        VerificationNoticeScreen requests = opened(contacts, VerificationNoticeScreen.class);
        ListView asked = (ListView) requests.findViewById(R.id.verification_list);
        row(asked, "孙丽");
        // The agree button on the second request is clicked; the list must then shrink to the one
        // request that was not answered.
        row(asked, "赵强").findViewById(R.id.verification_btn).performClick();
        AppRunner.waitFor(() -> asked.getAdapter().getCount() == 1);
        assertTrue(AppRunner.texts(requests).contains("孙丽"));
        // The server's follow record for id "7" now has state "1", which was written by the agree
        // click.
        assertEquals("1", server.follows("7").optJSONObject(0).optString("state"));

        // Pausing and resuming reloads the list, which is the second follow-list request. The
        // accepted friend's name shares Z with the row above it, so that row's letter is hidden
        // and the row reads as the name alone. The request count tip drops from 2 to 1.
        controller.pause().resume();
        AppRunner.waitFor(() -> server.requestCount(ServiceConstants.POST_FOLLOW_LIST) == 2 && list.getAdapter().getCount() == 5);
        assertEquals(List.of("C 陈静", "L 李明", "W 王芳", "Z 张伟", "赵强"), contacts(list));
        assertEquals("1", asking.getText().toString());

        EditText search = (EditText) contacts.findViewById(R.id.addresslist_search);
        // Filtering happens right away, with no wait: only the matching row is left, and it shows
        // its letter again because it now starts its section.
        search.setText("王");
        assertEquals(List.of("W 王芳"), contacts(list));
        View wang = row(list, "王芳");
        list.performItemClick(wang, list.getPositionForView(wang), 0);
        FriendDetail unfollowed = opened(contacts, FriendDetail.class);
        unfollowed.findViewById(R.id.frienddetail_delete).performClick();
        // Confirming the dialog deletes the friend, and the detail screen then finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(unfollowed::isFinishing);
        // The filter is cleared before the reload so that every remaining friend is counted. The
        // third request drops the deleted friend's W section.
        search.setText("");
        controller.pause().resume();
        AppRunner.waitFor(() -> server.requestCount(ServiceConstants.POST_FOLLOW_LIST) == 3 && list.getAdapter().getCount() == 4);
        assertEquals(List.of("C 陈静", "L 李明", "Z 张伟", "赵强"), contacts(list));
    }

    @Test
    public void aFriendNamedWithASeparatorDotIsListedUnderTheInitialOfTheName() {
        logIn();
        // The "return" extra names MyScreen as the screen to go back to.
        UserInfoUpdateScreen update = AppRunner.start(UserInfoUpdateScreen.class, new Intent().putExtra("return", MyScreen.class.getName()));
        EditText name = (EditText) update.findViewById(R.id.userinfoupdate_name);
        name.requestFocus();
        name.setText("买买提·艾力");
        // The Done editor action submits the new name; the wait ends only once the server's user
        // record holds it.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRunner.waitFor(() -> "买买提·艾力".equals(server.user("13800000001").optString("realname")));

        // Logging in as the other account makes the renamed doctor appear in that account's list.
        AppRunner.logIn("13800000003", "123456");   // the friend's phone
        AddressListScreen contacts = AppRunner.start(AddressListScreen.class, null);
        ListView list = (ListView) contacts.findViewById(R.id.addresslist_list);
        AppRunner.waitFor(() -> server.requestCount(ServiceConstants.POST_FOLLOW_LIST) == 1 && list.getAdapter().getCount() == 1);
        // The row sits under M, the pinyin initial of the name's first character; the separator
        // dot does not change the index letter.
        assertEquals(List.of("M 买买提·艾力"), contacts(list));
    }

    @Test
    public void aPushedSystemMessageOpensItsBookingAndNewsOpensInTheWebScreen() {
        logIn();
        BottomMenuScreen menu = AppRunner.start(BottomMenuScreen.class, null);
        // The push is sent only after the server reports user "1" online, so it has a connection
        // to arrive on.
        AppRunner.waitFor(() -> server.online("1"));
        // pushSystem returns the message id that is checked for read state later; its last
        // argument reappears below as the booking id "3".
        String id = server.pushSystem("1", "1", "王芳预约了您的面诊，请确认", "3");
        String system = menu.getString(R.string.msg_system_id);
        TextView unread = (TextView) menu.findViewById(R.id.bottom_menu_unread);
        // Three things are awaited together: the server sees the message as read, one system
        // message is stored unread on the phone, and the menu badge equals the phone's total
        // unread count.
        AppRunner.waitFor(() -> server.isRead(id) && MessageManager.countUnRead(menu, "1", system) == 1
                && unread.getText().toString().equals(String.valueOf(MessageManager.countUnRead(menu, "1"))));

        unread.performClick();
        SystemMessageScreen messages = opened(menu, SystemMessageScreen.class);
        row((ListView) messages.findViewById(R.id.listview), "王芳预约了您的面诊").findViewById(R.id.system_content).performClick();
        // Clicking the message content marks it read at once, before any wait.
        assertEquals(0, MessageManager.countUnRead(menu, "1", system));
        BookDetailScreen detail = opened(messages, BookDetailScreen.class);
        assertEquals("3", detail.getIntent().getStringExtra("bookId"));
        AppRunner.waitFor(() -> AppRunner.texts(detail).contains("鼻炎用药后心慌，想咨询是否与药物有关"));

        menu.findViewById(R.id.bottom_menu_news).performClick();
        SystemNewsScreen news = opened(menu, SystemNewsScreen.class);
        row((ListView) news.findViewById(R.id.listview), "春季流感高发").findViewById(R.id.system_news_layout).performClick();
        WebScreen web = opened(news, WebScreen.class);
        // The news row loads a page whose address is the server's base URL plus the news path.
        assertEquals(server.baseUrl() + "/wap/news/1", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /**
     * Builds the extras of a JPush notification-opened broadcast: a message id and the extra data
     * string. Passing null stands for a notification that carries no data.
     */
    private static void openNotification(String extra) {
        Bundle bundle = new Bundle();
        bundle.putString(JPushInterface.EXTRA_MSG_ID, "1");
        bundle.putString(JPushInterface.EXTRA_EXTRA, extra);
        JPushInterface.deliver(RuntimeEnvironment.getApplication(), JPushInterface.ACTION_NOTIFICATION_OPENED, bundle);
        AppRunner.waitFor(() -> true);
    }

    @Test
    public void anOpenedNotificationOpensTheOrderItNamesOrTheSplashWhenLoggedOut() {
        // No one is logged in yet, so opening the order notification must start the splash
        // instead.
        openNotification(server.notificationExtra("order", "3"));
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());

        AppRunner.logIn("13800000001", "123456");
        openNotification(server.notificationExtra("order", "3"));
        Intent order = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderDetailScreen.class.getName(), order.getComponent().getClassName());
        // Once logged in, the same notification opens the order detail, and the order id comes
        // from the notification's extra.
        assertEquals("3", order.getStringExtra("orderId"));
        Activity detail = AppRunner.open(order);
        TextView patient = (TextView) detail.findViewById(R.id.orderdetail_name);
        AppRunner.waitFor(() -> "李明".equals(patient.getText().toString()));
        // The period text joins its start and end with " 至 ".
        assertTrue(((TextView) detail.findViewById(R.id.orderdetail_period)).getText().toString().contains(" 至 "));
    }

    @Test
    public void anOpenedNotificationWithoutDataOpensTheMainScreen() {
        AppRunner.logIn("13800000001", "123456");
        // A null extra gives no target, so the main menu screen is started.
        openNotification(null);
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BottomMenuScreen.class.getName(), main.getComponent().getClassName());
    }
}
