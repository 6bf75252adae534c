/*
 * Passes each element's text body to native code when the element ends.
 */
package com.drarovex.androidkit.block;

import android.sax.EndTextElementListener;

public class AndroidSAXBlockEndTextElementListener implements EndTextElementListener {
    @Override
    public native void end(String body);
}
