/*
 * Forwards Equalizer parameter changes to native code with a status, two parameter ids and the
 * value.
 */
package com.drarovex.androidkit.block;

import android.media.audiofx.Equalizer;

public class AndroidBlockEqualizerOnParameterChangeListener implements Equalizer.OnParameterChangeListener
{
    @Override
    public native void onParameterChange(Equalizer effect, int status, int param1, int param2, int value);
}
