/*
 * Reports smooth zoom progress to native code, with stopped true once zooming has ended.
 */
package com.drarovex.androidkit.block;

import android.hardware.Camera;

public class AndroidBlockCameraOnZoomChangeListener implements Camera.OnZoomChangeListener {

	@Override
	public native void onZoomChange(int zoomValue, boolean stopped, Camera camera);
}
