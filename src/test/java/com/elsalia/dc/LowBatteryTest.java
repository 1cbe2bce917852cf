package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.Button;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LowBatteryTest
{
	@Test
	public void belowTenPointEightVoltsTheMotorsAreDisabled()
	{
		final BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		final MainActivity main = BcmPanel.connected(bcm);
		bcm.setBattery(10.7f);
		assertTrue(BcmStandIn.until(() -> main.isLowBattery(), 3000));

		Button in = BcmPanel.control(BcmPanel.row(main, "Living Room Slide"), Button.class, "Disable");
		assertTrue(!in.isEnabled());
		// The touch is sent to the disabled button anyway; a second later the 0x11 count must
		// still be zero.
		BcmPanel.touch(in, MotionEvent.ACTION_DOWN);
		BcmStandIn.run(1000);
		assertEquals(0, bcm.count(0x11));

		bcm.setBattery(12.0f);
		assertTrue(BcmStandIn.until(() -> !main.isLowBattery(), 3000));
		assertTrue(BcmPanel.control(BcmPanel.row(main, "Living Room Slide"), Button.class, "Out").isEnabled());
	}
}
