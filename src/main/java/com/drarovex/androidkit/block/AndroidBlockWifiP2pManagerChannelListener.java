/*
 * Notifies native code when the Wi-Fi P2P framework channel is disconnected.
 */
package com.drarovex.androidkit.block;

import android.net.wifi.p2p.WifiP2pManager;

public class AndroidBlockWifiP2pManagerChannelListener implements WifiP2pManager.ChannelListener {
    @Override
    public native void onChannelDisconnected();
}
