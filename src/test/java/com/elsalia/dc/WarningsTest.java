package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WarningsTest
{
	private BcmStandIn mBcm;

	@Test
	public void eachBcmWarningOpensItsDialogWhoseDismissClearsItsAlertCode()
	{
		mBcm = BcmStandIn.attach(PanelHost.setUp());
		MainActivity main = BcmPanel.connected(mBcm);

		mBcm.overCurrent(4);	// slide 1's channel
		assertEquals(2, dismiss("Living Room Slide\n" + main.getString(R.string.OverCurrent)));
		mBcm.setBattery(10.5f);
		assertEquals(8, dismiss(main.getString(R.string.BatteryVoltageTooLow)));
		// The battery is restored before the next warning so the low-voltage state does not
		// persist.
		mBcm.setBattery(12.6f);
		mBcm.generatorFault(3);
		assertEquals(7, dismiss(main.getString(R.string.GeneratorMsg2)));
		mBcm.warn(6);
		assertEquals(3, dismiss(main.getString(R.string.CheckWaterHeater)));
		// Dismissing the water heater warning must also leave the heater off at the BCM.
		assertEquals(0, mBcm.getWaterHeater());

		// the travel lock while a motor runs stops it
		Button out = BcmPanel.control(BcmPanel.row(main, "Living Room Slide"), Button.class, "Out");
		BcmPanel.touch(out, MotionEvent.ACTION_DOWN);
		// Only the press is sent, so the motor is still running when the lock arrives.
		assertTrue(BcmStandIn.until(() -> mBcm.getMotor(3) == 1, 3000));
		mBcm.setTravelLock(1);
		assertEquals(4, dismiss(main.getString(R.string.MotorStop)));
		assertEquals(3, mBcm.last(0x12)[4]);
		assertEquals(TextView.VISIBLE, main.findViewById(R.id.txtWarning).getVisibility());
		// once the BCM allows it, the unlock button lifts the travel lock
		mBcm.setTravelLock(2);
		final Button unlock = (Button) main.findViewById(R.id.btnUnlock);
		assertTrue(BcmStandIn.until(() -> unlock.getVisibility() == TextView.VISIBLE, 3000));
		unlock.performClick();
		assertTrue(BcmStandIn.until(() -> mBcm.getTravelLock() == 0, 3000));

		// cleared alerts stay closed on the next poll
		final int nPolls = mBcm.count(0x05);
		MainActivity.updateState();
		assertTrue(BcmStandIn.until(() -> mBcm.count(0x05) > nPolls, 3000));
		// Half a second gives a reopened alert time to appear before the final check.
		BcmStandIn.run(500);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	/** Waits for the alert, checks its text, dismisses it and returns the alert code sent. */
	private int dismiss(final String strText)
	{
		assertTrue(BcmStandIn.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.txtAlertTitle) != null
					&& ((TextView) d.findViewById(R.id.txtAlertTitle)).getText().toString().equals(strText);
		}, 3000));
		// Counting before the click lets the wait below require exactly one new frame.
		final int nSent = mBcm.count(0x17);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDismiss).performClick();
		assertTrue(BcmStandIn.until(() -> mBcm.count(0x17) == nSent + 1, 3000));
		return mBcm.last(0x17)[4];
	}
}
