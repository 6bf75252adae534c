/*
 * Reports input devices being added, changed or removed to native code, identified by the integer
 * device id.
 */
package com.drarovex.androidkit.block;

import android.hardware.input.InputManager;

public class AndroidBlockInputManagerInputDeviceListener implements InputManager.InputDeviceListener {
    @Override
    public native void onInputDeviceAdded(int deviceId);

    @Override
    public native void onInputDeviceChanged(int deviceId);

    @Override
    public native void onInputDeviceRemoved(int deviceId);
}
