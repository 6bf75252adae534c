/*
 * Routes every window callback into native methods: key, touch, trackball, generic-motion and
 * accessibility dispatch, panel menus, action modes, attachment, focus and attribute changes. This
 * lets one native layer control how the window handles input and menus. No Java state is kept
 * here, and the native implementations must be linked before the window first calls in.
 */
package com.drarovex.androidkit.block;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

public class AndroidBlockWindowCallback implements Window.Callback {
    /**
     * Each boolean dispatch result reports whether the event was consumed; returning false lets
     * the window go on with its normal handling.
     */
    @Override
    public native boolean dispatchGenericMotionEvent(MotionEvent event);

    @Override
    public native boolean dispatchKeyEvent(KeyEvent event);

    @Override
    public native boolean dispatchKeyShortcutEvent(KeyEvent event);

    @Override
    public native boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event);

    @Override
    public native boolean dispatchTouchEvent(MotionEvent event);

    @Override
    public native boolean dispatchTrackballEvent(MotionEvent event);

    @Override
    public native void onActionModeFinished(ActionMode mode);

    @Override
    public native void onActionModeStarted(ActionMode mode);

    @Override
    public native void onAttachedToWindow();

    @Override
    public native void onContentChanged();

    /**
     * Returning true lets the panel menu be shown; returning false keeps it from appearing.
     */
    @Override
    public native boolean onCreatePanelMenu(int featureId, Menu menu);

    /**
     * Returning a null view makes the window build the panel's default view.
     */
    @Override
    public native View onCreatePanelView(int featureId);

    @Override
    public native void onDetachedFromWindow();

    @Override
    public native boolean onMenuItemSelected(int featureId, MenuItem item);

    @Override
    public native boolean onMenuOpened(int featureId, Menu menu);

    @Override
    public native void onPanelClosed(int featureId, Menu menu);

    /**
     * Must return true for the panel to be displayed.
     */
    @Override
    public native boolean onPreparePanel(int featureId, View view, Menu menu);

    @Override
    public native boolean onSearchRequested();

    @Override
    public native boolean onSearchRequested(SearchEvent searchEvent);

    @Override
    public native void onWindowAttributesChanged(WindowManager.LayoutParams attrs);

    @Override
    public native void onWindowFocusChanged(boolean hasFocus);

    @Override
    public native ActionMode onWindowStartingActionMode(ActionMode.Callback callback);

    @Override
    public native ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type);
}
