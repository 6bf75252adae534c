/*
 * Forwards AudioRecord position notifications to native methods: one fires when the set marker
 * frame is reached, the other at each periodic interval.
 */
package com.drarovex.androidkit.block;

import android.media.AudioRecord;

public class AndroidBlockAudioRecordOnRecordPositionUpdateListener implements AudioRecord.OnRecordPositionUpdateListener
{
    @Override
    public native void onMarkerReached(AudioRecord recorder);

    @Override
    public native void onPeriodicNotification(AudioRecord recorder);
}
