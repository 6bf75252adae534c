/*
 * Forwards AudioTrack playback position notifications to native methods: one fires when the marker
 * frame is reached, the other at each periodic interval.
 */
package com.drarovex.androidkit.block;

import android.media.AudioTrack;

public class AndroidBlockAudioTrackOnPlaybackPositionUpdateListener implements AudioTrack.OnPlaybackPositionUpdateListener
{
    @Override
    public native void onMarkerReached(AudioTrack track);

    @Override
    public native void onPeriodicNotification(AudioTrack track);
}
