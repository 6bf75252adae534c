/*
 * Handles AdapterView long clicks natively; returning true marks the long click as consumed.
 */
package com.drarovex.androidkit.block;

import android.view.View;
import android.widget.AdapterView;

public class AndroidBlockAdapterViewOnItemLongClickListener implements AdapterView.OnItemLongClickListener {

	@Override
	public native boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
}
