package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.elsalia.bt.SysgptCommand;
import com.elsalia.stubs.BcmStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BcmUpdateFailTest
{
	private final MaintainHost mHost = new MaintainHost();

	@After
	public void tearDown()
	{
		mHost.cleanUp();
	}

	@Test
	public void aLinkLostDuringTheUpdateEndsInTheFailureAlert() throws Exception
	{
		final BcmStandIn bcm = MaintainHost.start("sabresd_6dq");
		mHost.put("JRVCS1-CM-1.1.bin", new byte[20 * 1024]);
		MaintainActivity act = MaintainHost.open(MaintainActivity.class);
		act.findViewById(R.id.btnBcmUpdate).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveOK).performClick();

		// Waiting for more than 100 received frames means the link is cut during the transfer, not
		// before it starts.
		assertTrue(BcmStandIn.until(() -> bcm.received().size() > 100, 30000));
		bcm.leaveRange();

		// Polls for up to 20 s for an alert with the failure title, so an earlier, unrelated alert
		// cannot satisfy the wait.
		assertTrue(BcmStandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "BCM Update Failed".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 20000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update Failed, Contact Support Staff.", shadowOf(alert).getMessage().toString());
		// After the failure, no image was flashed, download mode is off and the update button is
		// enabled again for a retry.
		assertNull(bcm.getFlashedImage());
		assertFalse(SysgptCommand.mbDownloadMode);
		assertTrue(act.findViewById(R.id.btnBcmUpdate).isEnabled());
		// Idling the main looper after the click lets the dismissal run before isShowing is
		// checked.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MaintainHost.idle();
		assertFalse(alert.isShowing());
	}
}
