/*
 * Notifies native code at the moment the Camera shutter fires.
 */
package com.drarovex.androidkit.block;

import android.hardware.Camera;

public class AndroidBlockCameraShutterCallback implements Camera.ShutterCallback {

	@Override
	public native void onShutter();
}
