/*
 * The double tap, down, fling, long press and scroll callbacks of the platform's simple gesture
 * listener are native methods; all other callbacks keep the inherited defaults.
 */
package com.drarovex;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GLGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public native boolean onDoubleTap(MotionEvent e);

    @Override
    public native boolean onDown(MotionEvent e);

    @Override
    public native boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

    @Override
    public native void onLongPress(MotionEvent e);

    @Override
    public native boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
}
