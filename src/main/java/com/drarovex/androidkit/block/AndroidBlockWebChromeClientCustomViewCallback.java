/*
 * Implements the web custom-view callback so its hidden notification runs in native code.
 */
package com.drarovex.androidkit.block;

import android.webkit.WebChromeClient;

public class AndroidBlockWebChromeClientCustomViewCallback implements WebChromeClient.CustomViewCallback {
    @Override
    public native void onCustomViewHidden();
}
