/*
 * Lets native code receive a BluetoothProfile proxy on connection and learn of disconnection, with
 * profile identifying which Bluetooth profile changed.
 */
package com.drarovex.androidkit.block;

import android.bluetooth.BluetoothProfile;

public class AndroidBlockBluetoothProfileServiceListener implements BluetoothProfile.ServiceListener {

	@Override
	public native void onServiceConnected(int profile, BluetoothProfile proxy);

	@Override
	public native void onServiceDisconnected(int profile);
}
