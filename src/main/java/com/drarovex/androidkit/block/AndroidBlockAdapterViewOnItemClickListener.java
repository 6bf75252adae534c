/*
 * Passes each AdapterView item click, with the clicked position and row id, to a native method.
 */
package com.drarovex.androidkit.block;

import android.view.View;
import android.widget.AdapterView;

public class AndroidBlockAdapterViewOnItemClickListener implements AdapterView.OnItemClickListener {

	@Override
	public native void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
