/*
 * Reports multi-choice list toggles in a dialog to native code, with the item index and its new
 * checked state.
 */
package com.drarovex.androidkit.block;

import android.content.DialogInterface;

public class AndroidBlockDialogInterfaceOnMultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {

	@Override
	public native void onClick(DialogInterface dialog, int which, boolean isChecked);
}
