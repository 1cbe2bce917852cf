/*
 * Checks that Setup's Maintain button asks for the engineer passcode. A wrong code gets a toast
 * and the dialog stays open; the right code closes the dialog, and PanelHost.follow is then given
 * MaintainActivity as the next screen.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineerTest
{
	@Test
	public void setupsMaintainButtonOpensMaintenanceOnlyForTheEngineerPasscode()
	{
		MainActivity main = SetupScreens.startPanel(null).get();
		SetupActivity setup = SetupScreens.openSetup(main).get();

		setup.findViewById(R.id.btnMaintain).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Enter Engineer Passcode", ((TextView) dialog.findViewById(R.id.txtPassLabel)).getText().toString());
		// A wrong code leaves the dialog showing, so a second attempt can be typed into the same
		// dialog.
		SetupScreens.type(dialog, "1234");
		assertEquals("Passcode Missmatch", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		SetupScreens.type(dialog, "5391");
		assertFalse(dialog.isShowing());
		PanelHost.follow(setup, MaintainActivity.class);
	}
}
