/*
 * Lets native code handle key events sent to a dialog; returning true consumes the event.
 */
package com.drarovex.androidkit.block;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class AndroidBlockDialogInterfaceOnKeyListener implements DialogInterface.OnKeyListener {

	@Override
	public native boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event);
}
