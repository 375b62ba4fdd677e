/*
 * Exercises the bitmangoext bridge against a MainActivity set up fresh for each test. A
 * NativeInterfaceListener records every callback as a string in heard, so both the content and the
 * order of callbacks can be asserted. Requests that leave the app are checked through Robolectric
 * shadows: started activities are popped from the activity's queue, and NativeProxyActivity is
 * built from the intent bitmangoext starts and then fed fake results. Dialogs are clicked through
 * ShadowAlertDialog, and the main looper is idled wherever work goes through the UI thread. Memory
 * figures come from a shadow.
 */
package com.selvevik.bitmangoext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.jalsarex.core.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BitmangoextTest {

    /** Stands for the device's memory report, which the Android host does not give. */
    @Implements(ActivityManager.class)
    public static class ShadowMemoryActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
            memoryInfo.dalvikPss = 204800;
            memoryInfo.nativePss = 1000;
            return new Debug.MemoryInfo[] {memoryInfo};
        }
    }

    /**
     * Callbacks in arrival order, recorded as "clicked <button>", "canceled" or "permission
     * <result>".
     */
    private final List<String> heard = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setListener is called on the class, so each test installs a new listener that records
        // into this test's own list.
        bitmangoext.setListener(new NativeInterfaceListener() {
            @Override
            public void alertButtonClicked(String button) {
                heard.add("clicked " + button);
            }

            @Override
            public void alertButtonCanceled() {
                heard.add("canceled");
            }

            @Override
            public void OnPermissionGranted(int result) {
                heard.add("permission " + result);
            }
        });
    }

    /**
     * Makes the package manager resolve exactly this intent to one activity, so lookups for it
     * find an app. The package and class names are arbitrary labels.
     */
    private void addActivityFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Pops the next activity started from the game activity, or returns null if none; each call
     * consumes one entry.
     */
    private Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Idles first so that a dialog shown through posted UI work exists before the latest dialog is
     * fetched.
     */
    private AlertDialog showAlert(String negativeButton) {
        bitmangoext.showAlert("Title", "Message", "OK", negativeButton);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-mdpi")
    public void getDeviceSize() {
        // At mdpi the density is 1, so a 400dp x 700dp screen is 400 x 700 pixels.
        assertEquals(new Point(400, 700), bitmangoext.GetDeviceSize());
    }

    @Test
    public void canOpenAndOpenUrlOnlyWithAnAppForIt() {
        // With no app registered for the URL, the check fails and OpenURL starts nothing.
        assertFalse(bitmangoext.CanOpenURL("https://example.com/"));
        bitmangoext.OpenURL("https://example.com/");
        assertNull(nextStartedActivity());

        addActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        assertTrue(bitmangoext.CanOpenURL("https://example.com/"));
        bitmangoext.OpenURL("https://example.com/");
        assertEquals(Uri.parse("https://example.com/"), nextStartedActivity().getData());
    }

    @Test
    public void openStoreFallsBackToTheWebWithoutAStoreApp() {
        // With checkActivities on, starting an intent that no app resolves fails. The market
        // intent therefore fails while no store app is registered, and OpenStore is expected to
        // fall back to the web URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        addActivityFor(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.game")));

        bitmangoext.OpenStore("com.game");
        assertEquals("https://play.google.com/store/apps/details?id=com.game", nextStartedActivity().getDataString());

        // Once an app in that package resolves the market Uri, OpenStore is expected to target
        // that app directly instead of the web page.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.game")).setPackage("com.android.vending");
        addActivityFor(store);
        bitmangoext.OpenStore("com.game");
        Intent started = nextStartedActivity();
        assertEquals("com.android.vending", started.getPackage());
        assertEquals("market://details?id=com.game", started.getDataString());
    }

    @Test
    public void twoButtonAlertReportsClicksAndCancel() {
        showAlert("Later").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        showAlert("Later").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Two clicks give three entries. Besides each button's label, one "canceled" is expected
        // last, after the idle has run any posted callbacks.
        assertEquals(Arrays.asList("clicked OK", "clicked Later", "canceled"), heard);
    }

    @Test
    public void oneButtonAlertHasNoNegativeButtonAndReportsCancel() {
        // An empty negative label is expected to give a one-button dialog. Its negative button may
        // exist, but it must not be visible.
        AlertDialog dialog = showAlert("");
        assertTrue(dialog.isShowing());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        // Canceling without any click must report only "canceled".
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("canceled"), heard);
    }

    @Test
    public void initOnTheUiThreadReturnsWithoutWaiting() throws Exception {
        final Thread uiThread = Thread.currentThread();
        final boolean[] interrupted = new boolean[1];
        // The test thread is the main looper thread. If init blocked waiting for that thread, the
        // watchdog would interrupt it after 2 seconds and set the flag, failing the test instead
        // of hanging it.
        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    interrupted[0] = true;
                    uiThread.interrupt();
                } catch (InterruptedException e) { }
            }
        });
        watchdog.start();
        assertTrue(bitmangoext.init());
        // Interrupting the sleeping watchdog ends it through its empty catch, so the flag stays
        // false when init returned in time.
        watchdog.interrupt();
        watchdog.join();
        assertFalse(interrupted[0]);
    }

    @Test
    public void initFromAWorkerThreadWaitsForTheUiThread() throws Exception {
        final boolean[] result = new boolean[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = bitmangoext.init();
            }
        });
        worker.start();
        // The worker's init can only finish once the test thread idles the main looper. Up to 500
        // rounds of idle plus a 10 ms join allow about 5 seconds before the assertion.
        for (int tries = 0; tries < 500 && worker.isAlive(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        assertTrue(result[0]);
    }

    @Test
    public void showShareStartsAChooserWithSubjectAndText() {
        bitmangoext.showShare("Score", "I scored 100");
        // Building the proxy from the intent that showShare started runs its onCreate with those
        // same extras.
        Activity proxy = Robolectric.buildActivity(NativeProxyActivity.class, nextStartedActivity()).setup().get();

        Intent chooser = shadowOf(proxy).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // createChooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The proxy copies the type of its starting intent, so "text/plain" must have been set by
        // showShare.
        assertEquals("text/plain", send.getType());
        assertEquals("Score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 100", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(proxy.isFinishing());
    }

    private void assertSavedPicture(String fileName, int width, int height) {
        Bitmap saved = BitmapFactory.decodeFile(new File(activity.getFilesDir(), fileName).getPath());
        assertEquals(width, saved.getWidth());
        assertEquals(height, saved.getHeight());
    }

    @Test
    public void takePhotoSavesTheScaledPicture() {
        bitmangoext.takePhoto(40, 30, "photo.png");
        Activity proxy = Robolectric.buildActivity(NativeProxyActivity.class, nextStartedActivity()).setup().get();

        // The capture is started for a result with the camera request code, which tells
        // onActivityResult to read the bitmap from the "data" extra.
        ShadowActivity.IntentForResult capture = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(bitmangoext.OPEN_CAMERA_APP, capture.requestCode);
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // receiveResult delivers the result to onActivityResult. The 200x100 photo is scaled to
        // 40x30, ignoring its 2:1 shape.
        shadowOf(proxy).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        assertSavedPicture("photo.png", 40, 30);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void selectAlbumSavesTheScaledPickedPicture() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Serves PNG bytes for the content Uri, so the proxy's openInputStream reads a real
        // 100x100 picture.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        bitmangoext.selectAlbum(20, 10, "album.png");
        Activity proxy = Robolectric.buildActivity(NativeProxyActivity.class, nextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(bitmangoext.OPEN_GALLERY, pick.requestCode);
        // The picked 100x100 picture is expected to be saved as 20x10.
        shadowOf(proxy).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertSavedPicture("album.png", 20, 10);
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void canceledPickSavesNothingAndFinishes() {
        bitmangoext.selectAlbum(20, 10, "none.png");
        Activity proxy = Robolectric.buildActivity(NativeProxyActivity.class, nextStartedActivity()).setup().get();
        // A canceled result with null data must save nothing, yet the proxy still finishes.
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertFalse(new File(activity.getFilesDir(), "none.png").exists());
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void rotationIsLockedUnlessAutoRotateIsOne() {
        // With nothing stored for ACCELEROMETER_ROTATION, the lock is reported as on; storing 1
        // turns it off.
        assertTrue(bitmangoext.isRotationLock());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertFalse(bitmangoext.isRotationLock());
    }

    @Test
    public void userLevelVersionCodeAndMediaVolume() {
        assertEquals("beginner", bitmangoext.GetUserLevel());
        assertEquals(1, bitmangoext.GetBundleVersionCode());
        // Volume set through the bridge must read back unchanged.
        bitmangoext.SetMediaVolume(5);
        assertEquals(5, bitmangoext.GetMediaVolume());
    }

    @Test
    public void mergeGameDataCopiesDecodedUnityPrefs() {
        // Before the Unity prefs file holds any data, the merge must report "unity5Prefempty"
        // rather than "success".
        assertEquals("unity5Prefempty", bitmangoext.MergeGameData());

        String packageName = activity.getPackageName();
        // The prefs file named "<package>.v2.playerprefs" gets an int, a URL-encoded string and a
        // string set. After the merge, each value must appear in "<package>.rollback" with the
        // same key and type, and "%20" in the string decoded to a space.
        activity.getSharedPreferences(packageName + ".v2.playerprefs", Context.MODE_PRIVATE).edit()
                .putInt("InstallVersion", 3)
                .putString("name", "Bunny%20Pop")
                .putStringSet("items", new HashSet<>(Arrays.asList("a", "b")))
                .commit();

        assertEquals("success", bitmangoext.MergeGameData());
        SharedPreferences rollback = activity.getSharedPreferences(packageName + ".rollback", Context.MODE_PRIVATE);
        assertEquals(3, rollback.getInt("InstallVersion", 0));
        assertEquals("Bunny Pop", rollback.getString("name", null));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), rollback.getStringSet("items", null));
    }

    @Test
    public void hasPermissionTellsUndeclaredDeclaredAndGranted() {
        assertEquals(0, bitmangoext.HasPermission(Manifest.permission.CAMERA));
        assertEquals(1, bitmangoext.HasPermission(Manifest.permission.POST_NOTIFICATIONS));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The result moves from 1 to 2 only because of the grant, so a granted permission must
        // read 2.
        assertEquals(2, bitmangoext.HasPermission(Manifest.permission.POST_NOTIFICATIONS));
    }

    /**
     * Answers a real runtime permission request. The request shows up as an activity started for a
     * result, and the answer carries the permission name and grant result in the extras the
     * framework reads back. The idle afterwards lets any posted report reach the listener.
     */
    private void answerPermissionRequest(int grantResult) {
        bitmangoext.grantPermission(activity, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.POST_NOTIFICATIONS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grantResult});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantPermissionReportsGrantedDeniedAndUndeclared() {
        // Grant results -1 (PERMISSION_DENIED) and 0 (PERMISSION_GRANTED) must report 1 and 2. The
        // undeclared CAMERA request must report 0 at once, since no idle follows it.
        answerPermissionRequest(-1);
        answerPermissionRequest(0);
        bitmangoext.grantPermission(activity, Manifest.permission.CAMERA);

        assertEquals(Arrays.asList("permission 1", "permission 2", "permission 0"), heard);
    }

    @Test
    @Config(shadows = ShadowMemoryActivityManager.class)
    public void getPssReportsMegabytes() {
        // Debug.MemoryInfo PSS fields are in kilobytes, and the shadow's 204800 kB of Dalvik PSS
        // is exactly 200 MB.
        assertEquals(200, bitmangoext.getPSS());
    }

    @Test
    public void webViewVersionWithAndWithoutAWebViewPackage() {
        // With no WebView package set, the text must be ", Exception". Once one is set, the text
        // must start with that package's versionName.
        assertEquals(", Exception", WebViewChecker.GetWebViewVersion());

        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.1";
        ShadowWebView.setCurrentWebViewPackage(webView);
        assertTrue(WebViewChecker.GetWebViewVersion().startsWith("Cur:120.0.1, Webview:"));
    }
}
