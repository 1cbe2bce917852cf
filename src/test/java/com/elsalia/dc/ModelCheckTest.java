/*
 * Checks that MainActivity finishes during create when Build.MODEL is not the panel model that
 * PanelHost.setUp sets.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ModelCheckTest
{
	@Test
	public void anotherModelFinishesMainActivity()
	{
		PanelHost.setUp();
		// The model is changed after setUp, so the model is the only thing that differs from a
		// normal start.
		ShadowBuild.setModel("other-tablet");
		MainActivity act = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(act.isFinishing());
	}
}
