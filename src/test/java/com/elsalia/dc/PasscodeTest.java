/*
 * Follows the passcode from the first connect to its removal, reading the stored state from
 * ReadStoreManager throughout. The first connect starts PasscodeActivity, which takes a code and
 * its confirmation and starts over on a mismatch. Setup's lock button then asks for the stored
 * code before showing the passcode settings. There, Change takes a new code twice, and the change
 * keypad's Disable turns the passcode off so the settings open without asking. Clear, after a
 * Sure? dialog, wipes the code and the license flag, marks the app to exit and restarts
 * MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.function.SysgptSetup;
import com.elsalia.stubs.BcmStandIn;
import com.garsalix.utility.ReadStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest
{
	@Test
	public void theFirstConnectSetsAPasscodeThatTheSettingsDialogChangesDisablesAndClears()
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		MainActivity main = BcmPanel.connected(bcm);
		ReadStoreManager rsm = ReadStoreManager.getInstance();
		// Before the first connect no passcode is stored.
		assertNull(rsm.getPasscodeChar());

		// the first connect asks for a new passcode; a mismatched confirmation starts again
		ActivityController<PasscodeActivity> create = PanelHost.follow(main, PasscodeActivity.class);
		PasscodeActivity passcode = create.get();
		assertEquals("Enter New Passcode", label(passcode));
		SetupScreens.type(passcode, "1234");
		assertEquals("Confirm New Passcode", label(passcode));
		SetupScreens.type(passcode, "1243");
		assertEquals("Passcode Missmatch", ShadowToast.getTextOfLatestToast());
		assertEquals("Enter New Passcode", label(passcode));
		// The mismatch stored nothing; the next two entries must match for the code to be saved.
		assertNull(rsm.getPasscodeChar());
		SetupScreens.type(passcode, "1234");
		SetupScreens.type(passcode, "1234");
		assertEquals("1234", rsm.getPasscodeChar());
		assertTrue(passcode.isFinishing());
		// The finished passcode screen is destroyed so the test carries on from MainActivity.
		create.pause().stop().destroy();

		// Setup's passcode button asks for it, refusing a wrong one
		SetupActivity setup = SetupScreens.openSetup(main).get();
		setup.findViewById(R.id.btnLock).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Enter Passcode", ((TextView) ask.findViewById(R.id.txtPassLabel)).getText().toString());
		// A wrong code keeps the ask dialog open; Cancel closes it before the helper asks again
		// with the right code.
		SetupScreens.type(ask, "4321");
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.btnCancel).performClick();
		Dialog settings = passcodeSettings(setup, "1234");

		// Change Passcode takes a new one twice
		settings.findViewById(R.id.btnEdit).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		SetupScreens.type(change, "5555");
		assertEquals("Confirm New Passcode", ((TextView) change.findViewById(R.id.txtPassLabel)).getText().toString());
		SetupScreens.type(change, "5555");
		// The matching confirmation closes the change dialog and stores 5555.
		assertFalse(change.isShowing());
		assertEquals("5555", rsm.getPasscodeChar());

		// its keypad can also switch the passcode off; then the settings open without asking
		settings = passcodeSettings(setup, "5555");
		settings.findViewById(R.id.btnEdit).performClick();
		Button btnDisable = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.btnDisable);
		assertEquals("Disable", btnDisable.getText().toString());
		btnDisable.performClick();
		assertFalse(rsm.getPasscodeSwitch());
		// With the switch off, the lock button opens the settings directly, so the latest dialog
		// is the settings dialog itself.
		setup.findViewById(R.id.btnLock).performClick();
		settings = ShadowDialog.getLatestDialog();
		assertEquals("Passcode (Off)", ((TextView) settings.findViewById(R.id.txtPasscode)).getText().toString());

		// Clear, once sure, wipes the passcode and the license and restarts the panel
		settings.findViewById(R.id.btnClear).performClick();
		Dialog sure = ShadowDialog.getLatestDialog();
		assertEquals("Sure?", ((TextView) sure.findViewById(R.id.btnTitle)).getText().toString());
		sure.findViewById(R.id.btnSaveOK).performClick();
		assertNull(rsm.getPasscodeChar());
		// The default passed to getBoolean is true, so a false result means the License flag was
		// stored as false.
		assertFalse(main.getSharedPreferences(SysgptSetup.PREFS_NAME, 0).getBoolean("License", true));
		assertTrue(SysgptSetup.isExit());
		// Clear restarts MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
		Intent restart = shadowOf(setup).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** Setup's passcode button with the passcode on: asks for it, then shows the settings. */
	private static Dialog passcodeSettings(SetupActivity setup, String strCode)
	{
		setup.findViewById(R.id.btnLock).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		SetupScreens.type(ask, strCode);
		// The right code closes the ask dialog, which leaves the settings dialog as the latest
		// one.
		assertFalse(ask.isShowing());
		Dialog settings = ShadowDialog.getLatestDialog();
		assertEquals("Passcode (On)", ((TextView) settings.findViewById(R.id.txtPasscode)).getText().toString());
		return settings;
	}

	private static String label(PasscodeActivity act)
	{
		// The label line of the passcode screen, which switches between the enter and confirm
		// prompts.
		return ((TextView) act.findViewById(R.id.txtPassLabel)).getText().toString();
	}
}
