/*
 * Notifies native code when a MediaPlayer reaches the end of playback.
 */
package com.drarovex.androidkit.block;

import android.media.MediaPlayer;

public class AndroidBlockMediaPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public native void onCompletion(MediaPlayer mp);
}
