/*
 * Checks the BCM selection flow. With no BCM chosen, the panel shows a warning. A BCM picked from
 * the scan list is stored and connected once the main screen resumes, and its row is then drawn
 * yellow. Clear empties the stored address and drops the link, and a reused row is white again. A
 * list screen that is hidden and shown again registers a new LE scan.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elsalia.bt.DCControl;
import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BcmSelectTest
{
	@Test
	public void aBcmPickedFromTheScanIsStoredAndConnectedAndClearForgetsIt()
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		bcm.setRssi(-71);
		ActivityController<MainActivity> main = PanelHost.launchAccepted();

		// no BCM chosen yet: the not-connected warning
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals(main.get().getString(R.string.NoBCMSelected),
				((TextView) warning.findViewById(R.id.txtAlertTitle)).getText().toString());
		warning.findViewById(R.id.btnDismiss).performClick();

		// Pausing the main screen before leaving it makes its resume start the connection to the
		// newly stored BCM.
		main.pause();
		MaintainActivity maintain = Robolectric.buildActivity(MaintainActivity.class).setup().get();
		maintain.findViewById(R.id.btnBcmSelect).performClick();
		final BcmListActivity select = PanelHost.follow(maintain, BcmListActivity.class).get();
		final ListView list = (ListView) select.findViewById(R.id.listBcm);
		assertTrue(BcmStandIn.until(() -> list.getAdapter().getCount() == 1, 3000));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(BcmStandIn.NAME, ((TextView) row.findViewById(R.id.txtDeviceName)).getText().toString());
		assertEquals("-71dBm", ((TextView) row.findViewById(R.id.txtRssi)).getText().toString());

		// Picking the row stores the BCM address, finishes the list and starts MainActivity.
		list.performItemClick(row, 0, 0);
		assertEquals(BcmStandIn.ADDRESS, select.getSharedPreferences(DCControl.BCM_CONTROL, 0)
				.getString(DCControl.BCM_ADDRESS, null));
		assertTrue(select.isFinishing());
		Intent back = shadowOf(select).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

		main.resume();
		assertTrue(BcmStandIn.until(() -> DCControl.getInstance().isBCMConnected(), 5000));
		assertTrue(BcmStandIn.until(() -> bcm.count(0x05) > 0, 3000));
		View linked = list.getAdapter().getView(0, null, list);
		// The row of the connected BCM, built again, is drawn yellow.
		assertEquals(Color.YELLOW, ((TextView) linked.findViewById(R.id.txtDeviceName)).getCurrentTextColor());

		// clear forgets the choice and drops the link; a list left and shown again scans again
		main.pause();
		ActivityController<BcmListActivity> list2 = Robolectric.buildActivity(BcmListActivity.class).setup();
		// A stop and restart takes the screen through the hidden-then-shown path, after which
		// scanning is on again.
		list2.pause().stop().restart().start().resume();
		assertTrue(((CheckBox) list2.get().findViewById(R.id.chkdevicescan)).isChecked());
		// A registered LE scan callback shows the scan really started, beyond the checked box.
		assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		BcmListActivity select2 = list2.get();
		select2.findViewById(R.id.btndeviceclear).performClick();
		// Clear empties both the live address and the stored one, and finishes the screen.
		assertEquals("", DCControl.getInstance().getBCMAddress());
		assertEquals("", select2.getSharedPreferences(DCControl.BCM_CONTROL, 0).getString(DCControl.BCM_ADDRESS, null));
		assertTrue(select2.isFinishing());
		// the connected device's row, reused for a device no longer connected, is white again
		list.getAdapter().getView(0, linked, list);
		assertEquals(Color.WHITE, ((TextView) linked.findViewById(R.id.txtDeviceName)).getCurrentTextColor());
		// Dropping the link happens on the BT threads, so the test waits for it.
		assertTrue(BcmStandIn.until(() -> !bcm.isLinkUp(), 3000));
	}
}
