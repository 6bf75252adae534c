/*
 * Delivers DNS-SD TXT records to native code; the record map is a raw Map, so its key and value
 * types are not checked here.
 */
package com.drarovex.androidkit.block;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Map;

public class AndroidBlockWifiP2pManagerDnsSdTxtRecordListener implements WifiP2pManager.DnsSdTxtRecordListener {
    @Override
    public native void onDnsSdTxtRecordAvailable(String fullDomainName, Map txtRecordMap, WifiP2pDevice srcDevice);
}
