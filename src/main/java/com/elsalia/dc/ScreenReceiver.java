/*
 * Keeps a single receiver for screen on and off broadcasts, which forwards each event to the most
 * recently attached BaseActivity and decides whether the passcode screen must appear on wake.
 * Screen-off records the time since boot, deep sleep included, when the passcode switch is on
 * and the current activity is not PasscodeActivity. Screen-on compares the time slept against the
 * stored passcode minutes.
 */
package com.elsalia.dc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.garsalix.utility.ReadStoreManager;

public class ScreenReceiver extends BroadcastReceiver {
	static final String SCREEN_ON = "android.intent.action.SCREEN_ON";
	static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
	static long dwSleepTime = 0;

	static ScreenReceiver sthis;
	private BaseActivity mAct;

	/**
	 * Registration happens only on the first call, on the application context so it outlives that
	 * activity; later calls just retarget mAct.
	 */
	public static ScreenReceiver getInstance(BaseActivity act) {
		if (sthis == null) {
			sthis = new ScreenReceiver();

			IntentFilter screenStatusIF = new IntentFilter();
			screenStatusIF.addAction(SCREEN_ON);
			screenStatusIF.addAction(SCREEN_OFF);
			try {
				act.getApplicationContext().registerReceiver(sthis, screenStatusIF);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sthis.setAct(act);
		return sthis;
	}

	private void setAct(BaseActivity act) {
		mAct = act;
	}

	public void close() {
		mAct.getApplicationContext().unregisterReceiver(this);
		sthis = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SCREEN_ON.equals(intent.getAction()))
			screenON();
		else if (SCREEN_OFF.equals(intent.getAction()))
			screenOFF();
	}

	private void screenON() {
		mAct.stopScreenOFFTimer(false);
		mAct.screenON();

		ReadStoreManager rsm = ReadStoreManager.getInstance();
		if (dwSleepTime != -1 && rsm.getPasscodeChar() != null) {
			long dwTime = SystemClock.elapsedRealtime() - dwSleepTime;
			// Minutes become milliseconds, e.g. 5 gives 300000, so sleeping 300001 ms or more
			// demands the passcode.
			long dwPasscodeTime = rsm.getPasscodeTime() * 60 * 1000;
			if (dwTime > dwPasscodeTime) {
				mAct.displayPasscode();
			}
		}
	}

	private void screenOFF() {
		mAct.stopScreenOFFTimer(true);
		mAct.screenOFF();
		ReadStoreManager rsm = ReadStoreManager.getInstance();
		if (rsm.getPasscodeSwitch() && !(mAct instanceof PasscodeActivity)) {
			dwSleepTime = SystemClock.elapsedRealtime();
		} else {
			// -1 tells screenON to skip the timeout check entirely.
			dwSleepTime = -1;
		}
	}

}
