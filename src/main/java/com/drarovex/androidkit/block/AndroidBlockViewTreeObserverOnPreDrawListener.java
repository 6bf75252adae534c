/*
 * Lets native code decide before each draw whether to go ahead; returning false cancels that
 * drawing pass.
 */
package com.drarovex.androidkit.block;

import android.view.ViewTreeObserver;

public class AndroidBlockViewTreeObserverOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    @Override
    public native boolean onPreDraw();
}
