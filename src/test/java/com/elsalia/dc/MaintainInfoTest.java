package com.elsalia.dc;

import static com.elsalia.dc.MaintainHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaintainInfoTest
{
	@Test
	public void showsDeviceVersionsAndPlanWithTheFirmwareTheBcmReports()
	{
		final BcmStandIn bcm = MaintainHost.start("sabresd_6dq");
		bcm.setFirmware(2, 3, 7);
		// The name goes into the FloorPlanSetting preferences before the screen opens, so the
		// screen can show it.
		MaintainHost.sMain.get().getSharedPreferences("FloorPlanSetting", 0).edit().putString("FloorPlanName", "Coach 30").commit();
		// Counting before the screen opens lets the later check attribute exactly one 0x03 frame
		// to the screen itself.
		final int nQueries = bcm.count(0x03);

		final MaintainActivity act = MaintainHost.open(MaintainActivity.class);

		assertTrue(BcmStandIn.until(() -> text(act, R.id.txtBcmVersion).equals("BCM Version:  2.3.07"), 3000));
		assertEquals(nQueries + 1, bcm.count(0x03));
		assertEquals("BCM Device: " + BcmStandIn.ADDRESS, text(act, R.id.txtBcmDevice));
		assertEquals("App Version:  1.0", text(act, R.id.txtAppVersion));
		assertEquals("Floor Plan:  Coach 30", text(act, R.id.txtFloorPlan));
		assertEquals("DC Version:  " + Build.DISPLAY, text(act, R.id.txtdcfirmVersion));
	}
}
