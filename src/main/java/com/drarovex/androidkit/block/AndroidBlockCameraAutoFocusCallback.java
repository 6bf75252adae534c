/*
 * Reports the outcome of a Camera autofocus run to a native method.
 */
package com.drarovex.androidkit.block;

import android.hardware.Camera;

public class AndroidBlockCameraAutoFocusCallback implements Camera.AutoFocusCallback {

	@Override
	public native void onAutoFocus(boolean success, Camera camera);
}
