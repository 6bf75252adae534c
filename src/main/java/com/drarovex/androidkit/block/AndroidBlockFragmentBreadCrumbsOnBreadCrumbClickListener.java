/*
 * Lets native code react to a tapped fragment bread crumb; returning true suppresses the default
 * back-stack pop to that entry.
 */
package com.drarovex.androidkit.block;

import android.app.FragmentBreadCrumbs;
import android.app.FragmentManager;

public class AndroidBlockFragmentBreadCrumbsOnBreadCrumbClickListener
        implements FragmentBreadCrumbs.OnBreadCrumbClickListener {
    @Override
    public native boolean onBreadCrumbClick(FragmentManager.BackStackEntry backStackEntry, int flags);
}
