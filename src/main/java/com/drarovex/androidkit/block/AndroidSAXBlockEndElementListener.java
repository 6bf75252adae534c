/*
 * Runs native code when a SAX element's end tag is reached.
 */
package com.drarovex.androidkit.block;

import android.sax.EndElementListener;

public class AndroidSAXBlockEndElementListener implements EndElementListener {
    @Override
    public native void end();
}
