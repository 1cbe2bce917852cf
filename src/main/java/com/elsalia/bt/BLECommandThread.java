/*
 * Drains a FIFO of command byte arrays, one every 200 ms. It picks the transport from the hardware
 * version read on each pass: a BLE characteristic write for VERSION_JRVCS1, or the UART for
 * VERSION_JRVCS105 and VERSION_JRVCS2.
 */
package com.elsalia.bt;

import com.elsalia.function.SysgptSetup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BLECommandThread extends Thread {
	BLEControl 			mBLEControl;
	List<byte[]>		mCommand;
	public BLECommandThread(BLEControl bleControl)
	{
		mBLEControl = bleControl;
		mCommand = Collections.synchronizedList(new ArrayList<byte[]>());
	}
	public synchronized void addCommand(byte[] byCommand)
	{
		mCommand.add(byCommand);
	}
	public void run() {

		while (true) 
		{
			int nHV = SysgptSetup.getHWVersion();
			switch(nHV)
			{
			case SysgptSetup.VERSION_JRVCS1:
				BLEService bleservice= mBLEControl.getService();
				// Commands stay queued while no BLE service is bound.
				if (bleservice!=null && !mCommand.isEmpty()) 
				{
					byte[]	byCommand = mCommand.get(0);
					bleservice.writeCharacteristic(byCommand);
					mCommand.remove(0);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}					
				break;
			case SysgptSetup.VERSION_JRVCS105:
			case SysgptSetup.VERSION_JRVCS2:
				if (!mCommand.isEmpty()) 
				{
					byte[]	byCommand = mCommand.get(0);
					int[] naData = new int[byCommand.length];
					for(int i=0;i<byCommand.length;i++)
					{
						// Each byte widens with sign extension, so 0xFF becomes -1 in the int
						// array.
						naData[i] = byCommand[i];
					}
					UartControl.sendMsgUart(naData);
					mCommand.remove(0);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}					
				break;
			}

		}
	}
}
