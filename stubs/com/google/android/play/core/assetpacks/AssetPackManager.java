// Stand-in for Play's asset-pack manager (Play's asset-pack service can't be had here): a local pack
// store. A pack named N is served from <files dir>/assetpack-store/N/ and installed by copying it to
// <files dir>/assetpacks/N/ on the main looper.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AssetPackManager {
    private static final int PENDING = 1;
    private static final int COMPLETED = 4;
    private static final int FAILED = 5;
    private static final int CANCELED = 6;
    private static final int NOT_INSTALLED = 8;
    private static final int PACK_UNAVAILABLE = -2;
    private static final int INTERNAL_ERROR = -100;

    private final File store;
    private final File installed;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Status of packs fetched or canceled and not installed yet. */
    private final Map<String, Integer> statuses = new HashMap<>();
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();

    AssetPackManager(Context context) {
        store = new File(context.getFilesDir(), "assetpack-store");
        installed = new File(context.getFilesDir(), "assetpacks");
    }

    public synchronized void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public synchronized Task<AssetPackStates> getPackStates(List<String> packNames) {
        Task<AssetPackStates> task = new Task<>();
        Map<String, AssetPackState> packStates = new LinkedHashMap<>();
        long totalBytes = 0;
        for (String name : packNames) {
            if (!new File(store, name).isDirectory()) {
                task.setException(new RuntimeExecutionException(PACK_UNAVAILABLE, "Asset pack not available: " + name));
                return task;
            }
            AssetPackState state = stateOf(name, 0);
            packStates.put(name, state);
            totalBytes += state.totalBytesToDownload();
        }
        task.setResult(new AssetPackStates(totalBytes, packStates));
        return task;
    }

    /**
     * Unlike Play, whose fetch returns a Task and downloads over the network with DOWNLOADING and
     * TRANSFERRING updates, this stub returns nothing and only posts a local copy to the main
     * looper, so listeners hear one final COMPLETED or FAILED state.
     */
    public synchronized void fetch(List<String> packNames) {
        for (final String name : packNames) {
            statuses.put(name, PENDING);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    install(name);
                }
            });
        }
    }

    /**
     * Play's cancel returns the resulting AssetPackStates; this stub returns nothing and only
     * marks packs still pending as CANCELED, so their queued copy is skipped.
     */
    public synchronized void cancel(List<String> packNames) {
        for (String name : packNames) {
            if (isPending(name))
                statuses.put(name, CANCELED);
        }
    }

    /**
     * Play's removePack returns a Task; this stub deletes at once, returns nothing and ignores a
     * failed delete.
     */
    public synchronized void removePack(String packName) {
        delete(new File(installed, packName));
    }

    public synchronized AssetPackLocation getPackLocation(String packName) {
        File location = new File(installed, packName);
        return location.isDirectory() ? new AssetPackLocation(location.getPath()) : null;
    }

    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        final Task<Integer> task = new Task<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download the asset packs over mobile data?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        task.setResult(Activity.RESULT_OK);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        task.setResult(Activity.RESULT_CANCELED);
                    }
                })
                .show();
        return task;
    }

    private void install(String name) {
        AssetPackState state;
        List<AssetPackStateUpdateListener> targets;
        synchronized (this) {
            if (!isPending(name))
                return;
            int errorCode = 0;
            try {
                copy(new File(store, name), new File(installed, name));
                statuses.remove(name);
            } catch (IOException e) {
                statuses.put(name, FAILED);
                errorCode = INTERNAL_ERROR;
            }
            state = stateOf(name, errorCode);
            targets = new ArrayList<>(listeners);
        }
        // A copy of the listeners, since one may unregister itself when told.
        for (AssetPackStateUpdateListener listener : targets)
            listener.onStateUpdate(state);
    }

    private boolean isPending(String name) {
        return Integer.valueOf(PENDING).equals(statuses.get(name));
    }

    private AssetPackState stateOf(String name, int errorCode) {
        long size = size(new File(store, name));
        Integer status = statuses.get(name);
        if (status == null)
            status = new File(installed, name).isDirectory() ? COMPLETED : NOT_INSTALLED;
        return new AssetPackState(name, status, errorCode, size, status == COMPLETED ? size : 0);
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null)
            return file.length();
        long size = 0;
        for (File child : children)
            size += size(child);
        return size;
    }

    private static void copy(File source, File target) throws IOException {
        File[] children = source.listFiles();
        if (children == null) {
            Files.copy(source.toPath(), target.toPath());
            return;
        }
        if (!target.isDirectory() && !target.mkdirs())
            throw new IOException("Cannot create " + target);
        for (File child : children)
            copy(child, new File(target, child.getName()));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        file.delete();
    }
}
