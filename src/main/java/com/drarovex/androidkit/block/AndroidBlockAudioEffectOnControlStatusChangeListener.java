/*
 * Tells native code when an AudioEffect gains or loses control of its audio engine, as reported by
 * controlGranted.
 */
package com.drarovex.androidkit.block;

import android.media.audiofx.AudioEffect;

public class AndroidBlockAudioEffectOnControlStatusChangeListener implements AudioEffect.OnControlStatusChangeListener
{
    @Override
    public native void onControlStatusChange(AudioEffect effect, boolean controlGranted);
}
