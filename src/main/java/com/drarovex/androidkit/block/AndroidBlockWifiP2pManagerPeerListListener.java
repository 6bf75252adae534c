/*
 * Delivers the current list of Wi-Fi P2P peers to a native method for processing.
 */
package com.drarovex.androidkit.block;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

public class AndroidBlockWifiP2pManagerPeerListListener implements WifiP2pManager.PeerListListener {
    @Override
    public native void onPeersAvailable(WifiP2pDeviceList peers);
}
