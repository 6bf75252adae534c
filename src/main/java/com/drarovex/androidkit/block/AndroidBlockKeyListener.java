/*
 * A natively implemented KeyListener: the key callbacks edit the Editable text directly, and
 * getInputType reports the input type used for the soft keyboard.
 */
package com.drarovex.androidkit.block;

import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

public class AndroidBlockKeyListener implements KeyListener {
    /**
     * Clears the given meta-key states held in the content.
     */
    @Override
    public native void clearMetaKeyState(View view, Editable content, int states);

    @Override
    public native int getInputType();

    @Override
    public native boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event);

    @Override
    public native boolean onKeyOther(View view, Editable text, KeyEvent event);

    @Override
    public native boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event);
}
