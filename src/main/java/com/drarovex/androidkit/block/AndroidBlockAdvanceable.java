/*
 * Implements both Advanceable methods, advance and fyiWillBeAdvancedByHostKThx, as native JNI
 * calls.
 */
package com.drarovex.androidkit.block;

import android.widget.Advanceable;

public class AndroidBlockAdvanceable implements Advanceable {

    @Override
    public native void advance();

    @Override
    public native void fyiWillBeAdvancedByHostKThx();

}
