/*
 * Runs a native method when the associated CancellationSignal is cancelled.
 */
package com.drarovex.androidkit.block;

import android.os.CancellationSignal;

public class AndroidBlockCancellationSignalOnCancelListener implements CancellationSignal.OnCancelListener {
    @Override
    public native void onCancel();
}
