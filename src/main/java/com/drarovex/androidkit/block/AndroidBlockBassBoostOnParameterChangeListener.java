/*
 * Forwards BassBoost parameter changes to native code as a status, a parameter id and a new short
 * value.
 */
package com.drarovex.androidkit.block;

import android.media.audiofx.BassBoost;

public class AndroidBlockBassBoostOnParameterChangeListener implements BassBoost.OnParameterChangeListener
{
    @Override
    public native void onParameterChange(BassBoost effect, int status, int param, short value);
}
