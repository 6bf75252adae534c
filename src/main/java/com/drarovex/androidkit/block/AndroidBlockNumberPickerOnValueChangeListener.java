/*
 * Passes a NumberPicker's old and new value to native code on each change.
 */
package com.drarovex.androidkit.block;

import android.widget.NumberPicker;

public class AndroidBlockNumberPickerOnValueChangeListener implements NumberPicker.OnValueChangeListener {
    @Override
    public native void onValueChange(NumberPicker picker, int oldVal, int newVal);
}
