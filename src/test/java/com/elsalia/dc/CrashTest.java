/*
 * Checks the uncaught-exception path. A thread that throws leads to an error dialog, and its Clear
 * button empties the SysgptSetup.PREFS_NAME preferences and the stored passcode before the app
 * calls System.exit(0). The test intercepts that call with a security manager so it can inspect
 * the result.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;

import com.elsalia.function.SysgptSetup;
import com.garsalix.utility.ReadStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class CrashTest
{
	@Test
	public void anUncaughtExceptionShowsTheErrorDialogWhoseClearEmptiesTheSettingsBeforeExit() throws Exception
	{
		MainActivity main = SetupScreens.startPanel(null).get();
		// A stored passcode and the License flag give the clear visible work to undo.
		ReadStoreManager.getInstance().setPasscodeChar("2468");
		assertTrue(main.getSharedPreferences(SysgptSetup.PREFS_NAME, 0).getBoolean("License", false));

		// The exception escapes the thread, so the default uncaught-exception handler receives it.
		Thread failing = new Thread(() -> { throw new IllegalStateException("fault"); });
		failing.start();
		failing.join();
		Dialog dialog = null;
		// Polls up to 200 times at 50 ms, 10 s in all, for a dialog that holds btnClose, which
		// tells the error dialog apart from any others.
		for (int i = 0; i < 200 && dialog == null; i++)
		{
			Thread.sleep(50);
			Dialog latest = ShadowDialog.getLatestDialog();
			dialog = (latest != null && latest.findViewById(R.id.btnClose) != null) ? latest : null;
		}
		assertNotNull("no error dialog", dialog);
		assertTrue(dialog.isShowing());

		// the app exits after clearing; the host refuses the exit so the test can look
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
				// Only exitVM permissions are refused; every other check passes, so the rest of
				// the test runs as normal.
				if (perm.getName().startsWith("exitVM"))
				{
					throw new SecurityException(perm.getName());
				}
			}
		});
		try
		{
			dialog.findViewById(R.id.btnClear).performClick();
			fail("the app should exit");
		}
		catch (SecurityException e)
		{
			// exitVM.0 is the permission checked for System.exit(0), so the exit status was zero.
			assertEquals("exitVM.0", e.getMessage());
		}
		finally
		{
			// Removing the manager in finally makes exit work again for later code, even when an
			// assertion fails.
			System.setSecurityManager(null);
		}
		assertTrue(main.getSharedPreferences(SysgptSetup.PREFS_NAME, 0).getAll().isEmpty());
		assertNull(ReadStoreManager.getInstance().getPasscodeChar());
	}
}
