package com.elsalia.dc;

import static com.elsalia.dc.MaintainHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BatteryProtectTest
{
	@Test
	public void showsTheBcmsLevelAndSendsTheNewOneAfterSaving()
	{
		final BcmStandIn bcm = MaintainHost.start("sabresd_6dq");
		AdminActivity admin = MaintainHost.open(AdminActivity.class);
		admin.findViewById(R.id.btnPower).performClick();
		final BatteryActivity battery = PanelHost.follow(admin, BatteryActivity.class).get();

		// The level comes from the BCM, so the screen waits for it to show.
		assertTrue(BcmStandIn.until(() -> text(battery, R.id.edtPower).equals("10.5"), 3000));
		((EditText) battery.findViewById(R.id.edtPower)).setText("11.8");
		MaintainHost.key(battery, KeyEvent.KEYCODE_BUTTON_1);
		// Saving goes through a confirmation dialog, and nothing is sent until its OK button is
		// clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveOK).performClick();

		assertTrue(BcmStandIn.until(() -> bcm.getBatteryProtectLevel() == 118, 3000));
		assertTrue(battery.isFinishing());
		// After saving, the screen finishes and returns to MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(battery).getNextStartedActivity().getComponent().getClassName());

		// a comma-decimal locale shows "11,8", and a level edited in that style is sent as well
		Locale.setDefault(Locale.GERMANY);
		final BatteryActivity comma = MaintainHost.open(BatteryActivity.class);
		assertTrue(BcmStandIn.until(() -> text(comma, R.id.edtPower).equals("11,8"), 3000));
		((EditText) comma.findViewById(R.id.edtPower)).setText("12,4");
		MaintainHost.key(comma, KeyEvent.KEYCODE_BUTTON_2);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveOK).performClick();
		// An entry of "12,4" parses to 124 tenths despite the comma.
		assertTrue(BcmStandIn.until(() -> bcm.getBatteryProtectLevel() == 124, 3000));
	}
}
