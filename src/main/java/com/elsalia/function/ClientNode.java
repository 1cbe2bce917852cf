/*
 * Plain holder pairing a device name with a channel number.
 */
package com.elsalia.function;

public class ClientNode 
{
	public String mDeviceName;
	public int mChannel;
}
