/*
 * Notifies native code as each LayoutTransition animation on a child view starts and ends, passing
 * its container and transition type constant.
 */
package com.drarovex.androidkit.block;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

public class AndroidBlockLayoutTransitionTransitionListener implements LayoutTransition.TransitionListener {
    @Override
    public native void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType);

    @Override
    public native void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType);
}
