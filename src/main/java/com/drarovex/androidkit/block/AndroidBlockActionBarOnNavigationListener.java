/*
 * Lets native code handle ActionBar list-navigation selections, and its boolean result reports
 * whether the event was handled.
 */
package com.drarovex.androidkit.block;

import android.app.ActionBar;

public class AndroidBlockActionBarOnNavigationListener implements ActionBar.OnNavigationListener {

	@Override
	public native boolean onNavigationItemSelected(int itemPosition, long itemId);
}
