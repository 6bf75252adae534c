/*
 * Forwards Animator lifecycle events to native methods. On cancellation the framework calls
 * onAnimationCancel and then still calls onAnimationEnd.
 */
package com.drarovex.androidkit.block;

import android.animation.Animator;

public class AndroidBlockAnimatorAnimatorListener implements Animator.AnimatorListener {

	@Override
	public native void onAnimationCancel(Animator animation);

	@Override
	public native void onAnimationEnd(Animator animation);

	@Override
	public native void onAnimationRepeat(Animator animation);

	@Override
	public native void onAnimationStart(Animator animation);
}
