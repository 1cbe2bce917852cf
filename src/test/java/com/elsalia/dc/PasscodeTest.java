package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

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
	public void theFirstConnectSetsAPasscodeThatTheSettingsDialogAsksForAndDisables()
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		MainActivity main = BcmPanel.connected(bcm);
		ReadStoreManager rsm = ReadStoreManager.getInstance();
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
		assertNull(rsm.getPasscodeChar());
		SetupScreens.type(passcode, "1234");
		SetupScreens.type(passcode, "1234");
		assertEquals("1234", rsm.getPasscodeChar());
		assertTrue(passcode.isFinishing());
		create.pause().stop().destroy();

		// Setup's passcode button asks for it, refusing a wrong one
		SetupActivity setup = SetupScreens.openSetup(main).get();
		setup.findViewById(R.id.btnLock).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Enter Passcode", ((TextView) ask.findViewById(R.id.txtPassLabel)).getText().toString());
		SetupScreens.type(ask, "4321");
		assertTrue(ask.isShowing());
		SetupScreens.type(ask, "1234");
		assertFalse(ask.isShowing());
		Dialog settings = ShadowDialog.getLatestDialog();
		assertEquals("Passcode (On)", ((TextView) settings.findViewById(R.id.txtPasscode)).getText().toString());

		// Change Passcode's keypad can switch the passcode off
		settings.findViewById(R.id.btnEdit).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		Button btnDisable = (Button) change.findViewById(R.id.btnDisable);
		assertEquals("Disable", btnDisable.getText().toString());
		btnDisable.performClick();
		assertFalse(rsm.getPasscodeSwitch());

		// switched off, the settings open without asking
		setup.findViewById(R.id.btnLock).performClick();
		settings = ShadowDialog.getLatestDialog();
		assertEquals("Passcode (Off)", ((TextView) settings.findViewById(R.id.txtPasscode)).getText().toString());
	}

	private static String label(PasscodeActivity act)
	{
		return ((TextView) act.findViewById(R.id.txtPassLabel)).getText().toString();
	}
}
