package com.elsalia.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.elsalia.dc.PanelHost;
import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BcmRelayTest
{
	@Test
	public void phoneFramesPassTheChecksToTheBcmAndItsNotificationsReachEveryPhone() throws Exception
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		PanelHost.chooseBcm(BcmStandIn.ADDRESS);
		PanelHost.launchAccepted();
		assertTrue(BcmStandIn.until(() -> DCControl.getInstance().isBCMConnected(), 5000));
		final BTSppService service = DCControl.getInstance().getBTService();
		PhoneLink pixel = PhoneLink.android(service, 3, "Pixel", "3C:28:6D:00:00:01");
		PhoneLink galaxy = PhoneLink.android(service, 1, "Galaxy", "3C:28:6D:00:00:02");
		PhoneLink.waitFor("two phones", () -> !service.getClientName(2).equals(""));

		// Pixel switches the Tank Heater (trigger 13) on: the BCM gets the frame, cut to its length
		// byte, and does it; Galaxy is told
		pixel.send(0x55, 0x04, 0x0A, 0x01, 0x0D, 0x01, 0x00, 0x00);
		assertTrue(BcmStandIn.until(() -> bcm.isOn(13), 3000));
		assertEquals(6, bcm.last(0x0A).length);
		assertTrue(galaxy.got(0x33, 0x06, 0x00, 0x00, 0x0A, 0x00, 0x0D, 0x01));
		// the log names the phone that sent it
		SystemLog.allWrite();
		String strLog = "";
		for (File log : Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("log_")))
			strLog += new String(Files.readAllBytes(log.toPath()));
		assertTrue(strLog, strLog.contains(" S Pixel 55040A010D01"));

		// the BCM's notifications go to both phones
		bcm.setBattery(12.1f);
		assertTrue(pixel.got(0x55, 0x04, 0x08, 0x00, 12, 1));
		assertTrue(galaxy.got(0x55, 0x04, 0x08, 0x00, 12, 1));

		// Step (0x0C) is a motor, not a switch: Pixel gets the trigger error, the BCM nothing
		int nSwitches = bcm.count(0x0A);
		pixel.send(0x55, 0x04, 0x0A, 0x02, 0x0C, 0x01);
		assertTrue(pixel.got(0x55, 0x06, 0x00, 0x02, 0x0A, 0x00, 0x0C, 0x00));
		assertTrue(pixel.got(0x33, 0x02, 0x04, 0x0C, 0x0A));
		assertEquals(nSwitches, bcm.count(0x0A));

		// while Pixel moves the Step (0x0B), a motor command from Galaxy is refused as busy
		pixel.send(0x55, 0x04, 0x11, 0x03, 0x0B, 0x01);
		assertTrue(BcmStandIn.until(() -> bcm.count(0x11) == 1, 3000));
		galaxy.send(0x55, 0x04, 0x11, 0x04, 0x0B, 0x00);
		assertTrue(galaxy.got(0x33, 0x02, 0x06, 0x00));
		BcmStandIn.run(300);
		assertEquals(1, bcm.count(0x11));
	}
}
