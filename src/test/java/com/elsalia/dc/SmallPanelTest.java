package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.elsalia.bt.DCControl;
import com.elsalia.function.SysgptSetup;
import com.elsalia.stubs.BcmStandIn;
import com.elsalia.stubs.ShadowUartControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUartControl.class, instrumentedPackages = "com.elsalia.bt", qualifiers = "w480dp-h272dp-mdpi")
public class SmallPanelTest
{
	@Test
	public void the480x272BoardRunsTheSmallPanelOverTheUartWithItsKeys() throws Exception
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		final MainActivity main = PanelHost.launchAccepted().get();
		assertEquals(SysgptSetup.VERSION_JRVCS105, SysgptSetup.getHWVersion());
		assertTrue(BcmStandIn.until(() -> DCControl.getInstance().isBCMConnected(), 3000));
		assertEquals(7, bcm.getUartBaud());
		final TextView battery = (TextView) main.findViewById(R.id.txtBatteryValue);
		assertTrue(BcmStandIn.until(() -> battery.getText().toString().equals("12.6 VDC"), 3000));
		// two frames read from the UART while the UI thread is busy: each is shown
		bcm.setBattery(12.1f);
		bcm.setTank(0, 2);
		// The sleep lets both frames arrive before any looper task runs; run(50) then processes
		// them, and the battery must show the later value.
		Thread.sleep(300);
		BcmStandIn.run(50);
		assertEquals("12.1 VDC", battery.getText().toString());

		// BUTTON_3 switches the interior light
		key(main, KeyEvent.KEYCODE_BUTTON_3);
		assertTrue(BcmStandIn.until(() -> bcm.isOn(4), 3000));

		// BUTTON_4: list, then setup; BUTTON_1: back to the panel
		View list = main.findViewById(R.id.listitem);
		View panel = main.findViewById(R.id.layADCLine);
		key(main, KeyEvent.KEYCODE_BUTTON_4);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, panel.getVisibility());
		key(main, KeyEvent.KEYCODE_BUTTON_4);
		// The second BUTTON_4 starts SetupActivity instead of changing views; its intent is only
		// read, not followed.
		Intent setup = shadowOf(main).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
		key(main, KeyEvent.KEYCODE_BUTTON_1);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, panel.getVisibility());
		// BUTTON_1 also returns the screen mode to 0, along with restoring the views.
		assertEquals(0, SysgptSetup.getScreenMode());

		// on other screens BUTTON_1 returns to the panel and BUTTON_2 goes back
		BcmListActivity other = Robolectric.buildActivity(BcmListActivity.class).setup().get();
		key(other, KeyEvent.KEYCODE_BUTTON_1);
		Intent back = shadowOf(other).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(other.isFinishing());
		BcmListActivity other2 = Robolectric.buildActivity(BcmListActivity.class).setup().get();
		key(other2, KeyEvent.KEYCODE_BUTTON_2);
		assertTrue(other2.isFinishing());
		assertNotNull(bcm.last(0x05));
	}

	private static void key(android.app.Activity act, int nKey)
	{
		// Calls onKeyDown directly, skipping view dispatch, so only the activity's own key
		// handling is tested.
		act.onKeyDown(nKey, new KeyEvent(KeyEvent.ACTION_DOWN, nKey));
	}
}
