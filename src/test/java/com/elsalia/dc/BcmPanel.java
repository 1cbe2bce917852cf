/*
 * Test-scope help for the main panel's BCM jobs: the panel started and linked to the BCM stand-in
 * over BLE, touches as a finger gives them, and the rows of the function list.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elsalia.bt.DCControl;
import com.elsalia.stubs.BcmStandIn;

public class BcmPanel
{
	/**
	 * Starts the panel with the stand-in chosen as its BCM and waits until the link is up and the
	 * first status poll has been shown.
	 */
	public static MainActivity connected(BcmStandIn bcm)
	{
		PanelHost.chooseBcm(BcmStandIn.ADDRESS);
		MainActivity main = PanelHost.launchAccepted().get();
		assertTrue(BcmStandIn.until(() -> DCControl.getInstance().isBCMConnected(), 5000));
		final TextView battery = (TextView) main.findViewById(R.id.txtBatteryValue);
		assertTrue(BcmStandIn.until(() -> battery.getText().toString().endsWith("VDC"), 3000));
		return main;
	}

	public static void touch(View v, int nAction)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, nAction, 1, 1, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The function list's row showing this name. */
	public static ViewGroup row(MainActivity main, String strName)
	{
		ListView list = (ListView) main.findViewById(R.id.listitem);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.txtfunctionname)).getText().toString().equals(strName))
			{
				return row;
			}
		}
		throw new AssertionError("no row " + strName);
	}

	/** The visible child of a row that is of this class and, when strText is given, shows it. */
	public static <T extends View> T control(ViewGroup row, Class<T> cls, String strText)
	{
		for (int i = 0; i < row.getChildCount(); i++)
		{
			View v = row.getChildAt(i);
			if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE
					&& (strText == null || ((TextView) v).getText().toString().equals(strText)))
			{
				return cls.cast(v);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName() + " " + strText);
	}
}
