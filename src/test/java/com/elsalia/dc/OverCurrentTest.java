package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Spinner;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverCurrentTest
{
	private static final Intent OPEN = new Intent().setComponent(
			new ComponentName("com.elsalia.dc", "com.elsalia.dc.OverCurrentActivity"));

	@Test
	public void showsTheBcmsLevelsAndSendsTheChangedOnesOffAs255()
	{
		final BcmStandIn bcm = MaintainHost.start("sabresd_6dq");
		OverCurrentActivity act = MaintainHost.open(OPEN);
		// Spinners are collected in layout order, so index 0 is the first on screen.
		final List<Spinner> spinners = MaintainHost.spinners(act);
		assertEquals(9, spinners.size());
		// The last spinner showing 30A means the levels have arrived before anything is changed.
		assertTrue(BcmStandIn.until(() -> "30A".equals(spinners.get(8).getSelectedItem()), 3000));
		assertEquals("10A", spinners.get(0).getSelectedItem());

		// Index 4 turns out to be 5A, and index 40 turns out to be OFF, as the reopened screen
		// confirms.
		spinners.get(0).setSelection(4);
		spinners.get(2).setSelection(40);
		MaintainHost.key(act, 189);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveOK).performClick();

		assertTrue(BcmStandIn.until(() -> bcm.getOverCurrentLevel(2) == 255 && bcm.getOverCurrentLevel(0) == 5, 3000));
		// Two spinners were changed and exactly two 0x23 frames were sent; the untouched channel 1
		// stays at 10.
		assertEquals(2, bcm.count(0x23));
		assertEquals(10, bcm.getOverCurrentLevel(1));
		assertTrue(act.isFinishing());

		final List<Spinner> again = MaintainHost.spinners(MaintainHost.open(OPEN));
		assertTrue(BcmStandIn.until(() -> "OFF".equals(again.get(2).getSelectedItem()), 3000));
		assertEquals("5A", again.get(0).getSelectedItem());

		// leaving before the levels arrive just closes the screen
		OverCurrentActivity early = Robolectric.buildActivity(OverCurrentActivity.class, OPEN).setup().get();
		// The levels are not awaited here, so key 189 finishes the screen without any confirm
		// dialog.
		early.onKeyDown(189, new KeyEvent(KeyEvent.ACTION_DOWN, 189));
		assertTrue(early.isFinishing());
	}
}
