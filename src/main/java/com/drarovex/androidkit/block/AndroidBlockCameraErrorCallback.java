/*
 * Passes Camera error codes and the affected camera to native code.
 */
package com.drarovex.androidkit.block;

import android.hardware.Camera;

public class AndroidBlockCameraErrorCallback implements Camera.ErrorCallback {

	@Override
	public native void onError(int error, Camera camera);
}
