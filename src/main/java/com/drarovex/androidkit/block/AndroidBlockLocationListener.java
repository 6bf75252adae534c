/*
 * Feeds location updates and provider enable, disable and status changes into native code; status
 * changes carry an integer status and an extras Bundle.
 */
package com.drarovex.androidkit.block;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class AndroidBlockLocationListener implements LocationListener {
    @Override
    public native void onLocationChanged(Location location);

    @Override
    public native void onProviderDisabled(String provider);

    @Override
    public native void onProviderEnabled(String provider);

    @Override
    public native void onStatusChanged(String provider, int status, Bundle extras);
}
