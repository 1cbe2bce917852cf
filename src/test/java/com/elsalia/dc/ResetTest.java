package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;

import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;
import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ResetTest
{
	@Test
	public void floorPlanResetRestoresItsFunctionsAndSendsItsTankAndOverCurrentSettings()
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		MainActivity main = BcmPanel.connected(bcm);
		// Takes the passcode screen that the first connect starts off the queue, so it is not
		// mistaken for a screen this test opens.
		shadowOf(main).getNextStartedActivity(); // the first connect's passcode screen

		// a floor plan loaded earlier, stored as FloorPlanThread stores it
		SysgptSetup.clearFloorSetting();
		SysgptSetup.addADCSetting(0, 7);
		// Tank 2 gets -1, so the reset is expected to leave the BCM's calibration for that tank
		// unchanged; nCal2 records that value first.
		SysgptSetup.addADCSetting(2, -1);	// an adc text the loader did not know
		int nCal2 = bcm.getTankCalibration(2);
		SysgptSetup.addOverCurrentSetting(2, 25);
		SysgptSetup.saveOtherSetting();
		SysgptSetup.saveFunctionSetting("FunctionFloorPlan");
		// The rename comes after the save, so only the reset can bring back "Ceiling Light".
		SysgptSetup.getFunction(SysgptSetup.ID_LIGHT_GROUP1).setName("Changed");

		SetupActivity setup = SetupScreens.openSetup(main).get();
		setup.findViewById(R.id.btnDefault).performClick();
		Dialog reset = ShadowDialog.getLatestDialog();
		Button btnFloorPlan = (Button) reset.findViewById(R.id.btnFloorPlan);
		assertTrue(btnFloorPlan.isEnabled());
		btnFloorPlan.performClick();

		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// until polls the condition for up to 10000 ms; the progress dialog closing marks the end
		// of the reset's sending.
		assertTrue(BcmStandIn.until(() -> !progress.isShowing(), 10000));
		assertEquals(7, bcm.getTankCalibration(0));
		assertEquals(nCal2, bcm.getTankCalibration(2));
		assertEquals(25, bcm.getOverCurrentLevel(2));
		Function light = SysgptSetup.getFunction(SysgptSetup.ID_LIGHT_GROUP1);
		assertEquals("Ceiling Light", light.getName());
		assertEquals("Ceiling Light", main.getSharedPreferences(SysgptSetup.PREFS_NAME, 0)
				.getString("FunName" + SysgptSetup.getFunctionIndex(light.getID()), null));
	}
}
