/*
 * Wraps the Play Core AssetPackManager as a lazily created singleton and turns its Task results
 * and state updates into callbacks. Each callback is posted to the Looper of the thread that made
 * the request. Download requests first query each pack's state, then fetch every pack not already
 * finished. All fetches share one StateUpdateListener, and the fetched names are tracked in
 * pendingPacks. When the last pending pack reaches status 4, 5 or 0, the shared listener is
 * unregistered and cleared, so the next fetch registers a fresh one. The remaining methods forward
 * straight to the manager for location, cancel, remove, state queries and the cellular data
 * dialog.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AssetPackWrapper implements com.unity3d.player.d {
    /**
     * Set by getInstance. The nested listeners reach fetchPack and the shared lock through this
     * static field, so getInstance must have run before any of them fires.
     */
    private static AssetPackWrapper instance = null;
    
    /**
     * Creates the wrapper on the first call and returns that same object afterwards. The context
     * passed on later calls is ignored.
     */
    public static com.unity3d.player.d getInstance(Context context)
    {
        if (instance == null)
            instance = new AssetPackWrapper(context);
        return instance;
    }
    
    private AssetPackManager packManager;
    /**
     * Names handed to fetchPack that have not yet reached status 4, 5 or 0. Guarded by locking on
     * instance.
     */
    private HashSet pendingPacks; 
    /**
     * Shared listener for fetched packs. It is null when nothing is pending, is created by the
     * first fetchPack, and is cleared by StateUpdateListener once pendingPacks empties.
     */
    private StateUpdateListener listener;
    
    private AssetPackWrapper(Context context)
    {
        if (instance != null)
            throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
        
        packManager = AssetPackManagerFactory.getInstance(context);
        pendingPacks = new HashSet();
    }
    
    /**
     * Holds one snapshot of a pack's download state and delivers it to every callback in the set
     * when the posting Handler runs it.
     */
    private static final class StatusUpdateRunnable implements Runnable {
        private Set callbacks;
        private String packName;
        private int status;
        private long totalBytes;
        private long bytesDownloaded;
        private int transferProgress;
        private int errorCode;
        
        StatusUpdateRunnable(Set _callbacks, String _packName, int _status, long _totalBytes, long _downloadedBytes, int _transferProgress, int _errorCode)
        {
            callbacks = _callbacks;
            packName = _packName;
            status = _status;
            totalBytes = _totalBytes;
            bytesDownloaded = _downloadedBytes;
            transferProgress = _transferProgress;
            errorCode = _errorCode;
        }
        
        @Override
        public final void run()
        {
            // The set is iterated on the target Looper's thread. StateUpdateListener hands over a
            // copy, so addCallback cannot change the set during this loop.
            for (Iterator iter = callbacks.iterator(); iter.hasNext();)
            {
                IAssetPackManagerDownloadStatusCallback callback = (IAssetPackManagerDownloadStatusCallback) iter.next();
                callback.onStatusUpdate(packName, status, totalBytes, bytesDownloaded, transferProgress, errorCode);
            }
        }
    }
    
    /**
     * Delivers one query result as parallel arrays: index i of the names, statuses and errorCodes
     * arrays describes the same pack.
     */
    private static final class StatusQueryResultRunnable implements Runnable {
        private IAssetPackManagerStatusQueryCallback callback;
        private long totalBytes;
        private String[] packNames;
        private int[] statuses;
        private int[] errorCodes;

        StatusQueryResultRunnable(IAssetPackManagerStatusQueryCallback _callback, long total, String[] names, int[] status, int[] error)
        {
            callback = _callback;
            totalBytes = total;
            packNames = names;
            statuses = status;
            errorCodes = error;
        }
        
        @Override
        public final void run() {
            callback.onStatusResult(totalBytes, packNames, statuses, errorCodes);
        }
    }
    
    /**
     * Turns the result of one getPackStates task into a single onStatusResult call, posted back to
     * the requesting thread.
     */
    private static final class StatusQueryListener implements OnCompleteListener {
        private IAssetPackManagerStatusQueryCallback callback;
        private Looper looper;
        private String[] packNames;
        
        public StatusQueryListener(IAssetPackManagerStatusQueryCallback _callback, String[] _packNames)
        {
            callback = _callback;
            // Captured in the constructor, which runs on the querying thread, so the result
            // returns there rather than on the thread that completes the task.
            looper = Looper.myLooper();
            packNames = _packNames;
        }
        
        public final void onComplete(Task task) {
            // With no callback the result is dropped and nothing is posted.
            if (callback == null)
                return;

            AssetPackStates states;
            try {
                states = (AssetPackStates) task.getResult();
            } catch (RuntimeExecutionException ex) {
                //If the exception text names one of the requested packs, report the error for that pack only.
                String exceptionText = ex.getMessage();
                
                // Substring match, and the first hit wins. For requested packs {"a","ab"} and a
                // message naming "ab", "a" matches first and is the one reported.
                for (int i = 0; i < packNames.length; i++) {
                    if (exceptionText.contains(packNames[i])) {
                        String[] names = new String[1];
                        names[0] = packNames[i];
                        int[] statuses = new int[1];
                        // Every error path reports status 0 with the exception's error code and a
                        // total of 0 bytes.
                        statuses[0] = 0;
                        int[] errorCodes = new int[1];
                        errorCodes[0] = ex.getErrorCode();
                        (new Handler(looper)).post(new StatusQueryResultRunnable(callback, 0, names, statuses, errorCodes));
                        return;
                    }
                }
                //No pack name found in the exception text, report the error for all packs.
                String[] names = new String[packNames.length];
                int[] statuses = new int[packNames.length];
                int[] errorCodes = new int[packNames.length];
                // For three requested packs this yields three entries, each with status 0 and the
                // same error code.
                for (int i = 0; i < packNames.length; i++) {
                    names[i] = packNames[i];
                    statuses[i] = 0;
                    errorCodes[i] = ex.getErrorCode();
                }
                (new Handler(looper)).post(new StatusQueryResultRunnable(callback, 0, names, statuses, errorCodes));
                return;
            }
            Map packStates = states.packStates();
            // The arrays are filled in the map's iteration order. Names come from each
            // AssetPackState rather than from packNames.
            String[] names = new String[packStates.size()];
            int[] statuses = new int[packStates.size()];
            int[] errorCodes = new int[packStates.size()];
            
            int index = 0;
            Iterator statesIter = packStates.values().iterator();
            while (statesIter.hasNext())
            {
                AssetPackState packState = (AssetPackState) statesIter.next();
                names[index] = packState.name();
                statuses[index] = packState.status();
                errorCodes[index] = packState.errorCode();
                index++;
            }
            (new Handler(looper)).post(new StatusQueryResultRunnable(callback, states.totalBytes(), names, statuses, errorCodes));
        }
    }
    
    /**
     * Handles the state query for one requested pack. A pack with an error or in a finished state
     * is reported at once. Any other pack is passed to fetchPack, and its progress then arrives
     * through the shared StateUpdateListener.
     */
    private static final class DownloadStatusListener implements OnCompleteListener {
        private IAssetPackManagerDownloadStatusCallback callback;
        private Looper looper;
        private String packName;
        
        public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback _callback, String _packName)
        {
            callback = _callback;
            looper = Looper.myLooper();
            packName = _packName;
        }
        
        private void reportStatus(String name, int status, int errorCode, long totalBytes)
        {
            // Only status 4 counts as fully downloaded. With totalBytes 5000, status 4 reports
            // 5000 of 5000, and any other status reports 0 of 5000. Transfer progress is always 0
            // on this path.
            long downloaded = totalBytes;
            if (status != 4) //COMPLETED
                downloaded = 0;
            (new Handler(looper)).post(new StatusUpdateRunnable(Collections.singleton(callback), name, status, totalBytes, downloaded, 0, errorCode));
        }
        
        @Override
        public final void onComplete(Task task)
        {
            AssetPackStates states;
            try
            {
                states = (AssetPackStates) task.getResult();
            }
            catch (RuntimeExecutionException ex)
            {
                // No state is available on failure, so the requested name is reported with status
                // 0, the exception's error code and zero bytes.
                reportStatus(packName, 0, ex.getErrorCode(), 0);
                return;
            }

            Map packStates = states.packStates();
            // An empty result posts nothing, so the callback gets no call for this pack.
            if (packStates.size() == 0) return;
            Iterator statesIter = packStates.values().iterator();
            
            while (statesIter.hasNext())
            {
                AssetPackState packState = (AssetPackState) statesIter.next();
                
                //Report directly on error or when the pack is completed, failed or unknown; otherwise fetch it.
                if (packState.errorCode() != 0 || (packState.status() == 4 || packState.status() == 5 || packState.status() == 0))
                {
                    // Each task queries a single pack, so states.totalBytes() stands for that
                    // pack's size.
                    reportStatus(packState.name(), packState.status(), packState.errorCode(), states.totalBytes());
                    continue;
                }
                
                // The captured looper is passed on, so fetch progress is posted to the same thread
                // as this request.
                AssetPackWrapper.instance.fetchPack(packState.name(), callback, looper);
            }
        }
    }
    
    /**
     * Reports whether the user accepted the cellular data dialog. Only success is handled, so a
     * failed dialog task produces no callback.
     */
    private static final class MobileDataConfirmationListener implements OnSuccessListener {
        private IAssetPackManagerMobileDataConfirmationCallback callback;
        private Looper looper;

        private static final class ConfirmationResultRunnable implements Runnable {
            private IAssetPackManagerMobileDataConfirmationCallback callback;
            private boolean confirmed;

            ConfirmationResultRunnable(IAssetPackManagerMobileDataConfirmationCallback _callback, boolean _confirmed)
            {
                callback = _callback;
                confirmed = _confirmed;
            }
            
            @Override
            public final void run() {
                callback.onMobileDataConfirmationResult(confirmed);
            }
        }
        
        public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback _callback)
        {
            callback = _callback;
            looper = Looper.myLooper();
        }
        
        private void postResult(Integer result)
        {
            if (callback != null)
                (new Handler(looper)).post(new ConfirmationResultRunnable(callback, result == Activity.RESULT_OK));
        }
        
        @Override
        public final void onSuccess(Object result) {
            postResult((Integer)result);
        }
    }
    
    /**
     * A non-static inner class, so it can reach pendingPacks, listener and a(Object) of the
     * wrapper. While registered, it fans each state update out to all added callbacks.
     */
    private final class StateUpdateListener implements AssetPackStateUpdateListener
    {
        private HashSet callbacks;
        private Looper looper;
        
        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback cb)
        {
            this(cb, Looper.myLooper());
        }
        
        /**
         * The explicit Looper lets fetchPack reuse the looper captured by the original request.
         */
        public StateUpdateListener(IAssetPackManagerDownloadStatusCallback cb, Looper l)
        {
            callbacks = new HashSet();
            callbacks.add(cb);
            looper = l;
        }
        
        /**
         * This is a shallow copy taken while holding this listener's lock, which addCallback also
         * needs.
         */
        private Set copyCallbacks(HashSet _callbacks)
        {
            return (Set)_callbacks.clone();
        }
        
        private synchronized void onStateChanged(AssetPackState state)
        {
            //Remove this pack from the pending list once it is completed, failed or unknown
            if (state.status() == 4 || state.status() == 5 || state.status() == 0)
            {
                // Locks the same object as fetchPack, so adding and removing pending names cannot
                // interleave.
                synchronized (AssetPackWrapper.instance)
                {
                    pendingPacks.remove(state.name());
                    if (pendingPacks.isEmpty())
                    {
                        // Unregisters and clears the shared listener. The update that emptied the
                        // set is still posted below.
                        AssetPackWrapper.this.a(listener);
                        listener = null;
                    }
                }
            }
            if (callbacks.size() == 0) return;
            
            (new Handler(looper)).post(new StatusUpdateRunnable(copyCallbacks(callbacks), 
                                                                state.name(), 
                                                                state.status(), 
                                                                state.totalBytesToDownload(), 
                                                                state.bytesDownloaded(), 
                                                                state.transferProgressPercentage(),
                                                                state.errorCode()));
        }
        
        @Override
        public final void onStateUpdate(Object state)
        {
            onStateChanged((AssetPackState)state);
        }
        
        /**
         * Later updates reach every added callback. HashSet ignores a callback that is already
         * present.
         */
        public synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback)
        {
            callbacks.add(callback);
        }
    }
    
    /**
     * Registers a listener for this callback alone, outside pendingPacks tracking, and returns it
     * as an opaque handle for a(Object).
     */
    @Override
    public final Object a(IAssetPackManagerDownloadStatusCallback downloadStatusCallback) 
    {
        StateUpdateListener listener = new StateUpdateListener(downloadStatusCallback);
        packManager.registerListener(listener);
        return listener;
    }
    
    /**
     * Called only from DownloadStatusListener. Everything runs under the instance lock: the
     * listener is registered or extended, the pack is marked pending, and then the fetch starts.
     * If a shared listener already exists, its original looper is kept, so this caller's updates
     * are posted on the first requester's thread.
     */
    private void fetchPack(String packName, IAssetPackManagerDownloadStatusCallback downloadStatusCallback, Looper looper)
    {
        synchronized (AssetPackWrapper.instance) 
        {
            if (listener == null)
            {
                listener = new StateUpdateListener(downloadStatusCallback, looper);
                packManager.registerListener(listener);
            }
            else
            {
                listener.addCallback(downloadStatusCallback);
            }
            
            // Marked pending before fetch starts, so a terminal update for this pack finds the
            // name and removes it.
            pendingPacks.add(packName);
            List packs = Collections.singletonList(packName);
            packManager.fetch(packs);
        }
    }
    
    @Override
    public final String a(String packName)
    {
        AssetPackLocation loc = packManager.getPackLocation(packName);
        if (loc == null) {
            // A missing location is returned as the empty string rather than null.
            return "";
        }
        
        return loc.assetsPath();
    }
    
    @Override
    public final void a(Activity activity, IAssetPackManagerMobileDataConfirmationCallback mobileDataConfirmationCallback) 
    {
        OnSuccessListener listener = new MobileDataConfirmationListener(mobileDataConfirmationCallback);
        // The answer comes back through MobileDataConfirmationListener on this thread's Looper.
        packManager.showCellularDataConfirmation(activity).addOnSuccessListener(listener);
    }
    
    @Override
    public final void a(Object listener) 
    {
        // Anything other than a StateUpdateListener, including null, is ignored.
        if (!(listener instanceof StateUpdateListener))
            return;
        packManager.unregisterListener((StateUpdateListener)listener);
    }

    @Override
    public final void a(String[] packNames) 
    {
        List packList = Arrays.asList(packNames);
        packManager.cancel(packList);
    }
    
    @Override
    public final void a(String[] packNames, IAssetPackManagerDownloadStatusCallback downloadStatusCallback) 
    {
        OnCompleteListener listener;
        
        // One task per name, so each pack gets its own report or fetch, while all of them share
        // the same callback.
        for (int i = 0; i < packNames.length; i++) {
            listener = new DownloadStatusListener(downloadStatusCallback, packNames[i]);
            packManager.getPackStates(Collections.singletonList(packNames[i])).addOnCompleteListener(listener);
        }
    }
    
    @Override
    public final void a(String[] packNames, IAssetPackManagerStatusQueryCallback callback) 
    {
        // A single task covers all names, so the callback receives one combined result.
        List packList = Arrays.asList(packNames);
        OnCompleteListener listener = new StatusQueryListener(callback, packNames); 
        packManager.getPackStates(packList).addOnCompleteListener(listener);
    }
    
    @Override
    public final void b(String packName)
    {
        // The returned Task is not observed, so the caller gets no completion or error signal.
        packManager.removePack(packName);
    }
   
}
