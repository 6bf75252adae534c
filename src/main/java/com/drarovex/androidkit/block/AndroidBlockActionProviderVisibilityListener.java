/*
 * Forwards ActionProvider visibility changes to a native method implemented via JNI.
 */
package com.drarovex.androidkit.block;

import android.view.ActionProvider;

public class AndroidBlockActionProviderVisibilityListener implements ActionProvider.VisibilityListener {

	@Override
	public native void onActionProviderVisibilityChanged(boolean isVisible);
}
