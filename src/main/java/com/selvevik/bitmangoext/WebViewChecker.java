/*
 * Builds a diagnostic string describing the device's WebView, logs it and returns it. It reads the
 * current WebView package through the app context of Unity's current activity. It then appends
 * whether three WebView client and renderer features are supported, giving for example
 * "Cur:<versionName>, Webview:true, Chrome:true, Renderer:false".
 */
package com.selvevik.bitmangoext;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.unity3d.player.UnityPlayer;

public class WebViewChecker {

	public static String GetWebViewVersion()
	{
		String version = "";
		// Below API 20 nothing is queried and an empty string is returned.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH )
		{
			try
			{
				PackageInfo currentWebViewPackage = WebViewCompat.getCurrentWebViewPackage(UnityPlayer.currentActivity.getApplicationContext());
				version = "Cur:" + currentWebViewPackage.versionName;
				
				boolean isGetWebViewClientSupported = WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_CLIENT);
				boolean isGetWebChromeClientSupported = WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_CHROME_CLIENT);
				boolean isGetWebViewRendererSupported = WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_RENDERER);

				version += ", Webview:" + isGetWebViewClientSupported;
				version += ", Chrome:" + isGetWebChromeClientSupported;
				version += ", Renderer:" + isGetWebViewRendererSupported;
			}
			catch(Exception e)
			{
				// getCurrentWebViewPackage returns null when no WebView package is present, so the
				// dereference fails and the result is just ", Exception" with no version part.
				version += ", Exception";
				Log.d("WebViewChecker", "Exception " + e);
			}
		}
		
		Log.d("WebViewChecker", "WebView version: " + version);
		
		return version;
	}
}
