/*
 * Notifies native code when a Loader's load is canceled.
 */
package com.drarovex.androidkit.block;

import android.content.Loader;

public class AndroidBlockLoaderOnLoadCanceledListener implements Loader.OnLoadCanceledListener {
    @Override
    public native void onLoadCanceled(Loader loader);
}
