/*
 * Runs native idle work; returning false removes this handler from the queue.
 */
package com.drarovex.androidkit.block;

import android.os.MessageQueue;

public class AndroidBlockMessageQueueIdleHandler implements MessageQueue.IdleHandler {
    @Override
    public native boolean queueIdle();
}
