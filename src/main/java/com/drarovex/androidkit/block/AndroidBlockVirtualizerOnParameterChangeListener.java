/*
 * Receives Virtualizer parameter changes, with their status, parameter id and new value, in a
 * native method.
 */
package com.drarovex.androidkit.block;

import android.media.audiofx.Virtualizer;

public class AndroidBlockVirtualizerOnParameterChangeListener implements Virtualizer.OnParameterChangeListener {
    @Override
    public native void onParameterChange(Virtualizer effect, int status, int param, short value);
}
