package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugViewTest
{
	@Test
	public void tappingFreshTwiceAndBlackEightTimesRevealsTheTraffic()
	{
		BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		MainActivity main = BcmPanel.connected(bcm);
		final TextView in = (TextView) main.findViewById(R.id.txtDebugIn);
		final TextView out = (TextView) main.findViewById(R.id.txtDebugOut);
		assertEquals(View.GONE, in.getVisibility());

		View fresh = main.findViewById(R.id.txtFresh1);
		View black = main.findViewById(R.id.txtBlack1);
		BcmPanel.touch(fresh, MotionEvent.ACTION_DOWN);
		BcmPanel.touch(fresh, MotionEvent.ACTION_DOWN);
		// Seven touches leave the views hidden and the eighth, below, shows them, so the exact
		// count is tested.
		for (int i = 0; i < 7; i++)
		{
			BcmPanel.touch(black, MotionEvent.ACTION_DOWN);
		}
		assertEquals(View.GONE, in.getVisibility());
		BcmPanel.touch(black, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, in.getVisibility());
		assertEquals(View.VISIBLE, out.getVisibility());

		// the next poll: the query sent, the status frame the BCM answered
		assertTrue(BcmStandIn.until(() -> out.getText().toString().startsWith("551106"), 6000));
		assertTrue(in.getText().toString().contains("Client=-1 550205"));
		assertTrue(in.getText().toString().contains("BCM 551106"));
	}
}
