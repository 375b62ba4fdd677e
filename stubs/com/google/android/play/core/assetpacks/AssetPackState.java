// Stand-in for Play's asset-pack state (Play's asset-pack service can't be had here).
package com.google.android.play.core.assetpacks;

/**
 * Play's AssetPackState is abstract and also reports version tags; this stub keeps only these five
 * values.
 */
public class AssetPackState {
    private final String name;
    private final int status;
    private final int errorCode;
    private final long totalBytesToDownload;
    private final long bytesDownloaded;

    AssetPackState(String name, int status, int errorCode, long totalBytesToDownload, long bytesDownloaded) {
        this.name = name;
        this.status = status;
        this.errorCode = errorCode;
        this.totalBytesToDownload = totalBytesToDownload;
        this.bytesDownloaded = bytesDownloaded;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public int transferProgressPercentage() {
        return totalBytesToDownload == 0 ? 0 : (int) (100 * bytesDownloaded / totalBytesToDownload);
    }
}
