/*
 * Forwards a component's configuration changes and low-memory warnings to native methods through
 * JNI.
 */
package com.drarovex.androidkit.block;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

public class AndroidBlockComponentCallbacks  implements ComponentCallbacks{
    @Override
    public native void onConfigurationChanged(Configuration newConfig);

    @Override
    public native void onLowMemory();
}
