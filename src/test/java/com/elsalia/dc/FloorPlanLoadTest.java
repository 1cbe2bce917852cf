package com.elsalia.dc;

import static com.elsalia.dc.MaintainHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elsalia.function.Function;
import com.elsalia.stubs.BcmStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanLoadTest
{
	private final MaintainHost mHost = new MaintainHost();

	@After
	public void tearDown()
	{
		mHost.cleanUp();
	}

	/**
	 * A small plan: an io with an adc value, an awning and a slide shown in the menu, and a hitch
	 * whose populated value is Electric rather than Yes.
	 */
	private static final String PLAN = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<floorplan>\n"
			+ "<appversion>1.0</appversion><guid>5e0c2a8e-1111-4a4a-9b9b-0123456789ab</guid>\n"
			+ "<io id=\"Fresh 1\"><populated>Yes</populated><label>Fresh</label><adc>150K</adc></io>\n"
			+ "<io id=\"Awning 1\"><populated>Yes</populated><label>Front Awning</label><showinmenu>Yes</showinmenu>"
			+ "<positionfixed>No</positionfixed><current>12A</current></io>\n"
			+ "<io id=\"Hitch\"><populated>Electric</populated><label>Hitch</label><current>20A</current></io>\n"
			+ "<io id=\"Electric Slide 1\"><populated>Yes</populated><label>Kitchen Slide</label><showinmenu>Yes</showinmenu>"
			+ "<positionfixed>No</positionfixed><current>OFF</current></io>\n</floorplan>\n";

	@Test
	public void loadsAFloorPlanFromTheStickIntoTheBcmAndThePanel() throws Exception
	{
		BcmStandIn bcm = MaintainHost.start("sabresd_6dq");
		mHost.put("Coach30.xml", PLAN.getBytes("UTF-8"));
		// A non-XML file sits next to the plan; the list then has one entry, so only the .xml file
		// is offered.
		mHost.put("notes.txt", new byte[4]);
		MaintainActivity maintain = MaintainHost.open(MaintainActivity.class);
		maintain.findViewById(R.id.btnFloorPlan).performClick();
		// The list screen is built from the intent the maintenance screen started, so it opens
		// just as the button opened it.
		final FloorPlanListActivity act = MaintainHost.open(shadowOf(maintain).getNextStartedActivity());

		ListView list = (ListView) act.findViewById(R.id.listFloorPlan);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Load FloorPlan Coach30.xml?", text(dialog.findViewById(R.id.btnTitle)));
		dialog.findViewById(R.id.btnSaveOK).performClick();

		assertTrue(BcmStandIn.until(act::isFinishing, 6000));
		BcmStandIn.run(500);
		// The 12A and 20A currents in the plan arrive as levels 12 and 20; channel 4 reads 50.
		assertEquals(6, bcm.getTankCalibration(0));
		assertEquals(12, bcm.getOverCurrentLevel(0));
		assertEquals(50, bcm.getOverCurrentLevel(4));
		// the hitch (front jack) is channel 3, as OverCurrentActivity and WarningDialog number it
		assertEquals(20, bcm.getOverCurrentLevel(3));
		assertEquals("Coach30", act.getSharedPreferences("FloorPlanSetting", 0).getString("FloorPlanName", null));

		// A pause and resume of the main panel come before its list is read, and the list then
		// reflects the plan.
		MaintainHost.sMain.pause().resume();
		ListAdapter panel = ((ListView) MaintainHost.sMain.get().findViewById(R.id.listitem)).getAdapter();
		List<String> names = new ArrayList<String>();
		// Only Function items are collected, because the adapter can also return other kinds of
		// item.
		for (int i = 0; i < panel.getCount(); i++)
		{
			if (panel.getItem(i) instanceof Function)
			{
				names.add(((Function) panel.getItem(i)).getName());
			}
		}
		assertTrue(names.toString(), names.contains("Front Awning"));
		assertTrue(names.contains("Kitchen Slide"));
		// A slide that the plan does not name must not appear.
		assertTrue(!names.contains("Living Room Slide"));
	}
}
