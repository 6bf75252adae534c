/*
 * Forwards each focus change in a view tree, with the views losing and gaining focus, to a native
 * method.
 */
package com.drarovex.androidkit.block;

import android.view.View;
import android.view.ViewTreeObserver;

public class AndroidBlockViewTreeObserverOnGlobalFocusChangeListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    @Override
    public native void onGlobalFocusChanged(View oldFocus, View newFocus);
}
