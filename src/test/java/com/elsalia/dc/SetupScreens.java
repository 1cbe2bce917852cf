/*
 * Shared steps of the setup, passcode and info tests: a started panel past its license, and a
 * keypad typed as a person would.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import org.robolectric.android.controller.ActivityController;

public class SetupScreens
{
	/**
	 * Starts MainActivity on the given product (null: hardware 1) and accepts the license.
	 */
	public static ActivityController<MainActivity> startPanel(String strProduct)
	{
		if (strProduct == null)
		{
			PanelHost.setUp();
		}
		else
		{
			PanelHost.setUp(strProduct);
		}
		return PanelHost.launchAccepted();
	}

	/** Opens SetupActivity from the panel's Menu row. */
	public static ActivityController<SetupActivity> openSetup(MainActivity main)
	{
		ListView list = (ListView) main.findViewById(R.id.listitem);
		int nMenu = list.getAdapter().getCount() - 1;
		// the row's buttons carry the row index as their id; the setup button comes first
		list.getAdapter().getView(nMenu, null, list).findViewById(nMenu).performClick();
		return PanelHost.follow(main, SetupActivity.class);
	}

	private static final int[] KEYS = { R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4,
			R.id.btnKey5, R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9 };

	/** Types the digits on a screen's keypad. */
	public static void type(Activity act, String strDigits)
	{
		for (char c : strDigits.toCharArray())
		{
			act.findViewById(KEYS[c - '0']).performClick();
		}
	}

	/** Types the digits on a dialog's keypad. */
	public static void type(Dialog dialog, String strDigits)
	{
		for (char c : strDigits.toCharArray())
		{
			View key = dialog.findViewById(KEYS[c - '0']);
			key.performClick();
		}
	}
}
