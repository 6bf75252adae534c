/*
 * Forwards CalendarView day selections to native code, with month zero-based as CalendarView
 * reports it.
 */
package com.drarovex.androidkit.block;

import android.widget.CalendarView;

public class AndroidBlockCalendarViewOnDateChangeListener implements CalendarView.OnDateChangeListener {

	@Override
	public native void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth);
}
