// Stand-in for Unity's asset-pack interface (Unity can't be had here): the methods AssetPackWrapper implements.
package com.unity3d.player;

import android.app.Activity;

public interface d {
    Object a(IAssetPackManagerDownloadStatusCallback downloadStatusCallback);

    String a(String packName);

    void a(Activity activity, IAssetPackManagerMobileDataConfirmationCallback mobileDataConfirmationCallback);

    void a(Object listener);

    void a(String[] packNames);

    void a(String[] packNames, IAssetPackManagerDownloadStatusCallback downloadStatusCallback);

    void a(String[] packNames, IAssetPackManagerStatusQueryCallback callback);

    void b(String packName);
}
