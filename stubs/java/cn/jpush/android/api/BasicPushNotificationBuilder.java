// Stand-in for the push service's SDK (JPush), used because that SDK isn't served by any registry.
package cn.jpush.android.api;

import android.content.Context;

/** How pushed notifications are shown; the app sets only the Notification.DEFAULT_* flags. */
public class BasicPushNotificationBuilder {
    public int notificationDefaults;
    final Context context;

    public BasicPushNotificationBuilder(Context context) {
        this.context = context;
    }
}
