/*
 * Runs a native method whenever the dialog is dismissed.
 */
package com.drarovex.androidkit.block;

import android.content.DialogInterface;

public class AndroidBlockDialogInterfaceOnDismissListener implements DialogInterface.OnDismissListener {

	@Override
	public native void onDismiss(DialogInterface dialog);
}
