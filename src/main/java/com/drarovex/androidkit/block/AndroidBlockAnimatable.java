/*
 * Implements Animatable natively, so start, stop and the isRunning query all run through JNI.
 */
package com.drarovex.androidkit.block;

import android.graphics.drawable.Animatable;

public class AndroidBlockAnimatable implements Animatable {

	@Override
	public native boolean isRunning();

	@Override
	public native void start();

	@Override
	public native void stop();
}
