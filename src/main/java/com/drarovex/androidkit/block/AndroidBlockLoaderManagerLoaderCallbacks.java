/*
 * Native LoaderManager callbacks: create a Loader for an id and its arguments, take the loaded
 * data, and drop references when the loader resets.
 */
package com.drarovex.androidkit.block;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

public class AndroidBlockLoaderManagerLoaderCallbacks implements LoaderManager.LoaderCallbacks {
    @Override
    public native Loader onCreateLoader(int id, Bundle args);

    @Override
    public native void onLoadFinished(Loader loader, Object data);

    @Override
    public native void onLoaderReset(Loader loader);
}
