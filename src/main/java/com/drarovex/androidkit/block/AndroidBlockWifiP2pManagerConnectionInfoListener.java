/*
 * Receives Wi-Fi P2P connection info in a native method; a call made before the native library is
 * linked throws UnsatisfiedLinkError.
 */
package com.drarovex.androidkit.block;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

public class AndroidBlockWifiP2pManagerConnectionInfoListener implements WifiP2pManager.ConnectionInfoListener {
    @Override
    public native void onConnectionInfoAvailable(WifiP2pInfo info);
}
