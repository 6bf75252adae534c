/*
 * Tells native code when an overlay begins and stops treating touch input as gesturing, bracketing
 * the gesture phase.
 */
package com.drarovex.androidkit.block;

import android.gesture.GestureOverlayView;

public class AndroidBlockGestureOverlayViewOnGesturingListener implements GestureOverlayView.OnGesturingListener {
    @Override
    public native void onGesturingEnded(GestureOverlayView overlay);

    @Override
    public native void onGesturingStarted(GestureOverlayView overlay);
}
