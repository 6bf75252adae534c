/*
 * Forwards each Animation.AnimationListener callback (start, repeat and end) to a native
 * implementation, so view animation events are handled through JNI.
 */
package com.drarovex.androidkit.block;

import android.view.animation.Animation;

public class AndroidAnimationBlockAnimationAnimationListener implements Animation.AnimationListener {

    @Override
    public native void onAnimationEnd(Animation animation);

    @Override
    public native void onAnimationRepeat(Animation animation);

    @Override
    public native void onAnimationStart(Animation animation);
}
