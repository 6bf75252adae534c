/*
 * Delivers each received web icon, with its page URL and bitmap, to native code.
 */
package com.drarovex.androidkit.block;

import android.graphics.Bitmap;
import android.webkit.WebIconDatabase;

public class AndroidBlockWebIconDatabaseIconListener implements WebIconDatabase.IconListener {
    @Override
    public native void onReceivedIcon(String url, Bitmap icon);
}
