/*
 * Delivers each completed Gesture, with the overlay that captured it, to a native method.
 */
package com.drarovex.androidkit.block;

import android.gesture.Gesture;
import android.gesture.GestureOverlayView;

public class AndroidBlockGestureOverlayViewOnGesturePerformedListener
        implements GestureOverlayView.OnGesturePerformedListener {
    @Override
    public native void onGesturePerformed(GestureOverlayView overlay, Gesture gesture);
}
