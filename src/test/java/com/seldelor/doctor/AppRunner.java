package com.seldelor.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldelor.backend.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in its host as a user would: the stand-in server on the address the app's setting names,
 * screens started by the intents the app fires, waiting for its requests, and what a screen shows.
 */
public final class AppRunner {

    /**
     * Static helpers only.
     */
    private AppRunner() {
    }

    /** The stand-in server on the port of the app's server setting (R.string.server_url). */
    public static StandInServer startServer() {
        String url = RuntimeEnvironment.getApplication().getString(com.melraro.base.R.string.server_url);
        return StandInServer.start(URI.create(url).getPort());
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully up on
        // return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity an intent of the app names. */
    public static Activity open(Intent intent) {
        try {
            // The intent must be explicit. A class missing from the build becomes
            // IllegalStateException, which AppStart reports as a screen not built yet.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs in through the log-in screen, as the user would, and waits for the token. */
    public static void logIn(String phone, String password) {
        // Started with no intent, as the app's own entry would start it.
        com.melraro.base.activity.LoginScreen login = start(com.melraro.base.activity.LoginScreen.class, null);
        ((android.widget.EditText) login.findViewById(com.melraro.base.R.id.login_tel)).setText(phone);
        ((android.widget.EditText) login.findViewById(com.melraro.base.R.id.login_password)).setText(password);
        // The click handler receives null for its view.
        login.onLoginClick(null);
        waitFor(AppRunner::loggedIn);
        // Drops the screen the log-in started, so a later nextStarted on this activity sees
        // nothing stale.
        shadowOf(login).clearNextStartedActivities();
    }

    /** The log-in has stored both the token and the user. */
    public static boolean loggedIn() {
        com.melraro.base.model.UserInfo user = com.melraro.base.application.ApplicationConstants.getUserInfo();
        // The token and a user with an id must both be there. The token alone is not enough.
        return com.melraro.base.application.ApplicationConstants.getToken() != null && user != null && user.getUserId() != null;
    }

    /**
     * Opens the screen the parent started for a result, lets the user tap the list row showing the text,
     * and returns that screen (its result not yet handed back: see {@link #giveBack}).
     */
    public static Activity pick(Activity parent, int listId, String rowText) {
        // A one-element array lets the lambda hand back what it found.
        org.robolectric.shadows.ShadowActivity.IntentForResult[] started = { null };
        waitFor(() -> (started[0] = shadowOf(parent).getNextStartedActivityForResult()) != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = started[0];
        // Cleared so the parent's next started-activity checks begin empty.
        shadowOf(parent).clearNextStartedActivities();
        Activity child = open(request.intent);
        android.widget.ListView list = (android.widget.ListView) child.findViewById(listId);
        int[] row = { -1 };
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(rowText)) {
                    // Child index plus first visible position gives the adapter position, which
                    // counts header rows. Only rows on screen are searched.
                    row[0] = list.getFirstVisiblePosition() + i;
                    return true;
                }
            }
            return false;
        });
        shadowOf(list).performItemClick(row[0]);
        return child;
    }

    /** Hands a finished child's result back to the screen that started it. */
    public static void giveBack(Activity parent, Activity child) {
        // The result is read only once the child has called finish.
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Lets the app's background work and main thread run until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, 10 000 ms. Each round drains the main looper, then
        // sleeps 20 ms so background threads can run.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last drain runs what was posted as the condition became true. With () -> true, this
        // is all that happens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns the intent. */
    public static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        // Taking the next started intent consumes it, so a second call waits for a newer one.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The texts a screen shows, in order, one line each. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Invisible and gone views and their whole subtrees are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins. An empty field shows its hint in brackets, and a field with neither adds
            // nothing.
            if (text.length() > 0) {
                out.append(text).append('\n');
            } else if (hint != null) {
                out.append('[').append(hint).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen's content view into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View content = activity.findViewById(android.R.id.content);
        // The size is fixed at 480 x 800 whatever the configured device is, so shots compare
        // across runs.
        int width = 480, height = 800;
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory. mkdirs makes target/screens on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
