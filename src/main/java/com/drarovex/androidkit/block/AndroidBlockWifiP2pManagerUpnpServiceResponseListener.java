/*
 * Delivers UPnP service discoveries to native code; the service names arrive as a raw List, so
 * element types go unchecked here.
 */
package com.drarovex.androidkit.block;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.List;

public class AndroidBlockWifiP2pManagerUpnpServiceResponseListener implements WifiP2pManager.UpnpServiceResponseListener {
    @Override
    public native void onUpnpServiceAvailable(List uniqueServiceNames, WifiP2pDevice srcDevice);
}
