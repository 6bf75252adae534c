/*
 * Forwards AbsListView view-recycling notifications to a native JNI method.
 */
package com.drarovex.androidkit.block;

import android.view.View;
import android.widget.AbsListView;

public class AndroidBlockAbsListViewRecyclerListener  implements AbsListView.RecyclerListener {

    @Override
    public native void onMovedToScrapHeap(View view);
}
