/*
 * Sends ActionBar tab selection, unselection and reselection to native methods. Each one receives
 * the tab and a FragmentTransaction for queuing fragment operations during the switch.
 */
package com.drarovex.androidkit.block;

import android.app.ActionBar;
import android.app.FragmentTransaction;

public class AndroidBlockActionBarTabListener implements ActionBar.TabListener {

	@Override
	public native void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft);

	@Override
	public native void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft);
	
	@Override
	public native void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft);
}
