/*
 * Schedules a task on the calling thread's Handler that calls the native idle with the current
 * looper, then reposts itself 16 ms later.
 */
package com.drarovex;

import android.os.Handler;
import android.os.Looper;

public class RunLoop {
	public static native void idle(Looper native_looper);

	public static void prepare(Looper looper) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Call the native glue and reschedule ourselves.
				idle(Looper.myLooper());
				handler.postDelayed(this, 16);
			}
		}, 16);
	}
}
