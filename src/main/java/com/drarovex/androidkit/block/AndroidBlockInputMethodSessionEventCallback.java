/*
 * Reports to native code whether the event with a given sequence number was handled.
 */
package com.drarovex.androidkit.block;

import android.view.inputmethod.InputMethodSession;

public class AndroidBlockInputMethodSessionEventCallback implements InputMethodSession.EventCallback {
    @Override
    public native void finishedEvent(int seq, boolean handled);
}
