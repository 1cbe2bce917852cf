/*
 * Walks the small panel (product jrvcs105) through its tabbed setup with the UART shadow in place.
 * After the BCM connects, the first passcode is created by typing it twice. Pressing BUTTON_4
 * twice opens setup, whose passcode tab shows an error label on a wrong code and the operator
 * layout on the right one. From there each tab closes the current screen and opens the next: info
 * loads dcinfo.htm, and maintain shows the error label for the operator passcode and finishes on
 * 5391 before MaintainActivity starts.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.elsalia.bt.DCControl;
import com.elsalia.stubs.BcmStandIn;
import com.elsalia.stubs.ShadowUartControl;
import com.garsalix.utility.ReadStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUartControl.class, instrumentedPackages = "com.elsalia.bt")
public class SetupSmallTest
{
	@Test
	public void theSmallPanelsTabsLeadToThePasscodeOperatorInfoAndEngineerScreens()
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp("jrvcs105"));
		MainActivity main = PanelHost.launchAccepted().get();
		// Waits up to 3 s for DCControl to report the link, since the passcode screen followed
		// next belongs to the first connect.
		assertTrue(BcmStandIn.until(() -> DCControl.getInstance().isBCMConnected(), 3000));

		// the first connect's new passcode, on the small keypad
		PasscodeActivity create = PanelHost.follow(main, PasscodeActivity.class).get();
		SetupScreens.type(create, "2468");
		SetupScreens.type(create, "2468");
		// Two matching entries store the code, which later steps use as the operator passcode.
		assertEquals("2468", ReadStoreManager.getInstance().getPasscodeChar());

		// BUTTON_4 twice: the list, then setup; its passcode tab asks for the passcode
		main.onKeyDown(KeyEvent.KEYCODE_BUTTON_4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_4));
		main.onKeyDown(KeyEvent.KEYCODE_BUTTON_4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_4));
		SetupActivity setup = PanelHost.follow(main, SetupActivity.class).get();
		setup.findViewById(R.id.chkPasscode).performClick();
		SetupPasscodeActivity pass = PanelHost.follow(setup, SetupPasscodeActivity.class).get();
		assertEquals("Enter Passcode", label(pass));
		SetupScreens.type(pass, "1357");
		// A wrong code keeps the prompt and shows the error label instead of the operator layout.
		assertEquals(View.VISIBLE, pass.findViewById(R.id.txtErrLabel).getVisibility());
		SetupScreens.type(pass, "2468");
		assertEquals(View.VISIBLE, pass.findViewById(R.id.layoutOperator).getVisibility());
		assertEquals(View.INVISIBLE, pass.findViewById(R.id.layoutPasscode).getVisibility());

		// the info tab shows dcinfo.htm
		InfoActivity info = next(pass, R.id.chkInfo, InfoActivity.class);
		assertEquals("file:///android_asset/dcinfo.htm", shadowOf((WebView) info.findViewById(R.id.webviewInfo)).getLastLoadedUrl());

		// the maintain tab wants the engineer passcode before maintenance opens
		pass = next(info, R.id.chkMaintain, SetupPasscodeActivity.class);
		assertEquals("Enter Engineer Passcode", label(pass));
		SetupScreens.type(pass, "2468");
		assertEquals(View.VISIBLE, pass.findViewById(R.id.txtErrLabel).getVisibility());
		SetupScreens.type(pass, "5391");
		assertTrue(pass.isFinishing());
		PanelHost.follow(pass, MaintainActivity.class);
	}

	private static String label(Activity act)
	{
		// Returns the prompt trimmed of surrounding whitespace, so the assertions compare the bare
		// words.
		return ((TextView) act.findViewById(R.id.txtPassLabel)).getText().toString().trim();
	}

	/** Taps a tab, which closes this screen and opens the next. */
	private static <T extends Activity> T next(Activity act, int nTab, Class<T> cls)
	{
		act.findViewById(nTab).performClick();
		// isFinishing shows that the tab replaced this screen rather than stacking the next one on
		// top of it.
		assertTrue(act.isFinishing());
		return PanelHost.follow(act, cls).get();
	}
}
