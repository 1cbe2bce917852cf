/*
 * Bluetooth helpers that reach BluetoothDevice methods through reflection.
 */
package com.elsalia.function;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

public class BTUtil
{
	/**
	 * Looks up createBond on the given device class and calls it on the device. Returns what
	 * createBond returns; a missing method or a failed call is thrown to the caller.
	 */
	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception
	{
		Method createBondMethod = btClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}
}
