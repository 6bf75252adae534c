/*
 * Routes every AbsListView.MultiChoiceModeListener callback into native code through JNI, so a
 * multi-select list's contextual action mode is driven natively.
 */
package com.drarovex.androidkit.block;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

public class AndroidBlockAbsListViewMultiChoiceModeListener implements AbsListView.MultiChoiceModeListener {

    @Override
    public native boolean onActionItemClicked(ActionMode mode, MenuItem item);

    @Override
    public native boolean onCreateActionMode(ActionMode mode, Menu menu);

    @Override
    public native void onDestroyActionMode(ActionMode mode);

    /**
     * Called on each row toggle: position and id identify the row, and checked gives its new
     * state.
     */
    @Override
    public native void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);

    @Override
    public native boolean onPrepareActionMode(ActionMode mode, Menu menu);

}
