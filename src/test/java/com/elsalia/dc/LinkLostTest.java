package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.elsalia.bt.DCControl;
import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LinkLostTest
{
	@Test
	public void aLostLinkShowsTheConnectProgressStopsPollingAndComesBack()
	{
		final BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		BcmPanel.connected(bcm);

		bcm.leaveRange();
		assertTrue(BcmStandIn.until(() -> !DCControl.getInstance().isBCMConnected(), 3000));
		assertTrue(BcmStandIn.until(() -> ShadowDialog.getLatestDialog().isShowing(), 3000));
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Connecting to BCM", ((TextView) progress.findViewById(R.id.txtProgressTitle)).getText().toString());
		int nPolls = bcm.count(0x05);
		BcmStandIn.run(6000);
		assertEquals(nPolls, bcm.count(0x05));

		bcm.enterRange();
		assertTrue(BcmStandIn.until(() -> DCControl.getInstance().isBCMConnected(), 5000));
		assertTrue(BcmStandIn.until(() -> !progress.isShowing(), 3000));
		// After reconnecting, 5.5 s must bring at least two more 0x05 frames than before the loss.
		BcmStandIn.run(5500);
		assertTrue(bcm.count(0x05) >= nPolls + 2);
	}
}
