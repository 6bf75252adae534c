/*
 * Passes find-in-page results (active match ordinal, match count and counting-done flag) to native
 * code.
 */
package com.drarovex.androidkit.block;

import android.webkit.WebView;

public class AndroidBlockWebViewFindListener implements WebView.FindListener {
    @Override
    public native void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting);
}
