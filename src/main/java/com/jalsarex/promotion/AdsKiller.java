package com.jalsarex.promotion;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes a full-screen ad activity through a kill pass posted on the main looper.
 */
public class AdsKiller {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static boolean isTarget(Activity activity) {
        return activity.getClass().getSimpleName().endsWith("AdActivity");
    }

    public static void startCheck(final Activity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    /**
     * Removes the kill passes not yet run.
     */
    public static void reset() {
        handler.removeCallbacksAndMessages(null);
    }
}
