package com.seldelor.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.melraro.base.R;
import com.melraro.base.activity.MyScreen;
import com.melraro.base.activity.ToolsScreen;
import com.melraro.base.activity.SplashScreen;
import com.melraro.base.application.ApplicationConstants;
import com.melraro.base.database.MessageManager;
import com.melraro.base.service.UpGradeService;
import com.seldelor.doctor.activity.BottomMenuScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowAlertDialog;

/** J7: the main screen with its tabs, live connection, unread count and upgrade prompt. */
public class MainScreenTest extends AppTest {

    /** The tab holds the intent of its screen, and that screen, started on its own with it, shows its content. */
    static void assertTab(BottomMenuScreen menu, String tag, Class<?> screen, String shows) {
        TabHost.TabSpec spec = shadowOf(menu.getTabHost()).getSpecByTag(tag);
        // The tab's intent is read through the shadow, and its screen is opened alone so its
        // content can be checked.
        Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        android.app.Activity tab = AppRunner.open(intent);
        // Content may arrive after the screen opens, so the test waits for the text.
        AppRunner.waitFor(() -> AppRunner.texts(tab).contains(shows));
    }

    @Test
    public void aCompleteDoctorGoesStraightToTheMainScreenWhichReceivesMessages() {
        // The first splash run prepares the database. After login, a second run goes straight to
        // the main screen.
        AppRunner.nextStarted(AppRunner.start(SplashScreen.class, null));
        AppRunner.logIn("13800000001", "123456");

        SplashScreen splash = AppRunner.start(SplashScreen.class, null);
        Intent main = AppRunner.nextStarted(splash);
        assertEquals(BottomMenuScreen.class.getName(), main.getComponent().getClassName());
        BottomMenuScreen menu = (BottomMenuScreen) AppRunner.open(main);
        assertTab(menu, "my", MyScreen.class, "张建国");
        assertTab(menu, "tools", ToolsScreen.class, "BMI");

        // The push is sent only once the server sees the doctor connected.
        AppRunner.waitFor(() -> server.online("1"));
        String id = server.pushChat("3", "1", "医生您好");
        AppRunner.waitFor(() -> MessageManager.countUnRead(menu, "1", "3") == 1);
        // The server marks the message read once the phone has received it.
        AppRunner.waitFor(() -> server.isRead(id));
        assertEquals(String.valueOf(MessageManager.countUnRead(menu, "1")),
                ((TextView) menu.findViewById(R.id.bottom_menu_unread)).getText().toString());

        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        // The main screen offers the upgrade by itself. Accepting it starts the download service.
        assertEquals(menu.getString(R.string.msg_version_upgrade), RegisterTest.alertMessage());
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.waitFor(() -> true);
        assertEquals(UpGradeService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
