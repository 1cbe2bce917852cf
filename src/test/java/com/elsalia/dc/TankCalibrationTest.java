package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TankCalibrationTest
{
	@Test
	public void showsTheBcmsLevelsAndSendsTheChangedOneAfterSaving()
	{
		final BcmStandIn bcm = MaintainHost.start("sabresd_6dq");
		AdminActivity admin = MaintainHost.open(AdminActivity.class);
		admin.findViewById(R.id.btnADC).performClick();
		final ADCActivity adc = PanelHost.follow(admin, ADCActivity.class).get();

		final List<Spinner> spinners = MaintainHost.spinners(adc);
		assertEquals(7, spinners.size());
		// Spinner 6 showing 100K marks that the BCM's values are in, so the selection below is
		// made after they load.
		assertTrue(BcmStandIn.until(() -> "100K".equals(spinners.get(6).getSelectedItem()), 3000));
		spinners.get(2).setSelection(7);

		MaintainHost.key(adc, KeyEvent.KEYCODE_BUTTON_2);
		Dialog save = ShadowDialog.getLatestDialog();
		save.findViewById(R.id.btnSaveOK).performClick();

		assertTrue(BcmStandIn.until(() -> bcm.getTankCalibration(2) == 7, 3000));
		// Exactly one such frame shows the save sent a single update, not one per spinner.
		assertEquals(1, bcm.count(0x20));
		assertEquals(4, bcm.getTankCalibration(3));
		assertTrue(adc.isFinishing());
	}
}
