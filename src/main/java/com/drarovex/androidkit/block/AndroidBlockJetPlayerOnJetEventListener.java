/*
 * Forwards JetPlayer playback notifications to native code: per-event segment, track, program and
 * velocity values, queued-segment counts, pause state, and user id with repeat count.
 */
package com.drarovex.androidkit.block;

import android.media.JetPlayer;

public class AndroidBlockJetPlayerOnJetEventListener implements JetPlayer.OnJetEventListener {
    @Override
    public native void onJetEvent(JetPlayer player, short segment, byte track, byte programNum, byte numbedTracks, byte velocity);

    @Override
    public native void onJetNumQueuedSegmentUpdate(JetPlayer player, int nbSegments);

    @Override
    public native void onJetPauseUpdate(JetPlayer player, int paused);

    @Override
    public native void onJetUserIdUpdate(JetPlayer player, int userId, int repeatCount);
}
