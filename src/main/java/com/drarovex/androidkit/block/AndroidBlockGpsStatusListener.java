/*
 * Forwards GPS status event codes to a native handler.
 */
package com.drarovex.androidkit.block;

import android.location.GpsStatus;

public class AndroidBlockGpsStatusListener implements GpsStatus.Listener {
    @Override
    public native void onGpsStatusChanged(int event);
}
