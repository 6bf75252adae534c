/*
 * Forwards each CompoundButton check-state change, with the new state, to a native method.
 */
package com.drarovex.androidkit.block;

import android.widget.CompoundButton;

public class AndroidBlockCompoundButtonOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

	@Override
	public native void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
}
