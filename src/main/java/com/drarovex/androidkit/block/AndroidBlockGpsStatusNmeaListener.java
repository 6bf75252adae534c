/*
 * Passes each raw NMEA sentence and its timestamp to native code.
 */
package com.drarovex.androidkit.block;

import android.location.GpsStatus;

public class AndroidBlockGpsStatusNmeaListener implements GpsStatus.NmeaListener {
    @Override
    public native void onNmeaReceived(long timestamp, String nmea);
}
