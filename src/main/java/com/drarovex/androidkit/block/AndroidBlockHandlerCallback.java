/*
 * Native code handles Handler messages; returning true skips the Handler's own handleMessage.
 */
package com.drarovex.androidkit.block;

import android.os.Handler;
import android.os.Message;

public class AndroidBlockHandlerCallback implements Handler.Callback {
    @Override
    public native boolean handleMessage(Message msg);
}
