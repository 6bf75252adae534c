/*
 * Passes a MediaPlayer's new video width and height to native code.
 */
package com.drarovex.androidkit.block;

import android.media.MediaPlayer;

public class AndroidBlockMediaPlayerOnVideoSizeChangedListener implements MediaPlayer.OnVideoSizeChangedListener {
    @Override
    public native void onVideoSizeChanged(MediaPlayer mp, int width, int height);
}
