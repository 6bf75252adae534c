/*
 * Implements Drawable.Callback natively, so redraw requests and the scheduling or unscheduling of
 * a drawable's Runnables go to JNI methods.
 */
package com.drarovex.androidkit.block;

import android.graphics.drawable.Drawable;

public class AndroidBlockDrawableCallback implements Drawable.Callback {

	@Override
	public native void invalidateDrawable(Drawable who);

	@Override
	public native void scheduleDrawable(Drawable who, Runnable what, long when);

	@Override
	public native void unscheduleDrawable(Drawable who, Runnable what);
}
