/*
 * Receives Choreographer frame callbacks in native code, with the frame time given in nanoseconds.
 */
package com.drarovex.androidkit.block;

import android.view.Choreographer;

public class AndroidBlockChoreographerFrameCallback implements Choreographer.FrameCallback {

	@Override
	public native void doFrame(long frameTimeNanos);
}
