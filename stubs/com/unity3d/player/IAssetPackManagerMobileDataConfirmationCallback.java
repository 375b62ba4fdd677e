// Stand-in for Unity's mobile-data confirmation callback (Unity can't be had here).
package com.unity3d.player;

public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean confirmed);
}
