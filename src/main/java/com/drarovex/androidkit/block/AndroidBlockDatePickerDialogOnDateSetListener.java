/*
 * Forwards the date picked in a DatePickerDialog to native code, with monthOfYear zero-based as
 * DatePicker reports it.
 */
package com.drarovex.androidkit.block;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

public class AndroidBlockDatePickerDialogOnDateSetListener implements DatePickerDialog.OnDateSetListener {

	@Override
	public native void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
}
