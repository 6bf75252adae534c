/*
 * Routes ExpandableListView child-item clicks into a native method; returning true tells the list
 * the click was handled.
 */
package com.drarovex.androidkit.block;

import android.view.View;
import android.widget.ExpandableListView;

public class AndroidBlockExpandableListViewOnChildClickListener implements ExpandableListView.OnChildClickListener {
    @Override
    public native boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id);
}
