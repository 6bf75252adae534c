/*
 * Streams a GestureOverlayView stroke to native code through four callbacks: start, each move, end
 * and cancel. Each callback receives the overlay and the current MotionEvent, so the native side
 * can follow the whole stroke.
 */
package com.drarovex.androidkit.block;

import android.gesture.GestureOverlayView;
import android.view.MotionEvent;

public class AndroidBlockGestureOverlayViewOnGestureListener implements GestureOverlayView.OnGestureListener {
    @Override
    public native void onGesture(GestureOverlayView overlay, MotionEvent event);

    @Override
    public native void onGestureCancelled(GestureOverlayView overlay, MotionEvent event);

    @Override
    public native void onGestureEnded(GestureOverlayView overlay, MotionEvent event);

    @Override
    public native void onGestureStarted(GestureOverlayView overlay, MotionEvent event);
}
