/*
 * Reports the result count of a finished Filter pass natively.
 */
package com.drarovex.androidkit.block;

import android.widget.Filter;

public class AndroidBlockFilterFilterListener implements Filter.FilterListener {
    @Override
    public native void onFilterComplete(int count);
}
