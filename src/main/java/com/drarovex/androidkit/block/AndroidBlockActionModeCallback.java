/*
 * Implements ActionMode.Callback in native code via JNI, covering creation, preparation, item
 * clicks and teardown of a contextual action mode. Returning false from onCreateActionMode aborts
 * the mode.
 */
package com.drarovex.androidkit.block;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class AndroidBlockActionModeCallback implements ActionMode.Callback {

	@Override
	public native boolean onActionItemClicked(ActionMode mode, MenuItem item);

	@Override
	public native boolean onCreateActionMode(ActionMode mode, Menu menu);

	@Override
	public native void onDestroyActionMode(ActionMode mode);

	@Override
	public native boolean onPrepareActionMode(ActionMode mode, Menu menu);
}
