/*
 * Hands WebView download requests to native code, with the URL, user agent, content disposition,
 * MIME type and length.
 */
package com.drarovex.androidkit.block;

import android.webkit.DownloadListener;

public class AndroidBlockDownloadListener implements DownloadListener {

	@Override
	public native void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
