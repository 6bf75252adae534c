/*
 * Relays scroll-change notifications from a view tree to a native method; the class keeps no Java
 * state.
 */
package com.drarovex.androidkit.block;

import android.view.ViewTreeObserver;

public class AndroidBlockViewTreeObserverOnScrollChangedListener implements ViewTreeObserver.OnScrollChangedListener {
    @Override
    public native void onScrollChanged();
}
