package com.jalsarex.core;

import android.content.Intent;
import android.os.Bundle;

import com.jalsarex.firebase.FirebaseActivityListener;
import com.jalsarex.promotion.PromotionActivityListener;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: Unity's player activity with listeners that hook into its lifecycle.
 */
public class MainActivity extends UnityPlayerActivity {
    private final BaseActivityListener[] listeners = {
            new FirebaseActivityListener(),
            new PromotionActivityListener()
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        for (BaseActivityListener listener : listeners) {
            listener.activity = this;
        }
        for (BaseActivityListener listener : listeners) {
            listener.onWillCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        for (BaseActivityListener listener : listeners) {
            listener.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (BaseActivityListener listener : listeners) {
            listener.onNewIntent(intent);
        }
    }

    /**
     * Hands the launch intent to onNewIntent, so a message that launched the app is forwarded like
     * one that arrives later.
     */
    public void beforeCreate() {
        onNewIntent(getIntent());
    }
}
