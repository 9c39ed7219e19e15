/*
 * Walks the app from its launcher screen against the test server. Each step prints and screenshots
 * the current screen, acts on it and opens whatever screen it starts next. Actions are: press the
 * guide's log-in, fill in credentials from system properties, or show each tab. The walk ends at a
 * tab host, or at any screen other than the splash that it has no action for. It also ends when
 * nothing new starts within the wait, or when the next screen's class cannot be loaded.
 */
package com.seldelor.doctor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.base.R;
import com.seldelor.backend.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host (not part of the test run): the stand-in server comes up, the manifest's launcher
 * activity starts, and each screen it reaches is shown: its title and texts printed, a PNG under target/screens.
 * On the guide it presses "log in"; with -Dphone=.. -Dpassword=.. it logs in on the log-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** A tab host's screens are not started by the host here: each tab's screen is started on its own. */
    private static void showTabs(android.app.TabActivity host, int i) throws Exception {
        for (String tag : new String[] { "schedule", "contacts", "my", "tools" }) {
            android.widget.TabHost.TabSpec spec = org.robolectric.Shadows.shadowOf(host.getTabHost()).getSpecByTag(tag);
            Intent intent = ((org.robolectric.shadows.ShadowTabHost.ShadowTabSpec) org.robolectric.shadow.api.Shadow
                    .extract(spec)).getContentAsIntent();
            Activity tab = AppRunner.open(intent);
            // The condition is already true, so this only idles the main looper once, letting work
            // the new tab has posted run before its texts are read.
            AppRunner.waitFor(() -> true);
            System.out.println("=== " + i + "." + tag + " tab: " + tab.getClass().getSimpleName() + " -> "
                    + AppRunner.screenshot(tab, i + "-" + tag) + "\n" + AppRunner.texts(tab));
        }
    }

    @Test
    public void start() throws Exception {
        StandInServer server = AppRunner.startServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher match; if the manifest has none, get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Setting the class name gives the intent the component that AppRunner.open loads the
        // class from.
        Activity screen = AppRunner.open(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        // i numbers the screens in order and prefixes both the header and the screenshot name; the
        // third screen, of class X, is saved as target/screens/3-X.png.
        for (int i = 1; screen != null; i++) {
            String name = screen.getClass().getSimpleName();
            System.out.println("=== " + i + ". " + name + " (" + screen.getTitle() + ") -> "
                    + AppRunner.screenshot(screen, i + "-" + name) + "\n" + AppRunner.texts(screen));
            // Checks run in this order: guide, then log-in (only when -Dphone is given), then tab
            // host, then splash. A screen matching more than one takes the first.
            if (screen.findViewById(R.id.guide_login) != null) {
                screen.findViewById(R.id.guide_login).performClick();
            } else if (screen.findViewById(R.id.login_tel) != null && System.getProperty("phone") != null) {
                ((TextView) screen.findViewById(R.id.login_tel)).setText(System.getProperty("phone"));
                ((TextView) screen.findViewById(R.id.login_password)).setText(System.getProperty("password"));
                screen.findViewById(R.id.login_btn_login).performClick();
            } else if (screen instanceof android.app.TabActivity) {
                showTabs((android.app.TabActivity) screen, i);
                // Tab screens are the walk's last stop.
                break;
            } else if (!(screen instanceof com.melraro.base.activity.SplashScreen)) {
                // A splash screen has no action: it falls through and waits for the screen it
                // starts by itself.
                break;
            }
            Intent next;
            try {
                // nextStarted throws AssertionError after its 10 s wait. It is caught so the walk
                // can report the latest toast instead of failing.
                next = AppRunner.nextStarted(screen);
            } catch (AssertionError e) {
                // Null when no toast has been shown; otherwise its text is read from the
                // R.id.toast_message view inside the toast.
                Toast toast = ShadowToast.getLatestToast();
                System.out.println("=== stays on " + name + (toast == null ? "" : ": "
                        + ((TextView) toast.getView().findViewById(R.id.toast_message)).getText()));
                break;
            }
            try {
                // open wraps ClassNotFoundException in IllegalStateException. A null screen ends
                // the loop at its next check.
                screen = AppRunner.open(next);
            } catch (IllegalStateException e) {
                System.out.println("=== next screen " + next.getComponent().getClassName() + " is not in the build yet");
                screen = null;
            }
        }
        server.stop();
    }
}
