/*
 * The start: runs the app as Android starts it, with Robolectric as the host. Run it with
 *   mvn -q test -Dtest=PanelStart
 * It does the host's part (PanelHost), powers up the BCM stand-in as the chosen BCM, launches
 * MainActivity, accepts the license on a first start and prints what the main panel shows once it
 * has connected to the BCM and shown its values.
 */
package com.elsalia.dc;

import android.widget.Button;
import android.widget.TextView;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PanelStart
{
	@Test
	public void start()
	{
		BcmStandIn.attach(PanelHost.setUp());
		PanelHost.chooseBcm(BcmStandIn.ADDRESS);
		ActivityController<MainActivity> main = PanelHost.launch();

		ActivityController<LicenseActivity> license = PanelHost.follow(main.get(), LicenseActivity.class);
		System.out.println("== " + license.get().getClass().getSimpleName());
		System.out.println(PanelHost.screenText(license.get()));
		((Button) license.get().findViewById(R.id.btnAccept)).performClick();
		license.pause().stop().destroy();

		main.pause().resume();
		final TextView battery = (TextView) main.get().findViewById(R.id.txtBatteryValue);
		BcmStandIn.until(() -> battery.getText().toString().endsWith("VDC"), 10000);
		System.out.println("== " + main.get().getClass().getSimpleName());
		System.out.println(PanelHost.screenText(main.get()));
	}
}
