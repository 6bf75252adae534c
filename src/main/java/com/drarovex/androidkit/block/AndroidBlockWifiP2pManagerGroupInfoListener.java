/*
 * Hands the requested Wi-Fi P2P group information to a native method; the class has no Java
 * fields.
 */
package com.drarovex.androidkit.block;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

public class AndroidBlockWifiP2pManagerGroupInfoListener implements WifiP2pManager.GroupInfoListener {
    @Override
    public native void onGroupInfoAvailable(WifiP2pGroup group);
}
