/*
 * Forwards MediaRecorder error codes, with their extra values, to native code.
 */
package com.drarovex.androidkit.block;

import android.media.MediaRecorder;

public class AndroidBlockMediaRecorderOnErrorListener implements MediaRecorder.OnErrorListener {
    @Override
    public native void onError(MediaRecorder mr, int what, int extra);
}
