/*
 * Runs one shared countdown with one-second ticks and sends each tick and the finish to a single
 * static listener. setTimer stores a new duration and replaces the instance without starting it.
 * resumeCountDown cancels the current timer and starts a fresh one, so every call restarts the
 * countdown from the full duration.
 */
package com.garsalix.utility;

import android.os.CountDownTimer;

public class AutoLockCountDown extends CountDownTimer 
{
	public static final int DEFAULT_LOCK_MINUTE = 0x01;
	private static AutoLockCountDown instance;
	
	public interface TimerListener
	{
		public void handleFinish();
		public void handleTick(long millisUntilFinished);
	}
		
	private static long mCountDownMillis = 100000L;
	private static TimerListener mScreenListener;

	public static void setListener(TimerListener innerListener, boolean bScreen)
	{
		mScreenListener = innerListener;
	}
	
	public static AutoLockCountDown getInstance()
	{
		if (instance == null)
		{
			instance = new AutoLockCountDown();
		}
		return instance;
	}
	
	public static void setTimer(long lTime)
	{
		if (instance != null)
		{
			instance.cancel();
		}
		mCountDownMillis = lTime;
		instance = new AutoLockCountDown();
	}
	
	public AutoLockCountDown() 
	{
		// The duration is read here, when the timer is built, so a change to mCountDownMillis only
		// reaches instances created after it. The 1000 ms interval drives onTick.
		super(mCountDownMillis, 1000);
	}

	@Override
	public void onFinish() 
	{
		if (mScreenListener != null)
		{
			mScreenListener.handleFinish();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) 
	{
		if (mScreenListener != null)
		{
			mScreenListener.handleTick(millisUntilFinished);
		}
	}

	public void resumeCountDown()
	{
		if (instance != null)
		{
			instance.cancel();
			instance = null;	
		}
		
		instance = new AutoLockCountDown();
		instance.start();
	}
}
