/*
 * Passes generic Wi-Fi P2P service responses to native code, with the protocol type, raw response
 * bytes and source device.
 */
package com.drarovex.androidkit.block;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

public class AndroidBlockWifiP2pManagerServiceResponseListener implements WifiP2pManager.ServiceResponseListener {
    @Override
    public native void onServiceAvailable(int protocolType, byte[] responseData, WifiP2pDevice srcDevice);
}
