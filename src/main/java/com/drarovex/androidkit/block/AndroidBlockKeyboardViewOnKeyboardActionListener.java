/*
 * Routes KeyboardView input to native code: press and release for each key code, the committed key
 * with its alternative codes, whole text insertions, and the four swipe directions.
 */
package com.drarovex.androidkit.block;

import android.inputmethodservice.KeyboardView;

public class AndroidBlockKeyboardViewOnKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {
    @Override
    public native void onKey(int primaryCode, int[] keyCodes);

    @Override
    public native void onPress(int primaryCode);

    @Override
    public native void onRelease(int primaryCode);

    @Override
    public native void onText(CharSequence text);

    @Override
    public native void swipeDown();

    @Override
    public native void swipeLeft();

    @Override
    public native void swipeRight();

    @Override
    public native void swipeUp();
}
