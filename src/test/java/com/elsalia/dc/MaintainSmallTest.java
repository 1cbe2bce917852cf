/*
 * Runs the maintenance screen on the "jrvcs105" product, which SysgptSetup reports as hardware
 * version 2; the UART shadow is installed for the com.elsalia.bt classes. This layout has
 * chkMaintain and no btnBcmSelect, and it shows the firmware as 3.1.12. With two firmware files on
 * the stick, the update offers the one named for this hardware. Cancelling that confirmation
 * closes it and leaves the update button enabled.
 */
package com.elsalia.dc;

import static com.elsalia.dc.MaintainHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.elsalia.function.SysgptSetup;
import com.elsalia.stubs.BcmStandIn;
import com.elsalia.stubs.ShadowUartControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUartControl.class, instrumentedPackages = "com.elsalia.bt")
public class MaintainSmallTest
{
	/**
	 * A fresh host per test lets tearDown remove the files this test put on the stick, even when
	 * an assertion fails.
	 */
	private final MaintainHost mHost = new MaintainHost();

	@After
	public void tearDown()
	{
		mHost.cleanUp();
	}

	@Test
	public void theSmallLayoutShowsTheFirmwareOverTheUartAndOffersThisHardwaresFile() throws Exception
	{
		BcmStandIn bcm = MaintainHost.start("jrvcs105");
		assertEquals(2, SysgptSetup.getHWVersion());
		bcm.setFirmware(3, 1, 12);
		// The JRVCS1 file carries the higher version 9.0, yet the confirmation names
		// JRVCS105-CM-1.0.bin. The choice therefore follows the hardware name, not the highest
		// version.
		mHost.put("JRVCS1-CM-9.0.bin", new byte[12 * 1024]);
		mHost.put("JRVCS105-CM-1.0.bin", new byte[12 * 1024]);

		final MaintainActivity act = MaintainHost.open(MaintainActivity.class);

		assertNotNull(act.findViewById(R.id.chkMaintain));
		assertNull(act.findViewById(R.id.btnBcmSelect));
		// The minor number 12 already has two digits, so it shows as "3.1.12".
		assertTrue(BcmStandIn.until(() -> text(act, R.id.txtBcmVersion).equals("BCM Version:  3.1.12"), 3000));
		act.findViewById(R.id.btnBcmUpdate).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Update JRVCS105-CM-1.0.bin ?", text(confirm.findViewById(R.id.btnTitle)));
		confirm.findViewById(R.id.btnSaveCancel).performClick();
		assertFalse(confirm.isShowing());
		assertTrue(act.findViewById(R.id.btnBcmUpdate).isEnabled());
	}
}
