// Stand-in for Unity's status query callback (Unity can't be had here).
package com.unity3d.player;

public interface IAssetPackManagerStatusQueryCallback {
    void onStatusResult(long totalBytes, String[] packNames, int[] statuses, int[] errorCodes);
}
