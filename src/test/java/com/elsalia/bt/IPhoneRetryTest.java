/*
 * Checks that an authenticated iPhone whose link is lost is forgotten as client 0 and comes back
 * as client 0. This time the panel opens the link itself to the iPhone's service record, and the
 * iPhone authenticates again.
 */
package com.elsalia.bt;

import com.elsalia.dc.PanelHost;
import com.elsalia.stubs.ShadowAppleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppleService.class)
public class IPhoneRetryTest
{
	@Test
	public void anIPhoneThatDropsByItselfIsReachedAgainByThePanel() throws Exception
	{
		PanelHost.setUp();
		PanelHost.launchAccepted();
		final BTSppService service = DCControl.getInstance().getBTService();
		PhoneLink iphone = PhoneLink.iPhone(service, "Kim's iPhone", "F0:99:B6:00:00:01");
		iphone.authenticate();
		PhoneLink.waitFor("client 0", () -> service.getClientName(0).equals("Kim's iPhone"));

		// drop makes the panel's next read fail as on a lost link.
		iphone.drop();
		PhoneLink.waitFor("iPhone gone", () -> service.getClientName(0).equals(""));

		// This socket is the one the panel opens toward the phone's iPhone record, not one
		// accepted by the listener.
		PhoneLink again = PhoneLink.reachedByPanel("F0:99:B6:00:00:01");
		again.authenticate();
		PhoneLink.waitFor("client 0 again", () -> service.getClientName(0).equals("Kim's iPhone"));
	}
}
