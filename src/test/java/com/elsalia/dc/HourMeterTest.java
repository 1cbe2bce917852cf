package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HourMeterTest
{
	@Test
	public void setsTheHourMeterKeepsTheDialogOnANonNumberAndClearsIt()
	{
		final BcmStandIn bcm = MaintainHost.start("sabresd_6dq");
		AdminActivity admin = MaintainHost.open(AdminActivity.class);

		admin.findViewById(R.id.btnClearHourMeters).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.edtHourMeters);
		// "12h" does not parse as a number, so OK must refuse it and leave the dialog showing.
		edit.setText("12h");
		dialog.findViewById(R.id.btnSaveOK).performClick();
		assertTrue(dialog.isShowing());
		edit.setText("876.3");
		dialog.findViewById(R.id.btnSaveOK).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(BcmStandIn.until(() -> bcm.getGeneratorHours() == 876.3f, 3000));
		assertEquals(1, bcm.count(0x36));
		assertEquals("Set Generator Hour Meters", ShadowToast.getTextOfLatestToast());

		admin.findViewById(R.id.btnClearHourMeters).performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnClear).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(BcmStandIn.until(() -> bcm.getGeneratorHours() == 0f, 3000));
		// Clear sends a 0x2F frame whose byte at index 4 must be 1.
		assertEquals(1, bcm.last(0x2F)[4]);
		assertEquals("Clear Generator Hour Meters", ShadowToast.getTextOfLatestToast());
	}
}
