/*
 * Forwards MediaRecorder info codes, such as a reached duration limit, to native code.
 */
package com.drarovex.androidkit.block;

import android.media.MediaRecorder;

public class AndroidBlockMediaRecorderOnInfoListener implements MediaRecorder.OnInfoListener {
    @Override
    public native void onInfo(MediaRecorder mr, int what, int extra);
}
