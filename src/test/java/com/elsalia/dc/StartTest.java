/*
 * Covers a first start: MainActivity opens LicenseActivity, and Accept finishes it and stores
 * License as true in the shared preferences. After a resume, the panel's list must hold the
 * default functions in a fixed order ending with Menu.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;

import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void firstStartShowsLicenseThenThePanelListsTheDefaultFunctions()
	{
		PanelHost.setUp();
		// launch, unlike launchAccepted, leaves the license unanswered so that its screen appears.
		ActivityController<MainActivity> main = PanelHost.launch();

		ActivityController<LicenseActivity> license = PanelHost.follow(main.get(), LicenseActivity.class);
		((Button) license.get().findViewById(R.id.btnAccept)).performClick();
		assertTrue(license.get().isFinishing());
		assertTrue(main.get().getSharedPreferences(SysgptSetup.PREFS_NAME, 0).getBoolean("License", false));

		// The list is read only after this resume, which follows the license screen closing.
		main.pause().resume();
		ListView list = (ListView) main.get().findViewById(R.id.listitem);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Names come from the adapter's Function items rather than row views, so this checks
			// the data order.
			names.add(((Function) list.getAdapter().getItem(i)).getName());
		}
		// the default floor plan's slides, awnings, jacks, light groups and triggers, then Menu
		assertEquals(Arrays.asList("Ceiling Light", "Porch Light", "Awning Light", "Living Room Slide",
				"Bedroom Slide", "Patio Awning", "Hitch", "Rear Jacks", "Step", "Tank Heater", "Menu"), names);
	}
}
