/*
 * Forwards the start and stop of Camera continuous autofocus movement to native code.
 */
package com.drarovex.androidkit.block;

import android.hardware.Camera;

public class AndroidBlockCameraAutoFocusMoveCallback  implements Camera.AutoFocusMoveCallback{
    @Override
    public native void onAutoFocusMoving(boolean start, Camera camera);
}
