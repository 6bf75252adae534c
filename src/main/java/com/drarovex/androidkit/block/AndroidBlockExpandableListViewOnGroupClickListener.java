/*
 * Hands group-header clicks to native code; a true result stops the list's default expand or
 * collapse of that group.
 */
package com.drarovex.androidkit.block;

import android.view.View;
import android.widget.ExpandableListView;

public class AndroidBlockExpandableListViewOnGroupClickListener implements ExpandableListView.OnGroupClickListener {
    @Override
    public native boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id);
}
