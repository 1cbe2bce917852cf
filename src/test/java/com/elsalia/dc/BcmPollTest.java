package com.elsalia.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elsalia.bt.DCControl;
import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BcmPollTest
{
	@Test
	public void connectResetsTheLinkChecksThePasscodeAndPollsWhatTheBcmReports()
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		// These values are set before launch so the first status poll returns them.
		bcm.setBattery(12.6f);
		bcm.setTank(0, 3);
		bcm.setGeneratorHours(1234.5f);
		bcm.setSwitch(0, true);
		bcm.setSwitch(5, true);
		PanelHost.chooseBcm(BcmStandIn.ADDRESS);

		final MainActivity main = PanelHost.launchAccepted().get();
		assertTrue(BcmStandIn.until(() -> DCControl.getInstance().isBCMConnected(), 5000));
		// the bootloader reset packet first, then the first status query
		assertTrue(BcmStandIn.until(() -> !bcm.received().isEmpty(), 3000));
		// The very first packet the BCM receives is the three-byte reset.
		assertArrayEquals(new byte[] { 3, 0x25, 0x25 }, bcm.received().get(0));
		final TextView battery = (TextView) main.findViewById(R.id.txtBatteryValue);
		assertTrue(BcmStandIn.until(() -> battery.getText().toString().equals("12.6 VDC"), 3000));
		// A BCM with no passcode yet makes the panel start PasscodeActivity with type "new".
		Intent passcode = shadowOf(main).getNextStartedActivity();
		assertEquals(PasscodeActivity.class.getName(), passcode.getComponent().getClassName());
		assertEquals("new", passcode.getStringExtra("type"));
		// 1234.5 hours is shown with a leading zero, as "01234.5".
		assertEquals("01234.5", ((TextView) main.findViewById(R.id.txtGeneratorHour)).getText().toString());
		// Switches 0 and 5 map to the water pump and exterior light boxes; the security light, not
		// set, stays unchecked.
		assertTrue(((CheckBox) main.findViewById(R.id.chkWaterPump)).isChecked());
		assertTrue(((CheckBox) main.findViewById(R.id.chkExteriorLight)).isChecked());
		assertTrue(!((CheckBox) main.findViewById(R.id.chkSecurityLight)).isChecked());

		// polled again after 5 s
		int nPolls = bcm.count(0x05);
		bcm.setTank(0, 1);
		bcm.setSwitch(0, false);
		// 5200 ms covers the 5 s poll period with some margin, so exactly one more query goes out.
		BcmStandIn.run(5200);
		assertEquals(nPolls + 1, bcm.count(0x05));
		// The pump box follows the switch turned off before that poll.
		assertTrue(!((CheckBox) main.findViewById(R.id.chkWaterPump)).isChecked());

		// a status of 16 bytes, without the trigger type byte, still shows the travel lock
		bcm.notifyApp(0x06, 0, 0, 0, 12, 6, 0, 0, 0, 0, 0, 0x40, 0);
		final TextView lock = (TextView) main.findViewById(R.id.txtWarning);
		assertTrue(BcmStandIn.until(() -> lock.getVisibility() == TextView.VISIBLE, 3000));
	}
}
