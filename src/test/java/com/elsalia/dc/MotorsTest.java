package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotorsTest
{
	@Test
	public void holdingOutRepeatsTheMotorCommandUntilReleaseAndTriggerRowsSwitch()
	{
		final BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		MainActivity main = BcmPanel.connected(bcm);

		// Living Room Slide is Electric Slide 1, motor 3
		Button out = BcmPanel.control(BcmPanel.row(main, "Living Room Slide"), Button.class, "Out");
		BcmPanel.touch(out, MotionEvent.ACTION_DOWN);
		assertTrue(BcmStandIn.until(() -> bcm.getMotor(3) == 1, 3000));
		// Two seconds of holding must produce at least three 0x11 frames, so the command repeats
		// instead of being sent once.
		BcmStandIn.run(2000);
		assertTrue(bcm.count(0x11) >= 3);
		BcmPanel.touch(out, MotionEvent.ACTION_UP);
		assertTrue(BcmStandIn.until(() -> bcm.getMotor(3) == -1, 3000));
		// Byte 4 of the release frame carries the motor number, 3.
		assertEquals(3, bcm.last(0x12)[4]);
		int nMoves = bcm.count(0x11);
		// After release, 1.5 s must pass without any further 0x11 frame.
		BcmStandIn.run(1500);
		assertEquals(nMoves, bcm.count(0x11));

		// Hitch is the electric front jack, motor 9: Raise moves it and nothing else
		Button raise = BcmPanel.control(BcmPanel.row(main, "Hitch"), Button.class, "Raise");
		BcmPanel.touch(raise, MotionEvent.ACTION_DOWN);
		assertTrue(BcmStandIn.until(() -> bcm.getMotor(9) == 1, 3000));
		// Checks motors 0 through 18: only motor 9 is running (1), and every other motor stays at
		// -1.
		for (int i = 0; i < 19; i++)
		{
			assertEquals(i == 9 ? 1 : -1, bcm.getMotor(i));
		}
		BcmPanel.touch(raise, MotionEvent.ACTION_UP);
		assertTrue(BcmStandIn.until(() -> bcm.getMotor(9) == -1, 3000));

		// Step is a momentary trigger (trigger 1): on while held
		ViewGroup step = BcmPanel.row(main, "Step");
		ImageButton touch = BcmPanel.control(step, ImageButton.class, null);
		BcmPanel.touch(touch, MotionEvent.ACTION_DOWN);
		assertTrue(BcmStandIn.until(() -> bcm.isOn(12), 3000));
		BcmPanel.touch(touch, MotionEvent.ACTION_UP);
		assertTrue(BcmStandIn.until(() -> !bcm.isOn(12), 3000));

		// Tank Heater is a latched trigger (trigger 2): its switch frame
		BcmPanel.control(BcmPanel.row(main, "Tank Heater"), CheckBox.class, null).performClick();
		assertTrue(BcmStandIn.until(() -> bcm.isOn(13), 3000));
	}
}
