/*
 * Checks that a floor plan that cannot be parsed ends in a format-error alert. Dismissing the
 * alert finishes the list screen without storing the plan's name.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.elsalia.stubs.BcmStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanErrorTest
{
	private final MaintainHost mHost = new MaintainHost();

	@After
	public void tearDown()
	{
		mHost.cleanUp();
	}

	@Test
	public void aBrokenFloorPlanEndsInTheErrorDialogAndKeepsThePlan() throws Exception
	{
		MaintainHost.start("sabresd_6dq");
		// The root element is never closed, so parsing cannot complete.
		mHost.put("Broken.xml", "<floorplan><io id=\"Fresh 1\"><populated>Yes</populated></io>".getBytes("UTF-8"));
		final FloorPlanListActivity act = MaintainHost.open(FloorPlanListActivity.class);

		shadowOf((ListView) act.findViewById(R.id.listFloorPlan)).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveOK).performClick();

		// Matches by message text and polls for up to 6 s, since the alert may appear after the
		// confirm click returns.
		assertTrue(BcmStandIn.until(() -> "FloorPlan format Error".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 6000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// The list screen stays open until the alert is confirmed; idling after the click lets the
		// finish run.
		assertFalse(act.isFinishing());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MaintainHost.idle();
		assertTrue(act.isFinishing());
		// With no FloorPlanName stored, the broken plan was not recorded as loaded.
		assertFalse(act.getSharedPreferences("FloorPlanSetting", 0).contains("FloorPlanName"));
	}
}
