/*
 * Delivers each timed text cue from a MediaPlayer track to native code.
 */
package com.drarovex.androidkit.block;

import android.media.MediaPlayer;
import android.media.TimedText;

public class AndroidBlockMediaPlayerOnTimedTextListener implements MediaPlayer.OnTimedTextListener {
    @Override
    public native void onTimedText(MediaPlayer mp, TimedText text);
}
