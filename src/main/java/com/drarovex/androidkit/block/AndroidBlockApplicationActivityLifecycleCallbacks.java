/*
 * Receives the application-wide activity lifecycle callbacks and passes each one straight to a
 * native method, giving native code one hook into every activity's sequence from create to
 * destroy.
 */
package com.drarovex.androidkit.block;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AndroidBlockApplicationActivityLifecycleCallbacks  implements Application.ActivityLifecycleCallbacks{
    @Override
    public native void onActivityCreated(Activity activity, Bundle savedInstanceState);

    @Override
    public native void onActivityDestroyed(Activity activity);

    @Override
    public native void onActivityPaused(Activity activity);

    @Override
    public native void onActivityResumed(Activity activity);

    /**
     * outState is the Bundle the activity is about to save, and anything put into it returns as
     * savedInstanceState when the activity is recreated.
     */
    @Override
    public native void onActivitySaveInstanceState(Activity activity, Bundle outState);

    @Override
    public native void onActivityStarted(Activity activity);

    @Override
    public native void onActivityStopped(Activity activity);
}
