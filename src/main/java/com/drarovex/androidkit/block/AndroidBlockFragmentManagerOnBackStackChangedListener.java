/*
 * Notifies native code each time the FragmentManager back stack changes.
 */
package com.drarovex.androidkit.block;

import android.app.FragmentManager;

public class AndroidBlockFragmentManagerOnBackStackChangedListener implements FragmentManager.OnBackStackChangedListener {
    @Override
    public native void onBackStackChanged();
}
