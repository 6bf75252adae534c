/*
 * Reports NumberPicker scroll state changes, such as idle, touch scroll or fling, to native code.
 */
package com.drarovex.androidkit.block;

import android.widget.NumberPicker;

public class AndroidBlockNumberPickerOnScrollListener implements NumberPicker.OnScrollListener {
    @Override
    public native void onScrollStateChange(NumberPicker view, int state);
}
