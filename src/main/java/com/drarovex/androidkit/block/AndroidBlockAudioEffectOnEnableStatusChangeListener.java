/*
 * Reports AudioEffect enable and disable changes to a native method, with enabled giving the new
 * state.
 */
package com.drarovex.androidkit.block;

import android.media.audiofx.AudioEffect;

public class AndroidBlockAudioEffectOnEnableStatusChangeListener implements AudioEffect.OnEnableStatusChangeListener
{
    @Override
    public native void onEnableStatusChange(AudioEffect effect, boolean enabled);
}
