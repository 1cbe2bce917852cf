/*
 * Walks a first start through the license screen and then into Setup's Info page. Dismissing the
 * license only raises an alert; once that alert is acknowledged, the license screen is still open.
 * Accepting the license and resuming MainActivity lets Setup open, and its Info button shows a
 * bundled asset page. On that page KEYCODE_BUTTON_2 first steps back through the WebView history
 * and closes the screen only when no history is left.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class InfoLicenseTest
{
	@Test
	public void dismissingTheLicenseOnlyAlertsAndInfoShowsItsPageUntilButton2() throws Exception
	{
		PanelHost.setUp();
		ActivityController<MainActivity> main = PanelHost.launch();
		ActivityController<LicenseActivity> license = PanelHost.follow(main.get(), LicenseActivity.class);
		license.get().findViewById(R.id.btnDismiss).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The system can not boot", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the dismissal the click posted, so isShowing reflects the click.
		ShadowLooper.idleMainLooper();
		assertFalse(alert.isShowing());
		// The dismiss path must leave the license screen running; only btnAccept moves on.
		assertFalse(license.get().isFinishing());
		license.get().findViewById(R.id.btnAccept).performClick();
		// Pausing and resuming MainActivity brings the panel back after the license, as
		// PanelHost.launchAccepted also does.
		main.pause().resume();

		SetupActivity setup = SetupScreens.openSetup(main.get()).get();
		setup.findViewById(R.id.btnInfo).performClick();
		InfoActivity info = PanelHost.follow(setup, InfoActivity.class).get();
		assertEquals("file:///android_asset/dcinfo.htm", shadowOf((WebView) info.findViewById(R.id.webviewInfo)).getLastLoadedUrl());
		try (InputStream in = info.getAssets().open("dcinfo.htm"))
		{
			// The \A delimiter makes next() return the whole asset, so the check covers the entire
			// page text.
			assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("Passcode"));
		}
		// with the page focused, BUTTON_2 first steps back through its history, then closes
		WebView page = (WebView) info.findViewById(R.id.webviewInfo);
		// With history reported, BUTTON_2 must call goBack exactly once and leave the screen
		// running.
		shadowOf(page).setCanGoBack(true);
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_2));
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(info.isFinishing());
		// With no history left, the same key must finish the Info activity.
		shadowOf(page).setCanGoBack(false);
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_2));
		assertTrue(info.isFinishing());
	}
}
