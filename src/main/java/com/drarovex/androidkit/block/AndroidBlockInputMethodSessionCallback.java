/*
 * Hands a newly created InputMethodSession to native code once the input method finishes creating
 * it.
 */
package com.drarovex.androidkit.block;

import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSession;

public class AndroidBlockInputMethodSessionCallback implements InputMethod.SessionCallback {
    @Override
    public native void sessionCreated(InputMethodSession session);
}
