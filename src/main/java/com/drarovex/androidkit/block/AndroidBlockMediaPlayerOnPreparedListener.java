/*
 * Tells native code a MediaPlayer is prepared and ready to start.
 */
package com.drarovex.androidkit.block;

import android.media.MediaPlayer;

public class AndroidBlockMediaPlayerOnPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public native void onPrepared(MediaPlayer mp);
}
