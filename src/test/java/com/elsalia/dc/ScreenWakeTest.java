/*
 * Checks the panel's idle and wake handling on Robolectric's paused main looper, where time passes
 * only when let or screen idles it. After 60 s without touch, the panel must start the power-key
 * launcher activity registered here. A screen-off shorter than the passcode time wakes without a
 * lock screen, while a longer one opens PasscodeActivity, which rejects a wrong code and finishes
 * on the stored one. The last part checks that a receiver closed by closeReceiver is registered
 * again by the next resume.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.garsalix.utility.ReadStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenWakeTest
{
	@Test
	public void aMinuteWithoutTouchClosesTheScreenAndALongSleepLocksIt() throws Exception
	{
		ActivityController<MainActivity> panel = SetupScreens.startPanel(null);
		MainActivity main = panel.get();
		ReadStoreManager.getInstance().setPasscodeChar("2468");
		ComponentName power = new ComponentName("com.android.clickpowerkey", "com.android.clickpowerkey.Main");
		// The activity and a MAIN/LAUNCHER filter are registered so the package manager can
		// resolve the power-key app; the launch is then seen as a started intent.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(power);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(power, launcher);

		// no touch for 60 s: the power-key app is launched to switch the screen off
		let(59);
		// At 59 s nothing has started yet; two more seconds cross the 60 s mark.
		assertNull(shadowOf(main).getNextStartedActivity());
		let(2);
		Intent off = shadowOf(main).getNextStartedActivity();
		assertEquals(power, off.getComponent());
		assertTrue((off.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

		// waking within the passcode time (1 minute) shows no lock screen
		screen(Intent.ACTION_SCREEN_OFF);
		let(30);
		screen(Intent.ACTION_SCREEN_ON);
		assertNull(shadowOf(main).getNextStartedActivity());

		// after a longer sleep the lock screen asks for the passcode
		screen(Intent.ACTION_SCREEN_OFF);
		let(90);
		screen(Intent.ACTION_SCREEN_ON);
		PasscodeActivity lock = PanelHost.follow(main, PasscodeActivity.class).get();
		assertEquals("Enter Passcode", ((TextView) lock.findViewById(R.id.txtPassLabel)).getText().toString());
		SetupScreens.type(lock, "1357");
		assertEquals("Passcode Missmatch", ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		SetupScreens.type(lock, "2468");
		assertTrue(lock.isFinishing());
		assertFalse(PasscodeActivity.sbPasscode);

		// a receiver closed by its screen is attached again by the next resume
		main.closeReceiver();
		panel.pause().resume();
		// Cleared on the application shadow so that intents left from earlier steps cannot satisfy
		// the follow below.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		screen(Intent.ACTION_SCREEN_OFF);
		let(90);
		screen(Intent.ACTION_SCREEN_ON);
		PanelHost.follow(main, PasscodeActivity.class);
	}

	/**
	 * Advances the main looper's clock by nSeconds and runs every task that falls due on the way,
	 * including delayed timers.
	 */
	private static void let(int nSeconds)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(nSeconds));
	}

	private static void screen(String strAction)
	{
		// Sends the action to the receivers the activity registered, then idles so they run before
		// the next assertion.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(strAction));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
