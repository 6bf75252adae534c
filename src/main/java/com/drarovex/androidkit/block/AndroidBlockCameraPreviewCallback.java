/*
 * Passes the raw bytes of each Camera preview frame to a native method.
 */
package com.drarovex.androidkit.block;

import android.hardware.Camera;

public class AndroidBlockCameraPreviewCallback implements Camera.PreviewCallback {

	@Override
	public native void onPreviewFrame(byte[] data, Camera camera);
}
