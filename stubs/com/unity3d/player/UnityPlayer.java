// Stand-in for Unity's player (Unity can't be had here): only the static field that the bridge reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
