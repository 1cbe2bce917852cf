/*
 * Covers the Bluetooth screen layout with two lists: bonded phones in one list and discovered ones
 * in another. The test checks pairing from the found list and the reuse of a tapped row, then
 * unpairing after a confirmation. It also checks the 300 s discoverable countdown shown on the
 * Discover button, the enable request when Bluetooth is off, and that the screen finishes when
 * Bluetooth is reported as unsupported.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BtListTest
{
	@Test
	public void twoListsPairingUnpairingAndTheDiscoverableCountdown() throws Exception
	{
		Application app = PanelHost.setUp();
		PanelHost.launchAccepted();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Pixel is bonded before the screen opens, so it is in the paired list from the start.
		BluetoothDevice pixel = adapter.getRemoteDevice("3C:28:6D:00:00:01");
		shadowOf(pixel).setName("Pixel");
		shadowOf(pixel).setCreatedBond(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(pixel));

		BtListActivity act = Robolectric.buildActivity(BtListActivity.class).setup().get();
		ListView paired = (ListView) act.findViewById(R.id.lvPariedDevice);
		ListView found = (ListView) act.findViewById(R.id.lvUnPariedDevice);
		Button btnScan = (Button) act.findViewById(R.id.btnScan);
		assertEquals("Pixel\n3C:28:6D:00:00:01", row(paired, 0).getText().toString());

		BluetoothDevice moto = adapter.getRemoteDevice("3C:28:6D:00:00:02");
		shadowOf(moto).setName("Moto");
		// setCreatedBond(true) lets the shadow accept the bond request that the tap below makes.
		shadowOf(moto).setCreatedBond(true);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, moto));
		// When discovery finishes, the button returns to Scan while Moto stays in the found list.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Scan", btnScan.getText().toString());
		assertEquals(1, found.getAdapter().getCount());
		// Nokia is reported after discovery ended and still joins the found list, which then holds
		// Moto and Nokia.
		BluetoothDevice nokia = adapter.getRemoteDevice("3C:28:6D:00:00:03");
		shadowOf(nokia).setName("Nokia");
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nokia));
		shadowOf(Looper.getMainLooper()).idle();
		TextView tapped = row(found, 0);
		tapped.performClick();								// pair Moto
		assertEquals(BluetoothDevice.BOND_BONDED, moto.getBondState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));	// a layout pass
		// Pairing took Moto out of the found list, leaving only Nokia.
		assertEquals(1, found.getCount());
		// the tapped row, reused for Nokia, can be tapped again
		TextView reused = (TextView) found.getAdapter().getView(0, tapped, found);
		// Passing the tapped view as convertView checks that the adapter rebinds a reused view and
		// enables it again, so a row that was tapped once can be tapped again.
		assertEquals("Nokia\n3C:28:6D:00:00:03", reused.getText().toString());
		assertTrue(reused.isEnabled());

		row(paired, 0).performClick();						// unpair Pixel, after Yes
		ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
		// After Yes, Pixel's bond is removed.
		assertEquals(BluetoothDevice.BOND_NONE, pixel.getBondState());

		// Discover asks Android for 300 s of discoverability and counts them down on the button
		Button btnDiscover = (Button) act.findViewById(R.id.btnDiscover);
		btnDiscover.performClick();
		// The discoverable request is recorded rather than shown. receiveResult returns 300 as the
		// result code, which for this request is the number of seconds granted.
		ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
		shadowOf(act).receiveResult(request.intent, 300, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// 300 - 10 = 290. The pattern accepts 290 to 299 in case fewer ticks ran than looper
		// seconds passed.
		assertTrue(btnDiscover.getText().toString(), btnDiscover.getText().toString().matches("End:29\\d"));
		btnDiscover.performClick();							// and a tap ends it
		assertEquals("Discover", btnDiscover.getText().toString());

		// with Bluetooth off the screen asks to enable it; a yes starts no countdown
		shadowOf(adapter).setEnabled(false);
		BtListActivity off = Robolectric.buildActivity(BtListActivity.class).setup().get();
		request = shadowOf(off).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// RESULT_OK here, unlike the 300 sent to the discoverable request, starts no countdown, so
		// the button still reads Discover two seconds later.
		shadowOf(off).receiveResult(request.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("Discover", ((Button) off.findViewById(R.id.btnDiscover)).getText().toString());
		// The screen stays open once Bluetooth has been enabled.
		assertFalse(off.isFinishing());

		// a panel without Bluetooth closes the screen
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// setIsBluetoothSupported is set on the shadow class rather than on one adapter, so it
		// holds for the screen built here, which finishes at once.
		assertTrue(Robolectric.buildActivity(BtListActivity.class).setup().get().isFinishing());
	}

	private static TextView row(ListView list, int i)
	{
		return (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvTitle);
	}
}
