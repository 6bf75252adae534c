/*
 * Native error handling; returning false makes MediaPlayer also call its completion listener.
 */
package com.drarovex.androidkit.block;

import android.media.MediaPlayer;

public class AndroidBlockMediaPlayerOnErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public native boolean onError(MediaPlayer mp, int what, int extra);
}
