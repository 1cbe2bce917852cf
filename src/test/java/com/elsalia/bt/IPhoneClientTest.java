/*
 * Drives the panel's iPhone side over Robolectric Bluetooth sockets. One test links an
 * authenticated iPhone as client 0 and rebuilds the floor plan from the packets it is sent. It
 * then checks that a second iPhone is refused. The other test runs iOSAccept alone with an
 * iOSDevice that only records the socket handed to it, and shows that shutting the listener does
 * not close that socket.
 */
package com.elsalia.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.elsalia.dc.PanelHost;
import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;
import com.elsalia.stubs.ShadowAppleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppleService.class)
public class IPhoneClientTest
{
	@Test
	public void anAuthenticatedIPhoneIsClientZeroGetsThePlanInChunksAndASecondIsRefused() throws Exception
	{
		// The app is set up and the main screen launched first, because the BT service the phones
		// reach belongs to the running panel.
		Application app = PanelHost.setUp();
		PanelHost.launchAccepted();
		// a floor plan as one loaded from a file leaves it: the functions saved under PREFS_PLAN
		SysgptSetup.getCurrentFunctionSetting();
		// The plan is saved under PREFS_PLAN, so getFloorPlanSetting returns the functions the
		// iPhone should be sent.
		SysgptSetup.saveFunctionSetting(SysgptSetup.PREFS_PLAN);
		List<Function> functions = SysgptSetup.getFloorPlanSetting();
		final BTSppService service = DCControl.getInstance().getBTService();

		PhoneLink iphone = PhoneLink.iPhone(service, "Kim's iPhone", "F0:99:B6:00:00:01");
		iphone.authenticate();
		// Client names are set by the panel's threads, so the test polls for the name instead of
		// reading it at once.
		PhoneLink.waitFor("client 0", () -> service.getClientName(0).equals("Kim's iPhone"));
		// Authenticating stores the phone's address as the default iOS device.
		assertEquals("F0:99:B6:00:00:01",
				app.getSharedPreferences(DCControl.BCM_CONTROL, 0).getString(DCControl.DEFAULTIOS, ""));

		// the floor plan comes in packets: 33 00 02, count, index, length, then that part of the plan
		iphone.send(0x33, 0x02, 0x01, 0x00);
		byte[] stream = iphone.receive();
		ByteArrayOutputStream plan = new ByteArrayOutputStream();
		// Each packet is a six-byte header whose byte 5 gives the part's length, so a part of 10
		// bytes moves i on by 16. The mask reads lengths above 127 as positive.
		for (int i = 0; i < stream.length; i += 6 + (stream[i + 5] & 0xFF))
		{
			assertEquals(0x33, stream[i]);
			assertEquals(2, stream[i + 2]);
			plan.write(stream, i + 6, stream[i + 5] & 0xFF);
		}
		byte[] byPlan = plan.toByteArray();
		// In the rebuilt plan, byte 3 holds the function count, and byte 4 holds the length of the
		// first name, which starts at offset 10.
		assertEquals(2, byPlan[2]);
		assertEquals(functions.size(), byPlan[3] & 0xFF);
		assertEquals(functions.get(0).getName(), new String(byPlan, 10, byPlan[4]));

		PhoneLink second = PhoneLink.iPhone(service, "Lee's iPhone", "F0:99:B6:00:00:02");
		// The panel closes the second iPhone's socket and keeps the first as client 0.
		PhoneLink.waitFor("second iPhone refused", second::isClosed);
		assertEquals("Kim's iPhone", service.getClientName(0));
	}

	@Test
	public void closingTheIPhoneListenerLeavesTheLinkItHandedOverOpen() throws Exception
	{
		final BluetoothSocket[] linked = new BluetoothSocket[1];
		// The fake iOSDevice reports itself connected once it holds a socket, and keeps the socket
		// that iOSConnected hands over.
		iOSAccept accept = new iOSAccept(Robolectric.buildActivity(Activity.class).get(), new iOSDevice()
		{
			public boolean isConnectDevice() { return linked[0] != null; }
			public void stopRetry() { }
			public void iOSConnected(BluetoothSocket socket, BluetoothDevice device) { linked[0] = socket; }
			public void writeMFI(byte[] byData) { }
			public void MFIEnable() { }
		}, BluetoothAdapter.getDefaultAdapter());
		accept.init();
		accept.start();
		// Reflection reaches the listener's server socket so a phone can be connected to it.
		BluetoothServerSocket server = ReflectionHelpers.getField(accept, "mmServerSocket");
		shadowOf(server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("F0:99:B6:00:00:01"));
		PhoneLink.waitFor("handed over", () -> linked[0] != null);

		accept.cancel();
		accept.interrupt();		// as on a device, accept() fails once its server socket is closed
		accept.join(5000);
		assertFalse(accept.isAlive());
		// The handed-over socket's shadow must not be in the CLOSED state after the listener
		// stops.
		assertFalse(ReflectionHelpers.getField(shadowOf(linked[0]), "state").toString().equals("CLOSED"));
	}
}
