/*
 * Routes key down, up, long-press and multiple-repeat events to native handlers; each returns true
 * to mark the event consumed so dispatch stops.
 */
package com.drarovex.androidkit.block;

import android.view.KeyEvent;

public class AndroidBlockKeyEventCallback implements KeyEvent.Callback {
    @Override
    public native boolean onKeyDown(int keyCode, KeyEvent event);

    @Override
    public native boolean onKeyLongPress(int keyCode, KeyEvent event);

    @Override
    public native boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event);

    @Override
    public native boolean onKeyUp(int keyCode, KeyEvent event);
}
