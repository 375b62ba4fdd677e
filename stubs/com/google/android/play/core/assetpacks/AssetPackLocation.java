// Stand-in for Play's asset-pack location (Play's asset-pack service can't be had here).
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
