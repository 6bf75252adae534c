/*
 * Reports to native code the outcome of registering or unregistering an NSD service: the
 * NsdServiceInfo in each case, plus an error code when the operation fails.
 */
package com.drarovex.androidkit.block;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public class AndroidBlockNsdManagerRegistrationListener implements NsdManager.RegistrationListener {
    @Override
    public native void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode);

    @Override
    public native void onServiceRegistered(NsdServiceInfo serviceInfo);

    @Override
    public native void onServiceUnregistered(NsdServiceInfo serviceInfo);

    @Override
    public native void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode);
}
