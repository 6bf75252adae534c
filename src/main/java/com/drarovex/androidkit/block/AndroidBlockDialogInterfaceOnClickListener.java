/*
 * Passes dialog button or list clicks to native code, with which identifying the button or item.
 */
package com.drarovex.androidkit.block;

import android.content.DialogInterface;

public class AndroidBlockDialogInterfaceOnClickListener implements DialogInterface.OnClickListener {

	@Override
	public native void onClick(DialogInterface dialog, int which);
}
