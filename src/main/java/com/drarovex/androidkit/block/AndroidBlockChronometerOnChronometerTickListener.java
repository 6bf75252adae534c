/*
 * Calls a native method on every Chronometer tick, passing the ticking chronometer.
 */
package com.drarovex.androidkit.block;

import android.widget.Chronometer;

public class AndroidBlockChronometerOnChronometerTickListener implements Chronometer.OnChronometerTickListener {

	@Override
	public native void onChronometerTick(Chronometer chronometer);
}
