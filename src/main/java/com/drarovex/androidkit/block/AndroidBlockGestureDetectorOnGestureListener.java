/*
 * Forwards each basic touch gesture GestureDetector recognises to native methods, passing fling
 * velocities and scroll distances through unchanged.
 */
package com.drarovex.androidkit.block;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class AndroidBlockGestureDetectorOnGestureListener implements GestureDetector.OnGestureListener {

    /**
     * Returning false from onDown makes the detector ignore the rest of that gesture.
     */
    @Override
    public native boolean onDown(MotionEvent e);

    @Override
    public native boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    @Override
    public native void onLongPress(MotionEvent e);

    @Override
    public native boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

    @Override
    public native void onShowPress(MotionEvent e);

    @Override
    public native boolean onSingleTapUp(MotionEvent e);

}
