// Stand-in for the share service SDK (ShareSDK), not served by any registry.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Entry point; keeps every share made (nothing leaves the phone). */
public class ShareSDK {

    private static final List<Platform.ShareParams> SHARED = new ArrayList<Platform.ShareParams>();

    /**
     * Empty in this stub, unlike the real SDK, which sets itself up here.
     */
    public static void initSDK(Context context) {
    }

    static synchronized void record(Platform.ShareParams params) {
        SHARED.add(params);
    }

    /** Every share made so far, oldest first. */
    public static synchronized List<Platform.ShareParams> getShared() {
        return new ArrayList<Platform.ShareParams>(SHARED);
    }
}
