/*
 * The host's part of a start, as the panel's own system provides it: the panel's model and
 * product, Bluetooth switched on with the BLE feature, and BLEService bound. Used by the start
 * example and the tests before MainActivity is launched.
 */
package com.elsalia.dc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.bt.BLEService;
import com.elsalia.bt.DCControl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

public class PanelHost
{
	/** The model MainActivity accepts, as the panel reports it. */
	public static final String MODEL = "SABRESD-MX6DQ";

	/**
	 * Prepares the host for hardware 1 (the default product) and binds BLEService.
	 */
	public static Application setUp()
	{
		return setUp("sabresd_6dq");
	}

	public static Application setUp(String strProduct)
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowBuild.setModel(MODEL);
		ShadowBuild.setProduct(strProduct);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

		BLEService service = Robolectric.setupService(BLEService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BLEService.class), service.onBind(new Intent(app, BLEService.class)));
		return app;
	}

	/**
	 * A BCM chosen on an earlier run: its address stored where BcmListActivity stores it.
	 */
	public static void chooseBcm(String strAddress)
	{
		RuntimeEnvironment.getApplication().getSharedPreferences(DCControl.BCM_CONTROL, 0).edit()
				.putString(DCControl.BCM_ADDRESS, strAddress).commit();
	}

	/**
	 * Launches MainActivity and, on a first start, accepts the license as the user does; the panel
	 * is resumed afterwards.
	 */
	public static ActivityController<MainActivity> launchAccepted()
	{
		ActivityController<MainActivity> main = launch();
		Intent intent = shadowOf(main.get()).peekNextStartedActivity();
		if (intent != null && intent.getComponent() != null
				&& intent.getComponent().getClassName().equals(LicenseActivity.class.getName()))
		{
			ActivityController<LicenseActivity> license = follow(main.get(), LicenseActivity.class);
			((Button) license.get().findViewById(R.id.btnAccept)).performClick();
			license.pause().stop().destroy();
			main.pause().resume();
		}
		return main;
	}

	/**
	 * Launches MainActivity as the launcher does.
	 */
	public static ActivityController<MainActivity> launch()
	{
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Starts the activity that the given one asked for last, as Android would.
	 */
	public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null
				|| !intent.getComponent().getClassName().equals(cls.getName()))
		{
			throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
		}
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/**
	 * The visible text of a screen, one view a line, as a person would read it.
	 */
	public static String screenText(Activity act)
	{
		StringBuilder sb = new StringBuilder();
		collect(act.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb)
	{
		if (v.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
		{
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
			{
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
