/*
 * Runs a native method once the dialog has been shown.
 */
package com.drarovex.androidkit.block;

import android.content.DialogInterface;

public class AndroidBlockDialogInterfaceOnShowListener implements DialogInterface.OnShowListener {

	@Override
	public native void onShow(DialogInterface dialog);
}
