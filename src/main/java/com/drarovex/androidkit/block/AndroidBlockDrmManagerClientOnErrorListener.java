/*
 * Forwards DRM framework error events, with the reporting DrmManagerClient, to a native method.
 */
package com.drarovex.androidkit.block;

import android.drm.DrmErrorEvent;
import android.drm.DrmManagerClient;

public class AndroidBlockDrmManagerClientOnErrorListener implements DrmManagerClient.OnErrorListener {

	@Override
	public native void onError(DrmManagerClient client, DrmErrorEvent event);
}
