/*
 * Passes the image bytes from a Camera capture to a native method.
 */
package com.drarovex.androidkit.block;

import android.hardware.Camera;

public class AndroidBlockCameraPictureCallback implements Camera.PictureCallback {

	@Override
	public native void onPictureTaken(byte[] data, Camera camera);
}
