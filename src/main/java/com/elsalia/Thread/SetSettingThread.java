/*
 * Sends the stored tank-level settings to the device, then the over-current settings, one command
 * per entry not stored as -1, on a background thread. Afterwards it clears its running flag so
 * that callers polling isRunning know it has finished.
 */
package com.elsalia.Thread;

import com.elsalia.bt.SysgptCommand;
import com.elsalia.function.FSetting;
import com.elsalia.function.SysgptSetup;

import java.util.ArrayList;

public class SetSettingThread extends Thread
{
	private volatile boolean mbRuning = true;
	
	public boolean isRunning()
	{
		return mbRuning;
	}
	
	public void run()
	{
		ArrayList<FSetting> lstADC = SysgptSetup.getADCSetting();
		for (int i=0; i<lstADC.size(); i++)
		{
			FSetting adc = lstADC.get(i);
			SysgptCommand command = SysgptCommand.getInstance();
			// A stored -1 (unknown adc text) is skipped, as the floor plan loader skips it.
			if (adc.mValue != -1)
			{
				command.AdjustTankLevel(adc.mID, adc.mValue);
			}
		}
		
		ArrayList<FSetting> lstOverCurrent = SysgptSetup.getOverCurrentSetting();
		for (int i=0; i<lstOverCurrent.size(); i++)
		{
			FSetting overcurrent = lstOverCurrent.get(i);
			SysgptCommand command = SysgptCommand.getInstance();
			if (overcurrent.mValue != -1)
			{
				command.AdjustOverCurrentLevel(overcurrent.mID, overcurrent.mValue);
			}
		}
		
		mbRuning = false;
	}
}
