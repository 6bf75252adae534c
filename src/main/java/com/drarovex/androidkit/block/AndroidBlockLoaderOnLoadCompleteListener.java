/*
 * Passes a Loader's finished data, along with the loader, to native code.
 */
package com.drarovex.androidkit.block;

import android.content.Loader;

public class AndroidBlockLoaderOnLoadCompleteListener implements Loader.OnLoadCompleteListener {
    @Override
    public native void onLoadComplete(Loader loader, Object data);
}
