/*
 * Sends GestureDetector's tap confirmations to native code: double taps, the events within one,
 * and single taps confirmed as not part of a double tap.
 */
package com.drarovex.androidkit.block;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class AndroidBlockGestureDetectorOnDoubleTapListener implements GestureDetector.OnDoubleTapListener {
    @Override
    public native boolean onDoubleTap(MotionEvent e);

    @Override
    public native boolean onDoubleTapEvent(MotionEvent e);

    @Override
    public native boolean onSingleTapConfirmed(MotionEvent e);
}
