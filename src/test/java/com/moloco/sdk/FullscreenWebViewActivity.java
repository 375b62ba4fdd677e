package com.moloco.sdk;

import android.app.Activity;

/** Stands for an ad activity of the ad SDK in the promotion tests. */
public class FullscreenWebViewActivity extends Activity {
}
