/*
 * Forwards general DRM framework events from a DrmManagerClient to native code.
 */
package com.drarovex.androidkit.block;

import android.drm.DrmEvent;
import android.drm.DrmManagerClient;

public class AndroidBlockDrmManagerClientOnEventListener implements DrmManagerClient.OnEventListener {

	@Override
	public native void onEvent(DrmManagerClient client, DrmEvent event);
}
