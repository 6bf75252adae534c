/*
 * Passes AbsListView scroll positions and scroll-state changes straight to native methods
 * implemented through JNI.
 */
package com.drarovex.androidkit.block;

import android.widget.AbsListView;

public class AndroidBlockAbsListViewOnScrollListener implements AbsListView.OnScrollListener {

    @Override
    public native void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

    @Override
    public native void onScrollStateChanged(AbsListView view, int scrollState);
}
