// Stand-in for Play's asset-pack state listener (Play's asset-pack service can't be had here).
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(Object state);
}
