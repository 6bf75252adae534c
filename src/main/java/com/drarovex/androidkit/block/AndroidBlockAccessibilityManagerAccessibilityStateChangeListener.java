/*
 * Reports accessibility on or off changes from AccessibilityManager to a native method, with
 * enable carrying the new state.
 */
package com.drarovex.androidkit.block;

import android.view.accessibility.AccessibilityManager;

public class AndroidBlockAccessibilityManagerAccessibilityStateChangeListener implements AccessibilityManager.AccessibilityStateChangeListener{

    @Override
    public native void onAccessibilityStateChanged(boolean enable);
}
