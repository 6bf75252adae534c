/*
 * Reports each DatePicker date change to native code, with monthOfYear zero-based as DatePicker
 * reports it.
 */
package com.drarovex.androidkit.block;

import android.widget.DatePicker;

public class AndroidBlockDatePickerOnDateChangedListener implements DatePicker.OnDateChangedListener {

	@Override
	public native void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
}
