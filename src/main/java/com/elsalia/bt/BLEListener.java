/*
 * Callbacks from BLEControl: AddDevice arrives on the UI thread, and the connection and data
 * events arrive on its receiver's background thread.
 */
package com.elsalia.bt;

import android.bluetooth.BluetoothDevice;

public interface BLEListener {
	 public void AddDevice(BluetoothDevice device, int rssi, byte[] scanRecord);
	 public void ServiceDiscovered();
	 public void Notification(byte[] byData);
	 public void DeviceConnected();
	 public void DeviceDisConnected();
}
