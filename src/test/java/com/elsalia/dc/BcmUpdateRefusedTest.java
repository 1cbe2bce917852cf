package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elsalia.stubs.BcmStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BcmUpdateRefusedTest
{
	private final MaintainHost mHost = new MaintainHost();

	@After
	public void tearDown()
	{
		mHost.cleanUp();
	}

	@Test
	public void aFirmwareFileOfTheWrongSizeIsRefused() throws Exception
	{
		BcmStandIn bcm = MaintainHost.start("sabresd_6dq");
		// At 9 KiB this file is refused, while the 10 KiB and 20 KiB images in the other update
		// tests get through.
		mHost.put("JRVCS1-CM-1.1.bin", new byte[9 * 1024]);
		MaintainActivity act = MaintainHost.open(MaintainActivity.class);

		act.findViewById(R.id.btnBcmUpdate).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveOK).performClick();
		// Gives the update a second of run time before the assertions.
		BcmStandIn.run(1000);

		assertEquals("Update file is incorrect", ShadowToast.getTextOfLatestToast());
		assertTrue(act.findViewById(R.id.btnBcmUpdate).isEnabled());
		assertEquals(0, bcm.count(0x30));
		assertFalse(bcm.isBootloader());
	}
}
