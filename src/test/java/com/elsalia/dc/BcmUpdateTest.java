package com.elsalia.dc;

import static com.elsalia.dc.MaintainHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.elsalia.bt.SysgptCommand;
import com.elsalia.stubs.BcmStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BcmUpdateTest
{
	private final MaintainHost mHost = new MaintainHost();

	@After
	public void tearDown()
	{
		mHost.cleanUp();
	}

	@Test
	public void sendsTheNewestFirmwareThroughTheBootloaderAndWaitsForTheRestart() throws Exception
	{
		final BcmStandIn bcm = MaintainHost.start("sabresd_6dq");
		byte[] image = new byte[10 * 1024];
		// A fixed seed gives bytes that look random but are the same on every run, so the flashed
		// image can be compared exactly.
		new Random(7).nextBytes(image);
		// The 1.0 file for the same prefix and the 1.2 file for JRVCS2 surround the expected
		// choice; the confirm title shows that 1.1 is picked over both.
		mHost.put("JRVCS1-CM-1.0.bin", new byte[12 * 1024]);
		mHost.put("JRVCS1-CM-1.1.bin", image);
		mHost.put("JRVCS2-CM-1.2.bin", new byte[12 * 1024]);
		final MaintainActivity act = MaintainHost.open(MaintainActivity.class);

		act.findViewById(R.id.btnBcmUpdate).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Update JRVCS1-CM-1.1.bin ?", text(confirm.findViewById(R.id.btnTitle)));
		confirm.findViewById(R.id.btnSaveOK).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertFalse(act.findViewById(R.id.btnBcmUpdate).isEnabled());

		assertTrue(BcmStandIn.until(() -> bcm.getFlashedImage() != null, 60000));
		assertArrayEquals(image, bcm.getFlashedImage());
		assertFalse(bcm.isBootloader());
		assertFalse(SysgptCommand.mbDownloadMode);

		// the progress poll sees the end, then the wait for the BCM's restart shows
		assertTrue(BcmStandIn.until(() -> !progress.isShowing(), 6000));
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertTrue(act.findViewById(R.id.btnBcmUpdate).isEnabled());
		// Twenty seconds of simulated main-looper time cover the restart wait, so its dialog has
		// closed by the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertFalse(wait.isShowing());
	}
}
