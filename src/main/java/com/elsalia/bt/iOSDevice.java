/*
 * The iPhone link as iOSAccept and AppleServiceThread see it: whether an iPhone is linked, handing
 * over an accepted socket, writing the accessory authentication packets and marking the link
 * authenticated. BTSppService implements it.
 */
package com.elsalia.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

public interface iOSDevice {
	public boolean isConnectDevice();
	public void stopRetry();
	public void iOSConnected(BluetoothSocket socket, BluetoothDevice device);
	public void writeMFI(byte[] byData);
	public void MFIEnable();
}
