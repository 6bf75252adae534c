/*
 * Passes effect update notifications, with the updated Effect and an untyped info object, to
 * native code.
 */
package com.drarovex.androidkit.block;

import android.media.effect.Effect;
import android.media.effect.EffectUpdateListener;

public class AndroidBlockEffectUpdateListener implements EffectUpdateListener {

    @Override
    public native void onEffectUpdated(Effect effect, Object info);
}
