/*
 * Forwards DisplayManager display additions, changes and removals to native methods, each
 * identified only by its int displayId.
 */
package com.drarovex.androidkit.block;

import android.hardware.display.DisplayManager;

public class AndroidBlockDisplayManagerDisplayListener implements DisplayManager.DisplayListener {
    @Override
    public native void onDisplayAdded(int displayId);

    @Override
    public native void onDisplayChanged(int displayId);

    @Override
    public native void onDisplayRemoved(int displayId);
}
