/*
 * When the host activity is created, this listener initialises AdsChecker and registers
 * application-wide lifecycle callbacks. Those callbacks pass each newly created activity to
 * AdsChecker and AdsKiller when that checker reports it as a target, and reset the matching
 * checker when a target activity stops. Every other lifecycle event is only logged. The callbacks
 * keep no state of their own. They read the inherited activity field to recognise the host and
 * unregister themselves when it is destroyed, so that field must be set before onCreate runs.
 */
package com.jalsarex.promotion;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.jalsarex.core.BaseActivityListener;

public class PromotionActivityListener extends BaseActivityListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("AdsChecker::", "onCreate called!");
        // Initialised in the host's onCreate, before the callbacks exist, so no callback can reach
        // isTarget or startCheck ahead of this call.
        AdsChecker.init();
        // The anonymous instance is its own unregistration handle: onActivityDestroyed passes this
        // back to the Application.
        Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Returns early so neither checker is ever given a null activity.
                if (activity == null) return;
                Log.d("AdsChecker::", String.format("onActivityCreated : %s", activity.getLocalClassName()));
                // The two checks are independent. An activity that is a target for both starts
                // both checks.
                if (AdsChecker.isTarget(activity)) {
                    AdsChecker.startCheck(activity);
                }
                if (AdsKiller.isTarget(activity)) {
                    AdsKiller.startCheck(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (activity != null) {
                    Log.d("AdsChecker::", String.format("onActivityStarted : %s", activity.getLocalClassName()));
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity != null) {
                    Log.d("AdsChecker::", String.format("onActivityResumed: %s", activity.getLocalClassName()));
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity != null) {
                    Log.d("AdsChecker::", String.format("onActivityPaused : %s", activity.getLocalClassName()));
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == null) return;
                Log.d("AdsChecker::", String.format("onActivityStopped : %s", activity.getLocalClassName()));
                // reset takes no activity argument, so the stop of any target activity resets that
                // checker as a whole.
                if (AdsChecker.isTarget(activity)) {
                    AdsChecker.reset();
                }
                if (AdsKiller.isTarget(activity)) {
                    AdsKiller.reset();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                if (activity != null) {
                    Log.d("AdsChecker::", String.format("onActivitySaveInstanceState: %s", activity.getLocalClassName()));
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity != null) {
                    Log.d("AdsChecker::", String.format("onActivityDestroyed: %s", activity.getLocalClassName()));
                }
                // Released with the host activity, so a host created again registers the only set.
                if (activity == PromotionActivityListener.this.activity) {
                    // Compared by identity, so only the host instance that registered these
                    // callbacks triggers removal.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        };
        // Registered on the Application, so the callbacks follow every activity until the host
        // activity is destroyed.
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
