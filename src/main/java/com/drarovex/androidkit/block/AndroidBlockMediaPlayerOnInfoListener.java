/*
 * Forwards MediaPlayer info codes and their extras to native code.
 */
package com.drarovex.androidkit.block;

import android.media.MediaPlayer;

public class AndroidBlockMediaPlayerOnInfoListener implements MediaPlayer.OnInfoListener {
    @Override
    public native boolean onInfo(MediaPlayer mp, int what, int extra);
}
