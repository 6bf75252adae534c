/*
 * Notifies native code once a MediaPlayer seek operation has finished.
 */
package com.drarovex.androidkit.block;

import android.media.MediaPlayer;

public class AndroidBlockMediaPlayerOnSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    @Override
    public native void onSeekComplete(MediaPlayer mp);
}
