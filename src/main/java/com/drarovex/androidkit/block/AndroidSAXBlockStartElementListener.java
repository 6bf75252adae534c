/*
 * Passes a SAX element's attributes to native code when the element starts.
 */
package com.drarovex.androidkit.block;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class AndroidSAXBlockStartElementListener implements StartElementListener {
    @Override
    public native void start(Attributes attributes);
}
