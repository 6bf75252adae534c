/*
 * Hands Visualizer captures to native code: FFT bytes and waveform bytes arrive through separate
 * methods, each with its sampling rate.
 */
package com.drarovex.androidkit.block;

import android.media.audiofx.Visualizer;

public class AndroidBlockVisualizerOnDataCaptureListener implements Visualizer.OnDataCaptureListener {
    @Override
    public native void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate);

    @Override
    public native void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate);
}
