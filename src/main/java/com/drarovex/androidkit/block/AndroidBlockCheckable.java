/*
 * Implements Checkable purely through native methods, and the class holds no Java field for the
 * checked state.
 */
package com.drarovex.androidkit.block;

import android.widget.Checkable;

public class AndroidBlockCheckable implements Checkable {
    @Override
    public native boolean isChecked();

    @Override
    public native void setChecked(boolean checked);

    @Override
    public native void toggle();
}
