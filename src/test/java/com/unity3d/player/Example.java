/*
 * Runs as a single Robolectric test with no assertions, so it fails only when a call throws; the
 * printed lines are the result to read.
 */
package com.unity3d.player;

import android.Manifest;

import com.jalsarex.core.MainActivity;
import com.selvevik.bitmangoext.WebViewChecker;
import com.selvevik.bitmangoext.bitmangoext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, then calls the bridge as the game's scripts
 * would and prints what it returns. Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // Setup must come first: the next line reads UnityPlayer.currentActivity and throws
        // NullPointerException if the launch left it null.
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("current activity: " + UnityPlayer.currentActivity.getLocalClassName());
        System.out.println("GetDeviceSize: " + bitmangoext.GetDeviceSize());
        System.out.println("GetUserLevel: " + bitmangoext.GetUserLevel());
        System.out.println("GetBundleVersionCode: " + bitmangoext.GetBundleVersionCode());
        System.out.println("HasPermission(POST_NOTIFICATIONS): " + bitmangoext.HasPermission(Manifest.permission.POST_NOTIFICATIONS));
        System.out.println("isRotationLock: " + bitmangoext.isRotationLock());
        // The quotes mark where the value starts and ends, and a null result shows as "null"
        // inside them, since string concatenation turns null into that word.
        System.out.println("GetWebViewVersion: \"" + WebViewChecker.GetWebViewVersion() + "\"");
        d assetPacks = AssetPackWrapper.getInstance(UnityPlayer.currentActivity);
        System.out.println("asset pack location of \"levels\": \"" + assetPacks.a("levels") + "\"");
    }
}
