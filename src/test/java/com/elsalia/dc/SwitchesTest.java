package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elsalia.function.SysgptSetup;
import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SwitchesTest
{
	@Test
	public void pumpLightsAndWaterHeaterSwitchAtTheBcmAndShowItsState()
	{
		final BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		MainActivity main = BcmPanel.connected(bcm);

		// items[i] is the BCM item that views[i] switches, so both arrays must keep the same
		// length and order.
		int[] items = { 0, 4, 5, 6 };
		int[] views = { R.id.chkWaterPump, R.id.chkInteriorLight, R.id.chkExteriorLight, R.id.chkSecurityLight };
		for (int i = 0; i < items.length; i++)
		{
			// Copied to a final local so the lambda can capture it.
			final int nItem = items[i];
			main.findViewById(views[i]).performClick();
			assertTrue(BcmStandIn.until(() -> bcm.isOn(nItem), 3000));
		}
		main.findViewById(R.id.chkExteriorLight).performClick();
		assertTrue(BcmStandIn.until(() -> !bcm.isOn(5), 3000));

		// the water heater asks propane / electric / both, then off
		Button heater = (Button) main.findViewById(R.id.btnWaterHeater);
		heater.performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.dialog_btn_electric).performClick();
		// Choosing electric must show on the button as (E).
		assertTrue(BcmStandIn.until(() -> bcm.getWaterHeater() == 2, 3000));
		assertEquals("Water Heater (E)", heater.getText().toString());
		heater.performClick();
		assertTrue(BcmStandIn.until(() -> bcm.getWaterHeater() == 0, 3000));
		heater.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_both).performClick();
		assertTrue(BcmStandIn.until(() -> bcm.getWaterHeater() == 3, 3000));
		assertEquals("Water Heater (B)", heater.getText().toString());

		// a status poll shows what the BCM reports
		bcm.setSwitch(0, false);
		final CheckBox pump = (CheckBox) main.findViewById(R.id.chkWaterPump);
		MainActivity.updateState();
		assertTrue(BcmStandIn.until(() -> !pump.isChecked(), 3000));
		// The poll leaves the heater label set earlier unchanged.
		assertEquals("Water Heater (B)", heater.getText().toString());

		// the travel lock disables the tank heater's switch; its row, bound again once the lock is
		// lifted, switches again
		bcm.setTravelLock(1);
		assertTrue(BcmStandIn.until(() -> SysgptSetup.getDisableState(SysgptSetup.ID_TRIGGER2), 3000));
		ListView list = (ListView) main.findViewById(R.id.listitem);
		int n = list.getPositionForView(BcmPanel.row(main, "Tank Heater"));
		// A fresh view bound from the adapter shows the state the adapter now gives the row under
		// the lock.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(n, null, list);
		assertTrue(!BcmPanel.control(row, CheckBox.class, null).isEnabled());
		bcm.setTravelLock(0);
		MainActivity.updateState();
		assertTrue(BcmStandIn.until(() -> !SysgptSetup.getDisableState(SysgptSetup.ID_TRIGGER2), 3000));
		// Rebinding into the same row view must enable its check box again.
		list.getAdapter().getView(n, row, list);
		assertTrue(BcmPanel.control(row, CheckBox.class, null).isEnabled());
	}
}
