/*
 * Passes each global layout notification of a view tree to native code.
 */
package com.drarovex.androidkit.block;

import android.view.ViewTreeObserver;

public class AndroidBlockViewTreeObserverOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    @Override
    public native void onGlobalLayout();
}
