/*
 * Gives native code the scanned file path and its resulting content Uri, which is null if scanning
 * failed.
 */
package com.drarovex.androidkit.block;

import android.media.MediaScannerConnection;
import android.net.Uri;

public class AndroidBlockMediaScannerConnectionOnScanCompletedListener
        implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public native void onScanCompleted(String path, Uri uri);
}
