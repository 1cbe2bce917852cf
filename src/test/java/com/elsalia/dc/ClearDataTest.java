package com.elsalia.dc;

import static com.elsalia.dc.MaintainHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.elsalia.function.SysgptSetup;
import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ClearDataTest
{
	@Test
	public void clearAllDataEmptiesTheSettingsResetsTheBcmAndRestarts()
	{
		final BcmStandIn bcm = MaintainHost.start("sabresd_6dq");
		MaintainActivity act = MaintainHost.open(MaintainActivity.class);
		// One value in a named file and one in the default preferences give the clear something to
		// remove in both kinds of store.
		act.getSharedPreferences("FloorPlanSetting", 0).edit().putString("FloorPlanName", "Coach 30").commit();
		PreferenceManager.getDefaultSharedPreferences(act).edit().putInt("Brightness", 80).commit();

		act.findViewById(R.id.btnMaintainTool).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Clear All Data?", text(dialog.findViewById(R.id.btnTitle)));
		dialog.findViewById(R.id.btnSaveOK).performClick();

		// Every file named here must be empty afterwards, including ones the test never wrote to.
		for (String strName : new String[] {"FunctionSettingFile", "FunctionFloorPlan", "FloorPlanSetting", "DCSetting", "LOGFILE"})
		{
			assertTrue(strName, act.getSharedPreferences(strName, 0).getAll().isEmpty());
		}
		assertTrue(PreferenceManager.getDefaultSharedPreferences(act).getAll().isEmpty());
		assertTrue(BcmStandIn.until(() -> bcm.last(0x2F) != null, 3000));
		assertEquals(0, bcm.last(0x2F)[4]);
		// MainActivity, brought forward, restarts the app when it sees the exit flag
		assertTrue(SysgptSetup.isExit());
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// Tests the single flag bit, because other flags may be set as well.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
