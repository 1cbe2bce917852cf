/*
 * Covers the maintenance screen's USB-stick tools with the license accepted and no BCM attached.
 * App update picks the newest JRVCS-AP package on the stick and hands it to the package installer
 * through ACTION_VIEW; with no package it shows a toast and starts nothing. Export copies each
 * log_ file from external storage to the stick. DC update starts com.android.fwupdate only once
 * that app is installed. Every file a test puts on the stick, or expects there, is deleted in
 * tearDown.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.elsalia.bt.SystemLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MaintainToolsTest
{
	private final MaintainHost mHost = new MaintainHost();

	@Before
	public void setUp()
	{
		PanelHost.setUp();
		PanelHost.launchAccepted();
		MaintainHost.idle();
		// Clearing the queue drops the intents of the launch itself, so getNextStartedActivity
		// later returns only what the maintenance screen starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void tearDown()
	{
		mHost.cleanUp();
	}

	@Test
	public void appUpdateHandsTheNewestPackageToTheInstaller() throws Exception
	{
		// Of the two JRVCS-AP packages, 1.2 must win over 1.0. Other-1.9.apk carries a higher
		// version but a different name, and it must be ignored.
		mHost.put("JRVCS-AP-1.0.apk", new byte[16]);
		mHost.put("JRVCS-AP-1.2.apk", new byte[16]);
		mHost.put("Other-1.9.apk", new byte[16]);
		MaintainActivity act = MaintainHost.open(MaintainActivity.class);

		act.findViewById(R.id.btnAppUpdate).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Update JRVCS-AP-1.2.apk ?", ((TextView) dialog.findViewById(R.id.btnTitle)).getText().toString());
		dialog.findViewById(R.id.btnSaveOK).performClick();

		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(new File("/udisk/JRVCS-AP-1.2.apk")), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// After handing the package to the installer, the update button is enabled again.
		assertTrue(act.findViewById(R.id.btnAppUpdate).isEnabled());
	}

	@Test
	public void appUpdateWithoutAPackageSaysSoAndStartsNothing() throws Exception
	{
		// Only a .bin file is on the stick, so no package matches.
		mHost.put("JRVCS1-CM-1.0.bin", new byte[16]);
		MaintainActivity act = MaintainHost.open(MaintainActivity.class);

		act.findViewById(R.id.btnAppUpdate).performClick();

		assertEquals("Update file does not exist.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(act).getNextStartedActivity());
		assertTrue(act.findViewById(R.id.btnAppUpdate).isEnabled());
	}

	@Test
	public void exportCopiesTheLogFilesToTheStick() throws Exception
	{
		MaintainActivity act = MaintainHost.open(MaintainActivity.class);
		// One logged frame gives the export something to copy; it appears in log_0.txt as "S BCM
		// 55020500".
		SystemLog.addLog(true, "BCM", new byte[] {0x55, 0x02, 0x05, 0x00});

		act.findViewById(R.id.btnExportLog).performClick();

		File[] logs = Environment.getExternalStorageDirectory().listFiles();
		int nCopied = 0;
		for (File log : logs)
		{
			if (log.getName().startsWith("log_"))
			{
				// Each copy is registered with expect before the comparison, so cleanUp deletes it
				// even if the bytes differ.
				File copy = mHost.expect(log.getName());
				assertArrayEquals(Files.readAllBytes(log.toPath()), Files.readAllBytes(copy.toPath()));
				nCopied++;
			}
		}
		// The export also writes logcat.txt; registering it lets cleanUp remove it.
		mHost.expect("logcat.txt");
		// Without this check the test would pass when no log_ file exists at all.
		assertTrue(nCopied > 0);
		assertTrue(new String(Files.readAllBytes(new File(MaintainHost.UDISK, "log_0.txt").toPath())).contains("S BCM 55020500"));
		assertEquals("Export log file is finish", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dcUpdateLaunchesTheFirmwareUpdaterOnlyWhenInstalled()
	{
		MaintainActivity act = MaintainHost.open(MaintainActivity.class);
		act.findViewById(R.id.btndcUpdate).performClick();
		// com.android.fwupdate is not installed yet, so the click must start nothing.
		assertNull(shadowOf(act).getNextStartedActivity());

		MaintainHost.installApp("com.android.fwupdate");
		act.findViewById(R.id.btndcUpdate).performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals("com.android.fwupdate", intent.getComponent().getPackageName());
		// The updater must start in a new task, and the maintenance screen must stay open.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertFalse(act.isFinishing());
	}
}
