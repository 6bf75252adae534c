/*
 * Reports each switch into or out of touch mode to a native method, passing the new mode.
 */
package com.drarovex.androidkit.block;

import android.view.ViewTreeObserver;

public class AndroidBlockViewTreeObserverOnTouchModeChangeListener implements ViewTreeObserver.OnTouchModeChangeListener {
    @Override
    public native void onTouchModeChanged(boolean isInTouchMode);
}
