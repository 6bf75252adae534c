/*
 * Forwards the index of each group the list collapses to a native handler.
 */
package com.drarovex.androidkit.block;

import android.widget.ExpandableListView;

public class AndroidBlockExpandableListViewOnGroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
    @Override
    public native void onGroupCollapse(int groupPosition);
}
