/*
 * Drives the promotion listener through real activity lifecycles under Robolectric. A MainActivity
 * is set up before every test so its listeners are in place, then ad activities are created and
 * the main looper is advanced to see whether they end up finishing. A class whose simple name ends
 * in "AdActivity" is expected to finish as soon as posted work runs. One in the com.moloco.sdk
 * package is expected to finish only after the 10000 ms check delay, and not at all if it is
 * stopped first.
 */
package com.jalsarex.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalsarex.core.MainActivity;
import com.moloco.sdk.FullscreenWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PromotionActivityListenerTest {

    /** Stands for a full-screen ad activity. */
    public static class InterstitialAdActivity extends Activity {
    }

    @Before
    public void startMainActivity() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Counts the "onActivityCreated" lines logged under the "AdsChecker::" tag while one ad
     * activity is created. Clearing the log first keeps lines from earlier activities out of the
     * count.
     */
    private static int checksOnAdActivityCreate() {
        ShadowLog.clear();
        Robolectric.buildActivity(InterstitialAdActivity.class).create();
        int checks = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsChecker::")) {
            if (item.msg.startsWith("onActivityCreated")) checks++;
        }
        return checks;
    }

    @Test
    public void recreatedHostKeepsOneSetOfChecks() {
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        int checks = checksOnAdActivityCreate();

        // Recreating the host runs its onCreate again. The count must not grow, so a second create
        // must not add another set of checks.
        host.recreate();

        assertEquals(checks, checksOnAdActivityCreate());
    }

    @Test
    public void fullScreenAdActivityIsKilledOnceTheMainLooperRuns() {
        Activity ad = Robolectric.buildActivity(InterstitialAdActivity.class).create().get();
        // The simple name ends in "AdActivity", which AdsKiller.isTarget matches. The finish is
        // posted rather than run inline, so the activity is still open until the looper idles.
        assertFalse(ad.isFinishing());

        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ad.isFinishing());
    }

    @Test
    public void adSdkActivityLeftOpenIsClosedAfterTheCheckDelay() {
        Activity ad = Robolectric.buildActivity(FullscreenWebViewActivity.class).setup().get();

        // One second is well short of the 10000 ms delay, so the activity must still be open; the
        // extra minute then carries the clock past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ad.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        assertTrue(ad.isFinishing());
    }

    @Test
    public void adSdkActivityStoppedBeforeTheDelayIsNotClosed() {
        ActivityController<FullscreenWebViewActivity> controller = Robolectric.buildActivity(FullscreenWebViewActivity.class).setup();
        // Pausing and stopping before the delay is expected to drop the pending check, as
        // AdsChecker.reset does, so nothing finishes the activity even a minute later.
        controller.pause().stop();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        assertFalse(controller.get().isFinishing());
    }
}
