/*
 * Native code approves expansion and collapse of a menu item's action view; returning false blocks
 * the change.
 */
package com.drarovex.androidkit.block;

import android.view.MenuItem;

public class AndroidBlockMenuItemOnActionExpandListener implements MenuItem.OnActionExpandListener {
    @Override
    public native boolean onMenuItemActionCollapse(MenuItem item);

    @Override
    public native boolean onMenuItemActionExpand(MenuItem item);
}
