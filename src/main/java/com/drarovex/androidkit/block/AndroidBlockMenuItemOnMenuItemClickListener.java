/*
 * Handles menu item clicks natively; returning true marks the click consumed.
 */
package com.drarovex.androidkit.block;

import android.view.MenuItem;

public class AndroidBlockMenuItemOnMenuItemClickListener implements android.view.MenuItem.OnMenuItemClickListener {
    @Override
    public native boolean onMenuItemClick(MenuItem item);
}
