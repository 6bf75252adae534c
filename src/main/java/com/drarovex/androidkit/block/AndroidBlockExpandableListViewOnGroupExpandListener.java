/*
 * Passes the index of each newly expanded group to native code.
 */
package com.drarovex.androidkit.block;

import android.widget.ExpandableListView;

public class AndroidBlockExpandableListViewOnGroupExpandListener implements ExpandableListView.OnGroupExpandListener {
    @Override
    public native void onGroupExpand(int groupPosition);
}
