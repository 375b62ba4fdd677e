/*
 * Checks, under Robolectric, that messages reaching MainActivity are forwarded as service starts.
 * A launch intent carrying "google.message_id" and a later new intent carrying only "message_id"
 * each become one start of MessageForwardingService with the RECEIVE action, keeping their extras
 * and data. A new intent with neither id starts nothing.
 */
package com.jalsarex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * getNextStartedService removes the entry it returns, so successive calls walk the queue, and
     * null means nothing more was started.
     */
    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void launchIntentWithGoogleMessageIdIsForwarded() {
        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("app://message"))
                .putExtra("google.message_id", "m1").putExtra("body", "hello");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Setup alone is expected to make this activity Unity's current activity.
        assertSame(activity, UnityPlayer.currentActivity);
        Intent forwarded = nextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m1", forwarded.getStringExtra("google.message_id"));
        assertEquals("hello", forwarded.getStringExtra("body"));
        assertEquals(Uri.parse("app://message"), forwarded.getData());
        // Exactly one forward is allowed, so the launch message must not be forwarded a second
        // time while the activity starts up.
        assertNull(nextStartedService());
    }

    @Test
    public void newIntentWithOnlyMessageIdIsForwarded() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup uses a default intent with no id, so the queue starts empty and the next read can
        // only see the new intent's forward.
        assertNull(nextStartedService());

        Intent intent = new Intent().putExtra("message_id", "m2");
        controller.newIntent(intent);

        assertEquals("m2", nextStartedService().getStringExtra("message_id"));
        // The activity's intent must be replaced by the new one; the next test checks this also
        // holds when nothing is forwarded.
        assertSame(intent, controller.get().getIntent());
    }

    @Test
    public void newIntentWithoutIdStartsNothingButBecomesTheIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        Intent intent = new Intent().putExtra("body", "no id");
        controller.newIntent(intent);

        assertNull(nextStartedService());
        assertSame(intent, controller.get().getIntent());
    }
}
