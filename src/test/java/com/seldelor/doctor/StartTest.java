/*
 * Runs the splash screen twice under Robolectric to check first-run and later-start routing. The
 * first start must lead to GuideScreen and leave the COUNTRY and PROVINCE tables filled. On the
 * guide, the log-in button stays hidden until page index 3 is selected, and tapping it opens
 * LoginScreen. The second start goes straight to LoginScreen, and the first_pref preferences then
 * hold isFirstIn, which is how the first run is told apart from later starts.
 */
package com.seldelor.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.melraro.base.R;
import com.melraro.base.activity.GuideScreen;
import com.melraro.base.activity.LoginScreen;
import com.melraro.base.activity.SplashScreen;
import com.melraro.base.utils.SQLiteDBUtil;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J1: the app starts, prepares its database, shows the guide on the first run, then log-in. */
public class StartTest extends AppTest {


    @Test
    public void firstRunShowsGuideThenLoginAndLaterStartsGoStraightToLogin() {
        SplashScreen splash = AppRunner.start(SplashScreen.class, null);
        Intent next = AppRunner.nextStarted(splash);
        assertEquals(GuideScreen.class.getName(), next.getComponent().getClassName());

        // The database is opened on the splash activity's context, so it reads what the splash
        // start prepared.
        SQLiteDBUtil db = new SQLiteDBUtil(splash);
        List<HashMap<String, Object>> countries = db.getAllRecords("COUNTRY", new String[] { "zh_title", "pre_tele" });
        // Only zh_title and pre_tele are fetched; eight country rows are expected, and the first
        // has dial prefix "1".
        assertEquals(8, countries.size());
        assertEquals("1", countries.get(0).get("pre_tele"));
        assertTrue(db.isExistRecord("PROVINCE", null));

        GuideScreen guide = (GuideScreen) AppRunner.open(next);
        View login = guide.findViewById(R.id.guide_login);
        assertEquals(View.GONE, login.getVisibility());
        // Selecting page 3 directly is enough to reveal the button, which shows that visibility
        // follows the selected page.
        guide.onPageSelected(3);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        assertEquals(LoginScreen.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // This start happens after the first run in the same test, so it depends on the preference
        // that run wrote.
        SplashScreen again = AppRunner.start(SplashScreen.class, null);
        assertEquals(LoginScreen.class.getName(), AppRunner.nextStarted(again).getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", 0).contains("isFirstIn"));
    }
}
