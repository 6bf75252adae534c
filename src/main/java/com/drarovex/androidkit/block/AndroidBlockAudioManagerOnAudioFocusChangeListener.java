/*
 * Passes audio focus changes to native code, with the int argument carrying the AudioManager focus
 * change value.
 */
package com.drarovex.androidkit.block;

import android.media.AudioManager;

public class AndroidBlockAudioManagerOnAudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener
{
    @Override
    public native void onAudioFocusChange(int flags);
}
