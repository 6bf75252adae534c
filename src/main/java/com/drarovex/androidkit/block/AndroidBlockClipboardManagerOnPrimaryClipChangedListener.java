/*
 * Notifies native code whenever the primary clip changes in ClipboardManager.
 */
package com.drarovex.androidkit.block;

import android.content.ClipboardManager;

public class AndroidBlockClipboardManagerOnPrimaryClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {

	@Override
	public native void onPrimaryClipChanged();
}
