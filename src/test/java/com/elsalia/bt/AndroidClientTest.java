/*
 * Drives one Android phone on channel 2 through the panel's replies: the floor plan in its 6-byte
 * and 8-byte forms, the plan's GUID, a plan saved in the old form, and a switch command while no
 * BCM is linked. It then has the phone leave and checks that a second phone can take the same
 * channel.
 */
package com.elsalia.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elsalia.dc.PanelHost;
import com.elsalia.function.SysgptSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidClientTest
{
	@Test
	public void aPhoneOnChannelThreeGetsThePlanAndGuidIsToldTheBcmIsDownAndCanLeave() throws Exception
	{
		PanelHost.setUp();
		PanelHost.launchAccepted();
		SysgptSetup.getCurrentFunctionSetting();
		SysgptSetup.saveFunctionSetting(SysgptSetup.PREFS_PLAN);
		// This count is what byte 3 of the floor plan reply must hold.
		int nFunctions = SysgptSetup.getFloorPlanSetting().size();
		final BTSppService service = DCControl.getInstance().getBTService();

		PhoneLink phone = PhoneLink.android(service, 2, "Pixel", "3C:28:6D:00:00:03");
		// Channel 2 shows as client 3, because BTSppService numbers Android clients as channel +
		// 1.
		PhoneLink.waitFor("client 3", () -> service.getClientName(3).equals("Pixel"));

		phone.send(0x33, 0x02, 0x01, 0x00);				// floor plan, 6 bytes an entry
		byte[] plan = phone.receive();
		assertEquals(2, plan[2]);
		assertEquals(nFunctions, plan[3] & 0xFF);
		phone.send(0x33, 0x02, 0x08, 0x00);				// floor plan, new form: 8 bytes an entry
		byte[] planNew = phone.receive();
		assertEquals(0x12, planNew[2]);
		// Each entry grows from 6 to 8 bytes, so 5 functions make the new reply 10 bytes longer.
		assertEquals(plan.length + 2 * nFunctions, planNew.length);

		phone.send(0x33, 0x02, 0x07, 0x00);				// the plan's GUID
		byte[] guid = phone.receive();
		assertEquals(0x7F, guid[2]);
		// Byte 3 holds the GUID's length, and its characters start at byte 4.
		assertEquals(SysgptSetup.getFloorPlanGUID(), new String(guid, 4, guid[3]));

		// a plan saved in the old form, without setup flags or tanks, is sent with its tanks added
		RuntimeEnvironment.getApplication().getSharedPreferences(SysgptSetup.PREFS_PLAN, 0).edit().putInt("FunctionCount", 1)
				.putInt("FunId0", SysgptSetup.ID_LIGHT_GROUP1).putBoolean("FunSetup0", false).commit();
		phone.send(0x33, 0x02, 0x01, 0x00);
		// One function was saved, yet the count reads 9 once the tanks are added.
		assertEquals(9, phone.receive()[3]);

		phone.send(0x55, 0x04, 0x0A, 0x01, 0x0C, 0x01);	// a switch command with no BCM linked
		assertArrayEquals(new byte[] { 0x33, 2, 3, 0 }, phone.receive());

		phone.send(0x33, 0x02, 0x05, 0x00);				// the phone leaves
		PhoneLink.waitFor("link ended", phone::isClosed);
		// Once a phone leaves, its client name is empty again.
		assertEquals("", service.getClientName(3));
		// The freed channel listens again, so a new phone is served as client 3.
		PhoneLink.android(service, 2, "Galaxy", "3C:28:6D:00:00:04");
		PhoneLink.waitFor("channel 3 serves again", () -> service.getClientName(3).equals("Galaxy"));
	}
}
