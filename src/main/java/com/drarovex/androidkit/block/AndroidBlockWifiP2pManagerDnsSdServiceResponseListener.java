/*
 * Passes each discovered DNS-SD service to a native method, together with its instance name,
 * registration type and source device.
 */
package com.drarovex.androidkit.block;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

public class AndroidBlockWifiP2pManagerDnsSdServiceResponseListener implements WifiP2pManager.DnsSdServiceResponseListener {
    @Override
    public native void onDnsSdServiceAvailable(String instanceName, String registrationType, WifiP2pDevice srcDevice);
}
