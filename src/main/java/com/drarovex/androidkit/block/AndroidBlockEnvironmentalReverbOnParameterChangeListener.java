/*
 * Forwards EnvironmentalReverb parameter changes to native code as a status, a parameter id and an
 * int value.
 */
package com.drarovex.androidkit.block;

import android.media.audiofx.EnvironmentalReverb;

public class AndroidBlockEnvironmentalReverbOnParameterChangeListener implements EnvironmentalReverb.OnParameterChangeListener
{
    @Override
    public native void onParameterChange(EnvironmentalReverb effect, int status, int param, int value);
}
