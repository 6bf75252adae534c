/*
 * Carries a geolocation permission decision for an origin, with allow and retain flags, into
 * native code.
 */
package com.drarovex.androidkit.block;

import android.webkit.GeolocationPermissions;

public class AndroidBlockGeolocationPermissionsCallback implements GeolocationPermissions.Callback {
    @Override
    public native void invoke(String origin, boolean allow, boolean retain);
}
