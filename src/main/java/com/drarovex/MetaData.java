/*
 * Fetches the application's manifest meta-data bundle once and caches it in a static field for
 * every later call.
 */
package com.drarovex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class MetaData {
	static Bundle sMetaData = null;

	public static Bundle getMetaData(Context ctx) {
		if (sMetaData == null) {
			PackageManager pm = ctx.getPackageManager();
			ApplicationInfo ai = null;

			try {
				ai = pm.getApplicationInfo(
						ctx.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("MetaData", "Unable to fetch application info for com.drarovex.app.VerdeApplication");
				ai = null;
			}

			if (ai != null) {
				sMetaData = ai.metaData;
			} else {
				Log.e("MetaData", "Unable to aquire metadata for application");
				// A failed lookup caches an empty Bundle, so later calls return it without asking
				// PackageManager again.
				sMetaData = new Bundle();
			}
		}

		return sMetaData;
	}
}
