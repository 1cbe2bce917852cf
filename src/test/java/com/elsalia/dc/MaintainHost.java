/*
 * Test-scope help for the maintenance and admin screens: the panel's USB stick at /udisk (files a
 * test puts there are removed afterwards, and the folder too when it was not there before), and the
 * launch of a screen the way the panel reaches it, after MainActivity has started.
 */
package com.elsalia.dc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elsalia.bt.DCControl;
import com.elsalia.stubs.BcmStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MaintainHost
{
	public static final File UDISK = new File(MaintainActivity.APPPATH);

	/** The panel's MainActivity of the last start. */
	public static ActivityController<MainActivity> sMain;

	private final List<File> mFiles = new ArrayList<File>();
	// The folder is removed afterwards when it was not there before (the app's export makes it too).
	private final boolean mbHadDir = UDISK.exists();

	public File put(String strName, byte[] byData) throws IOException
	{
		UDISK.mkdirs();
		File file = new File(UDISK, strName);
		FileOutputStream out = new FileOutputStream(file);
		out.write(byData);
		out.close();
		mFiles.add(file);
		return file;
	}

	/** Marks a file the app writes to the stick, so cleanUp removes it. */
	public File expect(String strName)
	{
		File file = new File(UDISK, strName);
		mFiles.add(file);
		return file;
	}

	public void cleanUp()
	{
		for (File file : mFiles)
		{
			file.delete();
		}
		if (!mbHadDir)
		{
			UDISK.delete();
		}
	}

	/**
	 * The panel's start with the BCM stand-in next to it and chosen: the host's part,
	 * MainActivity with the license accepted, the link up. Afterwards the list of started
	 * activities is empty (the first connect asks for a new passcode).
	 */
	public static BcmStandIn start(String strProduct)
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp(strProduct));
		PanelHost.chooseBcm(BcmStandIn.ADDRESS);
		sMain = PanelHost.launchAccepted();
		if (!BcmStandIn.until(() -> DCControl.getInstance().isBCMConnected(), 5000))
		{
			throw new AssertionError("the BCM did not connect");
		}
		BcmStandIn.run(300);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return bcm;
	}

	public static <T extends Activity> T open(Class<T> cls)
	{
		return open(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent)
	{
		try
		{
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> ctl = Robolectric.buildActivity(cls, intent).setup();
			idle();
			return ctl.get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Installs an app with a launcher activity, as the panel's firmware brings it. */
	public static void installApp(String strPackage)
	{
		ComponentName cn = new ComponentName(strPackage, strPackage + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		try
		{
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, filter);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	public static String text(Activity act, int nId)
	{
		return text(act.findViewById(nId));
	}

	public static String text(android.view.View view)
	{
		return ((android.widget.TextView) view).getText().toString();
	}

	/** The screen's spinners in layout order (ADC and over-current screens renumber their ids). */
	public static List<android.widget.Spinner> spinners(Activity act)
	{
		List<android.widget.Spinner> list = new ArrayList<android.widget.Spinner>();
		collect(act.getWindow().getDecorView(), list);
		return list;
	}

	private static void collect(android.view.View view, List<android.widget.Spinner> list)
	{
		if (view instanceof android.widget.Spinner)
		{
			list.add((android.widget.Spinner) view);
		}
		else if (view instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				collect(group.getChildAt(i), list);
			}
		}
	}

	/** A press of one of the panel's hardware keys, handed to the screen's key handler. */
	public static void key(Activity act, int nKeyCode)
	{
		act.onKeyDown(nKeyCode, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, nKeyCode));
		idle();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
