/*
 * Callbacks of BTSppService to the screen that owns it: a phone connected or dropped, and the
 * bytes read from and written to a phone. DCControl holds one by default and StatusActivity swaps
 * in its own while it is open.
 */
package com.elsalia.bt;

import android.bluetooth.BluetoothDevice;

public interface BTListener {
	public void deviceConnect(String strMac);
	public void read(byte[] byData);
	public void write(byte[] byData);
	public void addDevice(BluetoothDevice bd);
	public void deviceConnectFalied();
	public void Disconnected();
	public void finishScanProcess();
}
