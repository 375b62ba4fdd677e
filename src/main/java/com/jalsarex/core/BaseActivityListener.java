package com.jalsarex.core;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hooks that MainActivity calls around its own lifecycle. Each does nothing unless overridden, and
 * `activity` is set before any of them runs.
 */
public class BaseActivityListener {
    protected MainActivity activity;

    public void onWillCreate(Bundle savedInstanceState) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onNewIntent(Intent intent) {
    }
}
