/*
 * Exercises the Bluetooth screen layout in which headers and devices share one ListView. The rows
 * helper reads that list back as one string joined with '|': header rows by tvTitle, device rows
 * by txtDevice. The test links a bonded phone as client 1 and lets discovery report a second phone
 * twice. It then pairs the second phone with a tap and unpairs the first after a Yes, which also
 * drops its client.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elsalia.bt.BTSppService;
import com.elsalia.bt.DCControl;
import com.elsalia.bt.PhoneLink;
import com.elsalia.stubs.ShadowUartControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * instrumentedPackages has Robolectric instrument com.elsalia.bt, so ShadowUartControl can apply
 * to classes there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUartControl.class, instrumentedPackages = "com.elsalia.bt")
public class BtListSmallTest
{
	/**
	 * The screen's single list, kept in a field so that row and rows can read it.
	 */
	private ListView mList;

	@Test
	public void listsBondedAndFoundPhonesPairsAFoundOneAndUnpairsABondedOne() throws Exception
	{
		Application app = PanelHost.setUp("jrvcs105");
		PanelHost.launchAccepted();
		final BTSppService service = DCControl.getInstance().getBTService();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Pixel is bonded and linked as client 1
		PhoneLink pixelLink = PhoneLink.android(service, 0, "Pixel", "3C:28:6D:00:00:01");
		// Pixel comes from the PhoneLink, so the device that is bonded here is the same one the
		// service has linked.
		BluetoothDevice pixel = pixelLink.device;
		shadowOf(pixel).setCreatedBond(true);
		shadowOf(pixel).setBondState(BluetoothDevice.BOND_BONDED);
		// Putting Pixel in the adapter's bonded set is what puts it under Paired Devices in the
		// first rows check.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(pixel)));
		// Waits until the service has named client 1, so the screen opens with the link already
		// up.
		PhoneLink.waitFor("client 1", () -> service.getClientName(1).equals("Pixel"));

		BtListActivity act = Robolectric.buildActivity(BtListActivity.class).setup().get();
		mList = (ListView) act.findViewById(R.id.listDevice);
		Button btnScan = (Button) act.findViewById(R.id.btnScan);
		// Opening the screen starts discovery, and the scan button reads Scanning.
		assertTrue(adapter.isDiscovering());
		assertEquals("Scanning", btnScan.getText().toString());
		// Expected rows: a header, Pixel as name, newline and address, a second header, and no
		// found devices yet.
		assertEquals("Paired Devices:|Pixel\n3C:28:6D:00:00:01|Unpaired Devices:|", rows());

		// discovery finds Moto, once however often it is reported
		BluetoothDevice moto = adapter.getRemoteDevice("3C:28:6D:00:00:02");
		shadowOf(moto).setName("Moto");
		for (int i = 0; i < 2; i++)
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, moto));
		// The broadcasts are delivered when the main looper idles; Moto appears once even though
		// it was reported twice.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Paired Devices:|Pixel\n3C:28:6D:00:00:01|Unpaired Devices:|Moto\n3C:28:6D:00:00:02|", rows());

		// a tap on Moto stops discovery and pairs it; once bonded it moves to the paired rows
		shadowOf(moto).setCreatedBond(true);
		// Row 3 is Moto: rows 0 and 2 are headers and row 1 is Pixel.
		row(3).performClick();
		assertFalse(adapter.isDiscovering());
		assertEquals("Scan", btnScan.getText().toString());
		assertEquals(BluetoothDevice.BOND_BONDED, moto.getBondState());
		// The test adds Moto to the bonded set and announces the change, then gives the screen a
		// second of looper time to rebuild.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(pixel, moto)));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, moto));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Four rows: two headers and two paired phones.
		assertEquals(4, mList.getAdapter().getCount());
		// The bonded set is a HashSet, so the order of Pixel and Moto is not fixed; only
		// membership is checked here, and the tap below finds Pixel's row by looking at the text.
		assertTrue(rows().startsWith("Paired Devices:|") && rows().contains("Moto") && rows().endsWith("|Unpaired Devices:|"));

		// a tap on Pixel asks first; Yes drops its client and removes its bond
		row(rows().startsWith("Paired Devices:|Pixel") ? 1 : 2).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnYes).performClick();
		assertFalse(dialog.isShowing());
		// An empty name shows that client 1 was dropped; waitFor then waits for the link itself to
		// close.
		assertEquals("", service.getClientName(1));
		PhoneLink.waitFor("Pixel's link closed", pixelLink::isClosed);
		assertEquals(BluetoothDevice.BOND_NONE, pixel.getBondState());
	}

	/**
	 * Builds a fresh view for row i and returns its txtDevice view. For a header row that view is
	 * missing, so this returns null.
	 */
	private TextView row(int i)
	{
		return (TextView) mList.getAdapter().getView(i, null, mList).findViewById(R.id.txtDevice);
	}

	/**
	 * Joins each row's text with a trailing '|', using the tvTitle text when the row has one and
	 * the device text otherwise. An empty list gives an empty string.
	 */
	private String rows()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mList.getAdapter().getCount(); i++)
		{
			TextView title = (TextView) mList.getAdapter().getView(i, null, mList).findViewById(R.id.tvTitle);
			sb.append(title != null ? title.getText() : row(i).getText()).append('|');
		}
		return sb.toString();
	}
}
