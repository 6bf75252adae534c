/*
 * Forwards AdapterView selection changes to native code. onItemSelected gets the newly selected
 * position and id, and onNothingSelected fires when the selection disappears.
 */
package com.drarovex.androidkit.block;

import android.view.View;
import android.widget.AdapterView;

public class AndroidBlockAdapterViewOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	@Override
	public native void onItemSelected(AdapterView<?> parent, View view, int position, long id);

	@Override
	public native void onNothingSelected(AdapterView<?> parent);
}
