/*
 * Tells native code when an InputQueue is created and when it is destroyed, bounding the time it
 * may be used.
 */
package com.drarovex.androidkit.block;

import android.view.InputQueue;

public class AndroidBlockInputQueueCallback implements InputQueue.Callback {
    @Override
    public native void onInputQueueCreated(InputQueue queue);

    @Override
    public native void onInputQueueDestroyed(InputQueue queue);
}
