/*
 * Notifies a native method when an AutoCompleteTextView's suggestion drop-down is dismissed.
 */
package com.drarovex.androidkit.block;

import android.widget.AutoCompleteTextView;

public class AndroidBlockAutoCompleteTextViewOnDismissListener implements AutoCompleteTextView.OnDismissListener {

	@Override
	public native void onDismiss();
}
