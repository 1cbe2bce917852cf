/*
 * Checks that the panel does not link to the chosen BCM while it advertises at -90 dBm for two
 * seconds, then links within three seconds once its advertised signal is raised to -86 dBm.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertTrue;

import com.elsalia.bt.DCControl;
import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeakSignalTest
{
	@Test
	public void theChosenBcmIsConnectedOnlyOnceItsSignalReachesMinus86dBm()
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		bcm.setRssi(-90);
		PanelHost.chooseBcm(BcmStandIn.ADDRESS);
		PanelHost.launchAccepted();
		BcmStandIn.run(2000);
		assertTrue(!DCControl.getInstance().isBCMConnected());
		assertTrue(!bcm.isLinkUp());

		// The next advertisement carries this RSSI.
		bcm.setRssi(-86);
		assertTrue(BcmStandIn.until(() -> DCControl.getInstance().isBCMConnected(), 3000));
	}
}
