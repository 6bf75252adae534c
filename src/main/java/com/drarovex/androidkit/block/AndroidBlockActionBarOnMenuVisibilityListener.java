/*
 * Forwards ActionBar menu visibility changes to a native method via JNI.
 */
package com.drarovex.androidkit.block;

import android.app.ActionBar;

public class AndroidBlockActionBarOnMenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {

	@Override
	public native void onMenuVisibilityChanged(boolean isVisible);
}
