/*
 * Forwards the network service discovery lifecycle to native code: discovery started and stopped,
 * and each service found or lost as an NsdServiceInfo record. Failures to start or stop arrive
 * with the service type and an error code.
 */
package com.drarovex.androidkit.block;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public class AndroidBlockNsdManagerDiscoveryListener implements NsdManager.DiscoveryListener {
    @Override
    public native void onDiscoveryStarted(String serviceType);

    @Override
    public native void onDiscoveryStopped(String serviceType);

    @Override
    public native void onServiceFound(NsdServiceInfo serviceInfo);

    @Override
    public native void onServiceLost(NsdServiceInfo serviceInfo);

    @Override
    public native void onStartDiscoveryFailed(String serviceType, int errorCode);

    @Override
    public native void onStopDiscoveryFailed(String serviceType, int errorCode);
}
