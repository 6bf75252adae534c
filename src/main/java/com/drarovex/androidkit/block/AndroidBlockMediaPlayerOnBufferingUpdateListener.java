/*
 * Reports the MediaPlayer's buffered percentage, 0 to 100, to native code.
 */
package com.drarovex.androidkit.block;

import android.media.MediaPlayer;

public class AndroidBlockMediaPlayerOnBufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
    @Override
    public native void onBufferingUpdate(MediaPlayer mp, int percent);
}
