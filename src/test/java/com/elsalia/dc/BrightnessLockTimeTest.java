/*
 * Drives two setup dialogs. In the brightness dialog, the seek bar starts at the system
 * brightness, and releasing it writes the new level back and switches the mode to manual. In the
 * lock dialog, reached through the passcode button with the passcode off, the timer choice stores
 * its minutes.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.garsalix.utility.ReadStoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrightnessLockTimeTest
{
	@Test
	public void theSeekBarSetsTheScreenBrightnessAndTheRadioButtonsTheLockMinutes()
	{
		MainActivity main = SetupScreens.startPanel(null).get();
		// Seeding brightness 100 and mode 1 (automatic) lets the test see both values change.
		Settings.System.putInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
		Settings.System.putInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
		SetupActivity setup = SetupScreens.openSetup(main).get();

		// the bar starts at the current brightness; releasing it at three quarters stores that
		setup.findViewById(R.id.btnBrightness).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the dialog's first layout
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.sbBrightness);
		assertEquals(100, bar.getProgress());
		// Gives a point three quarters along the track, inside the padding. For example, a 400 px
		// bar with 16 px padding on each side gives 16 + 368 * 3 / 4 = 292.
		int x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 3 / 4;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same x make a tap that moves the thumb there and releases it;
		// the stored level is then read back.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2, 0));
		int nLevel = Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
		assertEquals(bar.getProgress(), nLevel);
		// 191 is 255 * 3 / 4 rounded down. The tolerance of 3 covers rounding between the touch
		// position and the progress value.
		assertEquals(191, nLevel, 3);
		// The mode reads 0, manual, after the bar has moved.
		assertEquals(0, Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
		dialog.findViewById(R.id.btnOk).performClick();
		assertFalse(dialog.isShowing());

		// with the passcode switched off, the passcode button opens its settings straight away
		ReadStoreManager rsm = ReadStoreManager.getInstance();
		// The passcode switch is turned off before the lock button is clicked.
		rsm.setPasscodeSwitch(false);
		setup.findViewById(R.id.btnLock).performClick();
		// btnTimer in the lock dialog opens the dialog with the time choices.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnTimer).performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		((RadioButton) time.findViewById(R.id.radio3)).performClick();
		// With radio3 chosen, OK stores 10 minutes and closes the dialog.
		time.findViewById(R.id.btnOK).performClick();
		assertEquals(10, rsm.getPasscodeTime());
		assertFalse(time.isShowing());
	}
}
