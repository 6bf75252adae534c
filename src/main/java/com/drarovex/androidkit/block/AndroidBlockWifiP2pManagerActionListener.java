/*
 * Reports the outcome of a Wi-Fi P2P request to native code: either success, or failure with a
 * reason code.
 */
package com.drarovex.androidkit.block;

import android.net.wifi.p2p.WifiP2pManager;

public class AndroidBlockWifiP2pManagerActionListener implements WifiP2pManager.ActionListener {
    @Override
    public native void onFailure(int reason);

    @Override
    public native void onSuccess();
}
