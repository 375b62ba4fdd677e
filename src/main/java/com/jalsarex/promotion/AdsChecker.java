package com.jalsarex.promotion;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes an ad activity of the ad SDK that is still open a fixed delay after it was created.
 */
public class AdsChecker {
    private static final long CHECK_DELAY_MS = 10000;

    private static Handler handler;
    /**
     * The posted check, or null when none is pending.
     */
    private static Runnable pendingCheck;

    public static void init() {
        handler = new Handler(Looper.getMainLooper());
        pendingCheck = null;
    }

    public static boolean isTarget(Activity activity) {
        return activity.getClass().getName().startsWith("com.moloco.sdk.");
    }

    public static void startCheck(final Activity activity) {
        if (pendingCheck != null) return;
        pendingCheck = new Runnable() {
            @Override
            public void run() {
                pendingCheck = null;
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        };
        handler.postDelayed(pendingCheck, CHECK_DELAY_MS);
    }

    public static void reset() {
        if (pendingCheck == null) return;
        handler.removeCallbacks(pendingCheck);
        pendingCheck = null;
    }
}
