/*
 * Sends the stored tank-level settings to the device, then the over-current settings, one command
 * per entry, on a background thread. Afterwards it clears its running flag so that callers polling
 * isRunning know it has finished.
 */
package com.elsalia.Thread;

import com.elsalia.bt.SysgptCommand;
import com.elsalia.function.FSetting;
import com.elsalia.function.SysgptSetup;

import java.util.ArrayList;

public class SetSettingThread extends Thread
{
	private boolean mbRuning = true;
	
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
			// No entry is filtered here, so a stored value of -1 is sent as it is.
			command.AdjustTankLevel(adc.mID, adc.mValue);
		}
		
		ArrayList<FSetting> lstOverCurrent = SysgptSetup.getOverCurrentSetting();
		for (int i=0; i<lstOverCurrent.size(); i++)
		{
			FSetting overcurrent = lstOverCurrent.get(i);
			SysgptCommand command = SysgptCommand.getInstance();
			command.AdjustOverCurrentLevel(overcurrent.mID, overcurrent.mValue);
		}
		
		mbRuning = false;
	}
}
