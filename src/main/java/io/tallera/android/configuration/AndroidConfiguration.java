/*
 * Returns the device's ANDROID_ID secure setting, read through the current Unity activity's
 * content resolver.
 */
package io.tallera.android.configuration;

import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public final class AndroidConfiguration
{
	public static String GetAndroidId()
	{
		return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
