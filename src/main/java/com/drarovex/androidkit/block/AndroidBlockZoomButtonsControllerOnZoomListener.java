/*
 * Reports changes in zoom-control visibility and each zoom-in or zoom-out request to native
 * methods.
 */
package com.drarovex.androidkit.block;

import android.widget.ZoomButtonsController;

public class AndroidBlockZoomButtonsControllerOnZoomListener implements ZoomButtonsController.OnZoomListener {
    @Override
    public native void onVisibilityChanged(boolean visible);

    @Override
    public native void onZoom(boolean zoomIn);
}
