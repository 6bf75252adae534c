/*
 * Hands native code either the resolved NsdServiceInfo, with its host and port, or an error code
 * when resolution fails.
 */
package com.drarovex.androidkit.block;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public class AndroidBlockNsdManagerResolveListener implements NsdManager.ResolveListener {
    @Override
    public native void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode);

    @Override
    public native void onServiceResolved(NsdServiceInfo serviceInfo);
}
