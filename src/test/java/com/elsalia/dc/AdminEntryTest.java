/*
 * Checks the admin entry path from the maintenance screen. The admin passcode typed on the
 * dialog's keys closes the dialog and opens AdminActivity. The calibrator button there starts
 * nothing until the calibrator package is installed, and then starts it in a new task.
 */
package com.elsalia.dc;

import static com.elsalia.dc.MaintainHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdminEntryTest
{
	@Test
	public void theAdminPasscodeOpensAdminWhoseCalibratorLaunchesWhenInstalled()
	{
		MaintainHost.start("sabresd_6dq");
		MaintainActivity maintain = MaintainHost.open(MaintainActivity.class);

		maintain.findViewById(R.id.btnAdmin).performClick();
		Dialog passcode = ShadowDialog.getLatestDialog();
		assertEquals("Enter Admin Passcode", text(passcode.findViewById(R.id.txtPassLabel)));
		// The four key presses must complete the admin passcode; no enter key is pressed.
		for (int nKey : new int[] {R.id.btnKey4, R.id.btnKey3, R.id.btnKey6, R.id.btnKey9})
		{
			passcode.findViewById(nKey).performClick();
		}
		assertFalse(passcode.isShowing());
		AdminActivity admin = PanelHost.follow(maintain, AdminActivity.class).get();

		admin.findViewById(R.id.btnCalibrator).performClick();
		// With the package missing, the click starts no activity.
		assertNull(shadowOf(admin).getNextStartedActivity());
		MaintainHost.installApp("org.openaos.tscalibrator");
		admin.findViewById(R.id.btnCalibrator).performClick();
		Intent intent = shadowOf(admin).getNextStartedActivity();
		assertEquals("org.openaos.tscalibrator", intent.getComponent().getPackageName());
		// The calibrator is launched with FLAG_ACTIVITY_NEW_TASK set.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
