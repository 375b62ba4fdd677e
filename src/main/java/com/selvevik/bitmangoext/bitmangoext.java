/*
 * Static bridge that Unity code calls to reach Android services through
 * UnityPlayer.currentActivity. It covers screen size, URL and store launching, native alert
 * dialogs, and share, camera and album requests passed to NativeProxyActivity as intent extras. It
 * also handles volume, memory, version and permission queries and copies saved preferences.
 * Asynchronous results, such as alert buttons and permission outcomes, come back through the
 * static niListener, so setListener must run before showAlert or grantPermission. init blocks the
 * calling thread until a check posted to the UI thread has run. Most methods dereference the
 * current activity without a null check, so they expect Unity to have one attached.
 */
package com.selvevik.bitmangoext;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class bitmangoext {

	private bitmangoext() {}

	public static Point GetDeviceSize() {
		// Get device size
		Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getRealSize reports the full display in pixels, including areas taken by system bars,
		// unlike getSize.
		display.getRealSize(size);

		return size;
	}

	public static boolean CanOpenURL(String _url) {
		Activity currentActivity = UnityPlayer.currentActivity;

		Uri uri = Uri.parse(_url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// resolveActivity returns null when no installed activity can handle a VIEW intent for
		// this URI, for example an unknown scheme.
		if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
			Log.v("NativeInterface", "bitmangoext.CanOpenURL : true");
			return true;
		}

		Log.v("NativeInterface", "bitmangoext.CanOpenURL : false");
		return false;
	}

	public static void OpenURL(String _url) {
		Activity currentActivity = UnityPlayer.currentActivity;

		Uri uri = Uri.parse(_url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// This is the same check as CanOpenURL; when it fails the URL is only logged and the
		// caller gets no signal.
		if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
			Log.v("NativeInterface", "bitmangoext.OpenURL : " + _url);
			currentActivity.startActivity(intent);
		} else
			Log.v("NativeInterface", "bitmangoext.OpenURL can't load url : " + _url);
	}

	public static void OpenStore(String _packageID) {
		Activity currentActivity = UnityPlayer.currentActivity;

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + _packageID));
			// Targeting the Play Store package makes the market link open only in that app; if it
			// is not installed, startActivity throws ActivityNotFoundException.
			intent.setPackage("com.android.vending");
			currentActivity.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			// This falls back to the web page for the same package ID; an exception thrown here is
			// not caught by the sibling catch below and propagates to the caller.
			currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + _packageID)));
		}
		catch (Exception e) {
			Log.v("NativeInterface", "bitmangoext.OpenStore can't load store : " + _packageID);
		}
	}

	/**
	 * Receives the alert and permission callbacks; it is shared by all callers and is dereferenced
	 * without a null check.
	 */
	public static NativeInterfaceListener niListener;
	public static void setListener(NativeInterfaceListener _niListener) {
		niListener = _niListener;
		Log.v("NativeInterface", "bitmangoext : set Listener");
	}

	/**
	 * Starts true so that only a failed class lookup turns it false; init resets both flags on
	 * each call.
	 */
	private static boolean isAsyncTaskExist = true;
	/** Set by the UI-thread check once it has run, so the caller waits only until then. */
	private static boolean isAsyncTaskChecked = false;
	/**
	 * Returns whether android.os.AsyncTask can be loaded, checked on the UI thread. Other
	 * Throwables from the lookup are ignored and leave the result true. If the wait is
	 * interrupted, the current value is returned, which may still be the initial true.
	 */
	public static boolean init() {
		isAsyncTaskExist = true;
		isAsyncTaskChecked = false;

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					Class.forName("android.os.AsyncTask");
				}
				catch (java.lang.ClassNotFoundException e) {
					Log.e("NativeInterface", "android.os.AsyncTask not exist");
					isAsyncTaskExist = false;
				}
				catch (Throwable e) { }

				// This locks the same Runnable instance the caller waits on, so notify wakes that
				// wait and the flag write is visible once wait returns.
				synchronized (this) {
					isAsyncTaskChecked = true;
					this.notify();
				}
			}
		};
		try {
			// The lock is taken before posting, so the UI thread cannot notify before wait()
			// starts and release it; if this runs on the UI thread itself, the posted task runs
			// inline and has already checked, so there is nothing to wait for.
			synchronized (r) {
				UnityPlayer.currentActivity.runOnUiThread(r);
				while (!isAsyncTaskChecked) r.wait();
			}
		}
		catch (InterruptedException e) {
			Log.e("NativeInterface", "Thread interrupted while waiting");
		}

		Log.v("NativeInterface", "init end");
		return isAsyncTaskExist;
	}


	public static void showAlert(String title, final String message, final String positiveButton) {
		// An empty negative label makes the four-argument overload show only the positive button.
		showAlert( title, message, positiveButton,"");
	}

	public static void showAlert(final String title, final String message, final String positiveButton, final String negativeButton) {

		Log.d("SelvevikExt", "called showAlert");

		if (UnityPlayer.currentActivity == null) {
			Log.e("SelvevikExt", "showAlert : Activity is null..");
			return;
		}

		// Run android ui
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);

				builder.setTitle(title)
						.setMessage(message)
						.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The button label is what the listener receives to tell which
								// button was pressed.
								niListener.alertButtonClicked(positiveButton);
								dialog.dismiss();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Log.v("scjoo", "alert canceled");
								// Fires on back press or on a touch outside the dialog, and also
								// after the negative button.
								niListener.alertButtonCanceled();
							}
						});

				if (!negativeButton.equals("") && !negativeButton.equals(null))
					builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							niListener.alertButtonClicked(negativeButton);
							// cancel, unlike dismiss, also fires the cancel listener above, so the
							// listener receives alertButtonClicked and then alertButtonCanceled.
							dialog.cancel();
						}
					});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	public static void showShare(final String subject, final String text) {
		// Share media
		final Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);

		// Every NativeProxyActivity launch in this class carries the same extras, with "type"
		// telling share, camera and album apart; share passes 0, 0 and "" for the image extras.
		intent.setType("text/plain");
		intent.putExtra("width",0);
		intent.putExtra("height",0);
		intent.putExtra("fileName", "");
		intent.putExtra("title", subject);
		intent.putExtra("text", text);
		intent.putExtra("type", "share");

		UnityPlayer.currentActivity.startActivity(intent );
	}

	public static boolean isRotationLock() {
		int accelerometer_rotation = 0;
		try{
			accelerometer_rotation = Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch (Exception e) {
			/* No such setting: treated as locked */
			Log.i("RotationLockUtil","Couldn't retrieve auto rotation setting: "+ e.getMessage());
		}
		// ACCELEROMETER_ROTATION is 1 when auto-rotate is on, so a value of 0 returns true
		// (locked).
		return (accelerometer_rotation != 1);
	}

	public static void takePhoto(final int width, final int height, final String fileName) {
		// Take photo
		final Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
		intent.putExtra("width",width);
		intent.putExtra("height",height);
		intent.putExtra("fileName", fileName);
		intent.putExtra("type", "camera");
		// Returns as soon as the activity is started; this method itself gives no result.
		UnityPlayer.currentActivity.startActivity(intent );
	}

	public static void selectAlbum(final int width, final int height, final String fileName) {
		// Select album photo
		final Intent intent = new Intent(UnityPlayer.currentActivity, NativeProxyActivity.class);
		intent.putExtra("width",width);
		intent.putExtra("height",height);
		intent.putExtra("fileName", fileName);
		intent.putExtra("type", "album");
		UnityPlayer.currentActivity.startActivity(intent );
	}

	public static String GetUserLevel() {

		try {
			ApplicationInfo app = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the manifest declares no meta-data, which throws below and
			// falls through to "0"; a present bundle without a userLevel key yields null instead.
			Bundle data = app.metaData;
			String userLevel = data.getString("userLevel");
			return userLevel;
		}
		catch (PackageManager.NameNotFoundException e ) {
			Log.e("bitmangoext", "Failed to load meta-data, NameNotFound: " + e.getMessage());
		}
		catch(NullPointerException e) {
			Log.e("bitmangoext", "Failed to load meta-data, NullPointer: " + e.getMessage());
		}

		return "0";
	}

	public static int GetMediaVolume()
	{
		AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		// This is the raw volume index of the music stream, not a percentage; its upper bound
		// depends on the device.
		int mediaVolume =audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		return mediaVolume;
	}

	public static void SetMediaVolume( int mediaVolume )
	{
		AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		// With flags 0, the volume changes without showing the system volume UI or playing a
		// sound.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaVolume, 0 );
	}

	public static String MergeGameData()
	{
		Context appContext = UnityPlayer.currentActivity.getApplicationContext();
		SharedPreferences sharedPref4Merge = appContext.getSharedPreferences(appContext.getPackageName() + ".rollback", Context.MODE_PRIVATE);
		// Unity's own player prefs file is the source and the .rollback file is the target.
		SharedPreferences sharedPref = appContext.getSharedPreferences(appContext.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE); // unity

		// 데이터 생성 확인
		if ( sharedPref.contains( "InstallVersion" ) == false )
			return "unity5Prefempty";

		// Because isClean is false, target keys absent from the source are kept, and keys present
		// in both get the source value.
		String result = copySharedPreferences(sharedPref, sharedPref4Merge, false );

		return result;
	}

	public static String copySharedPreferences(SharedPreferences srcPref, SharedPreferences targetPref, boolean isClean) {
		SharedPreferences.Editor editor = targetPref.edit();

		if (isClean)
			editor.clear();

		String result = bitmangoext.copySharedPreferences(srcPref, editor);
		// The editor is committed even when the copy failed partway, so entries written before the
		// failure are saved.
		editor.commit();

		return result;
	}

	/**
	 * Copies every entry of srcPref into the editor without committing it. Returns "success", or
	 * the message of the first exception, which stops the loop.
	 */
	public static String copySharedPreferences(SharedPreferences srcPref, SharedPreferences.Editor targetEditor) {
		try {

			Map<String, ?> allKVMap = srcPref.getAll();	// get all key-value

			for (Map.Entry<String, ?> entry : allKVMap.entrySet()) {
				Object data = entry.getValue();
				String key = entry.getKey();

				if (data instanceof String) {
					// String values are URL-decoded as UTF-8 before storing, so "a%20b+c" becomes
					// "a b c"; a malformed escape such as "%zz" throws IllegalArgumentException
					// and ends the copy.
					targetEditor.putString(key, URLDecoder.decode( (String) data, "utf-8"));
				}
				else if (data instanceof Set)
					targetEditor.putStringSet(key, (Set<String>) data);


				else if (data instanceof Integer)
					targetEditor.putInt(key, (Integer) data);

				else if (data instanceof Long)
					targetEditor.putLong(key, (Long) data);

				else if (data instanceof Float)
					targetEditor.putFloat(key, (Float) data);

				else if (data instanceof Boolean)
					targetEditor.putBoolean(key, (Boolean) data);
			}

			return "success";
		}
		catch (UnsupportedEncodingException e) {
			return e.getMessage();
		}
		catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Returns 0 if the manifest does not request the permission, 1 if it is requested but not
	 * granted, 2 if it is granted and -1 if the package lookup fails.
	 */
	public static int HasPermission(String permissionString) {
		Log.i("PermissionGranter", "isPermissionGranted called : " + permissionString);

		// check AndroidManifest
		int declared = 0;
		try {
			PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] permissions = pi.requestedPermissions;

			declared = Arrays.asList(permissions).contains(permissionString) ? 1 : 0;

			if ( declared == 0 ) {
				Log.i("PermissionGranter", permissionString + " - not in AndroidManifest.xml ");

				return declared;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("PermissionGranter", "Package Not Found");

			return -1;
		}

		// Below API 23, requested permissions are granted at install, so this yields 2 there.
		return UnityPlayer.currentActivity.checkCallingOrSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED ? 2 : 1;
	}

	public static void grantPermission(final Activity activity, final String permissionString) {

		// Only an undeclared permission (0) is reported early; a -1 from a failed lookup falls
		// through to the checks below.
		if ( HasPermission( permissionString ) == 0 )
		{
			niListener.OnPermissionGranted(0);
			return ;
		}

		//Runtime permissions don't exist below Marshmallow, report granted directly
		if (Build.VERSION.SDK_INT < 23) {
			niListener.OnPermissionGranted(2);
			return;
		}

		try {
			//If permission was given, report granted directly
			if (activity.checkCallingOrSelfPermission(permissionString) == PackageManager.PERMISSION_GRANTED) {
				Log.i("PermissionGranter", "already granted");
				niListener.OnPermissionGranted(2);
				return;
			}

			//Fragment implementation
			final FragmentManager fragmentManager = activity.getFragmentManager();
			// A fragment without a view is used because permission results are delivered to the
			// fragment, which gives this static method a callback without changing the host
			// activity.
			android.app.Fragment permissionGranter = new android.app.Fragment() {

				@Override
				public void onStart() {
					super.onStart();

					// The callback will be triggered after requestPermissions method ends
					Log.i("PermissionGranter", "fragment start");
					// Request code 0 is the only one onRequestPermissionsResult handles.
					requestPermissions(new String[]{permissionString}, 0);
				}

				@Override
				public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
					Log.i("PermissionGranter", "onRequestPermissionsResult");

					switch (requestCode) {
						case 0: {
							// An empty grantResults, which occurs when the request is interrupted,
							// counts as denied.
							if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								Log.i("PermissionGranter", "Permission Granted");

								niListener.OnPermissionGranted(2);
							} else {
								Log.i("PermissionGranter", "Permission Denied");

								niListener.OnPermissionGranted(1);
							}
							break;
						}
						default:
							// Other request codes return early and leave the fragment attached.
							return;
					}

					//Remove this fragment from the activity
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.remove(this);
					transaction.commit();
				}
			};

			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Container ID 0 adds the fragment without a view, and its onStart then triggers the
			// request.
			transaction.add(0, permissionGranter);
			transaction.commit();

		} catch (Exception e) {
			String message = String.format("Unable to request permission: %s", e.getMessage());
			Log.w("[PermissionGranter]", message);

			// Any failure while setting up the request is reported as denied (1).
			niListener.OnPermissionGranted(1);
		}
	}

	public static int GetBundleVersionCode() {

		Log.i("BundleVersionCodeGetter", "GetBundleVersionCode called");
		try {
			PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			// versionCode is the integer build number from the manifest, not the display version
			// name.
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("BundleVersionCodeGetter", "Package Not Found");

			return -1;
		}
	}

	public static long getPSS() {
		if (UnityPlayer.currentActivity == null)
		{
			return -1;
		}
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);

		if (am == null)
		{
			return -1;
		}

		Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
		if (memInfo.length > 0)
		{
			// Return result in MB.
			return memInfo[0].getTotalPss() / 1024L;
		}
		return -1;
	}

	/**
	 * OPEN_GALLERY and OPEN_CAMERA_APP have package access, so other classes in this package can
	 * use them.
	 */
	static final int OPEN_GALLERY = 0;
	static final int OPEN_CAMERA_APP = 1;
	private static final int SAVE_IMAGE = 2;
}
