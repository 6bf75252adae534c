/*
 * Hands each batch of faces detected in the Camera preview to native code.
 */
package com.drarovex.androidkit.block;

import android.hardware.Camera;

public class AndroidBlockCameraFaceDetectionListener implements Camera.FaceDetectionListener {

	@Override
	public native void onFaceDetection(Camera.Face[] faces, Camera camera);
}
