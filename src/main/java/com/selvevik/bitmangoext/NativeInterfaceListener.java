package com.selvevik.bitmangoext;

/**
 * Callback that the game's scripts hand to bitmangoext.setListener.
 */
public interface NativeInterfaceListener {
	void alertButtonClicked(String button);

	void alertButtonCanceled();

	void OnPermissionGranted(int result);
}
