/*
 * Runs a native method when a dialog is cancelled.
 */
package com.drarovex.androidkit.block;

import android.content.DialogInterface;

public class AndroidBlockDialogInterfaceOnCancelListener implements DialogInterface.OnCancelListener {

	@Override
	public native void onCancel(DialogInterface dialog);
}
