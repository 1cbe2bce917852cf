/*
 * The start: runs the app as Android starts it, with Robolectric as the host. Run it with
 *   mvn -q test -Dtest=PanelStart
 * It does the host's part (PanelHost), launches MainActivity, accepts the license on a first
 * start and prints what the main panel shows.
 */
package com.elsalia.dc;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PanelStart
{
	@Test
	public void start()
	{
		PanelHost.setUp();
		ActivityController<MainActivity> main = PanelHost.launch();

		ActivityController<LicenseActivity> license = PanelHost.follow(main.get(), LicenseActivity.class);
		System.out.println("== " + license.get().getClass().getSimpleName());
		System.out.println(PanelHost.screenText(license.get()));
		((Button) license.get().findViewById(R.id.btnAccept)).performClick();
		license.pause().stop().destroy();

		main.pause().resume();
		ShadowLooper.idleMainLooper();
		System.out.println("== " + main.get().getClass().getSimpleName());
		System.out.println(PanelHost.screenText(main.get()));
	}
}
