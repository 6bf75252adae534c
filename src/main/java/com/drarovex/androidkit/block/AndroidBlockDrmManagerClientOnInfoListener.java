/*
 * Forwards DRM framework information events from a DrmManagerClient to a native method.
 */
package com.drarovex.androidkit.block;

import android.drm.DrmInfoEvent;
import android.drm.DrmManagerClient;

public class AndroidBlockDrmManagerClientOnInfoListener implements DrmManagerClient.OnInfoListener {

	@Override
	public native void onInfo(DrmManagerClient client, DrmInfoEvent event);
}
