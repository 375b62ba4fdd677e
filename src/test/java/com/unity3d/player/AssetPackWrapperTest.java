/*
 * Tests AssetPackWrapper through the object getInstance returns, held as d, against pack files
 * written under the app's "assetpack-store" folder before that object is made. Each test clears
 * the static instance, calls the wrapper, and idles the main looper so any posted results arrive.
 * It then compares the callback reports, recorded as strings, and the files on disk with expected
 * values built from the file sizes.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AssetPackWrapperTest {
    private final List<String> heard = new ArrayList<>();
    private final IAssetPackManagerDownloadStatusCallback downloadCallback = new IAssetPackManagerDownloadStatusCallback() {
        @Override
        public void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded, int transferProgress, int errorCode) {
            heard.add(packName + " " + status + " " + totalBytes + " " + bytesDownloaded + " " + errorCode);
        }
    };
    private File filesDir;
    private d wrapper;

    /** Each test is a new process for the player: the wrapper is made anew for this test's app. */
    @Before
    public void startPlayer() throws Exception {
        // Nulls the static "instance" field by reflection, so this test's getInstance call is made
        // against this test's application and files.
        Field instance = AssetPackWrapper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // "levels" gets two files of 100 and 50 bytes, one of them in a subfolder, and "music"
        // gets one file of 30 bytes. These sizes make up the expected totals below.
        servePack("levels", "a.dat", 100);
        servePack("levels", "maps/b.dat", 50);
        servePack("music", "c.ogg", 30);
        wrapper = AssetPackWrapper.getInstance(RuntimeEnvironment.getApplication());
    }

    private void servePack(String pack, String path, int size) throws IOException {
        File file = new File(filesDir, "assetpack-store/" + pack + "/" + path);
        // mkdirs creates every missing folder, including "maps" for the nested file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadReportsCompletedAndInstallsThePacks() {
        // Before any download, the location for a pack is the empty string.
        assertEquals("", wrapper.a("levels"));

        wrapper.a(new String[] {"levels", "music"}, downloadCallback);
        idle();

        // Each line reads pack, status, total bytes, downloaded bytes and error code. For "levels"
        // the total is 100 + 50 = 150, and "music" is 30; the lines come in request order.
        assertEquals(Arrays.asList("levels 4 150 150 0", "music 4 30 30 0"), heard);
        // Finding "maps/b.dat" in the returned folder shows that subfolders are kept.
        assertTrue(new File(wrapper.a("levels"), "maps/b.dat").isFile());
        assertEquals(30, new File(wrapper.a("music"), "c.ogg").length());
    }

    @Test
    public void statusQueryReportsKnownPacksAndTheErrorForAnUnknownOne() {
        final List<String> results = new ArrayList<>();
        IAssetPackManagerStatusQueryCallback callback = new IAssetPackManagerStatusQueryCallback() {
            @Override
            public void onStatusResult(long totalBytes, String[] packNames, int[] statuses, int[] errorCodes) {
                results.add(totalBytes + " " + Arrays.toString(packNames) + " " + Arrays.toString(statuses) + " " + Arrays.toString(errorCodes));
            }
        };

        wrapper.a(new String[] {"levels", "music"}, callback);
        wrapper.a(new String[] {"music", "missing"}, callback);
        idle();

        // For the first query the total is 150 + 30 = 180, covering the two known packs. The
        // second query reports only "missing", with total 0 and error code -2, and leaves "music"
        // out entirely.
        assertEquals(Arrays.asList("180 [levels, music] [8, 8] [0, 0]", "0 [missing] [0] [-2]"), results);
    }

    @Test
    public void cancelBeforeTheCopyLeavesNoFiles() {
        wrapper.a(new String[] {"levels"}, downloadCallback);
        // The call with only the names comes before the looper is idled. The test then expects no
        // report, no location and no "assetpacks/levels" folder.
        wrapper.a(new String[] {"levels"});
        idle();

        assertEquals(Collections.emptyList(), heard);
        assertEquals("", wrapper.a("levels"));
        assertFalse(new File(filesDir, "assetpacks/levels").exists());
    }

    @Test
    public void removeDeletesAnInstalledPack() {
        wrapper.a(new String[] {"music"}, downloadCallback);
        idle();
        // The location is taken as a File before b is called, because afterwards the location
        // query gives the empty string.
        File location = new File(wrapper.a("music"));

        wrapper.b("music");

        assertFalse(location.exists());
        assertEquals("", wrapper.a("music"));
    }

    /**
     * Returns the first value the confirmation callback received after the given button is
     * clicked, using a new activity for each call. The idle lets any posted result arrive.
     */
    private boolean confirmMobileData(int button) {
        final List<Boolean> confirmed = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper.a(activity, new IAssetPackManagerMobileDataConfirmationCallback() {
            @Override
            public void onMobileDataConfirmationResult(boolean result) {
                confirmed.add(result);
            }
        });
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
        return confirmed.get(0);
    }

    @Test
    public void mobileDataConfirmationReportsTheButtonPressed() {
        assertTrue(confirmMobileData(DialogInterface.BUTTON_POSITIVE));
        assertFalse(confirmMobileData(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void registeredListenerHearsUpdatesUntilUnregistered() {
        final List<String> listened = new ArrayList<>();
        // The returned object is kept and passed back after the first download.
        Object listener = wrapper.a(new IAssetPackManagerDownloadStatusCallback() {
            @Override
            public void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded, int transferProgress, int errorCode) {
                listened.add(packName + " " + status);
            }
        });

        wrapper.a(new String[] {"music"}, downloadCallback);
        idle();
        wrapper.a(listener);
        wrapper.a(new String[] {"levels"}, downloadCallback);
        idle();

        // The registered listener hears only the "music" update from before it was passed back,
        // while downloadCallback hears both downloads.
        assertEquals(Collections.singletonList("music 4"), listened);
        assertEquals(Arrays.asList("music 4 30 30 0", "levels 4 150 150 0"), heard);
    }
}
