/*
 * Exercises SetupActivity's function list end to end: renaming through the name dialog, toggling
 * the FunctionButton of two rows, and dragging one row by its handle in the DragSortListView.
 * Leaving with BUTTON_1 brings up a save dialog. OK must carry the changes to the main panel's
 * list after a resume. A second visit left with Cancel must discard its rename, even with a pause
 * and resume in between. Helpers find rows by name through the adapter, so positions come from the
 * data rather than the layout; the drag is the exception, because it needs real screen
 * coordinates.
 */
package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elsalia.adapter.SetupAdapter;
import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetupTest
{
	@Test
	public void renameCycleAndDragAreSavedToThePanelOrDiscarded()
	{
		ActivityController<MainActivity> main = SetupScreens.startPanel(null);
		ActivityController<SetupActivity> setup = SetupScreens.openSetup(main.get());
		SetupAdapter adapter = adapterOf(setup);

		// rename "Ceiling Light" through the dialog, switch "Porch Light" off with its FunctionButton
		rename(adapter, "Ceiling Light", "Reading Light");
		// Porch Light's button starts at Yes and reads No after the click; the panel later no
		// longer lists it.
		Button porch = (Button) row(adapter, "Porch Light").findViewById(R.id.btnfunction);
		assertEquals("Yes", porch.getText().toString());
		porch.performClick();
		assertEquals("No", porch.getText().toString());
		Button hitch = (Button) row(adapter, "Hitch").findViewById(R.id.btnfunction);
		// Hitch's button cycles through its kinds, going from Electric to Hydraulic here.
		assertEquals("Electric", hitch.getText().toString());
		hitch.performClick();
		assertEquals("Hydraulic", hitch.getText().toString());

		// drag "Bedroom Slide" by its handle above "Living Room Slide"
		int to = position(adapter, "Living Room Slide");
		// Moves the row just below Living Room Slide onto its place; with the default order,
		// Living Room Slide is at 3, so this is drag(setup, 4, 3) and Bedroom Slide should end at
		// 3.
		drag(setup, to + 1, to);
		assertEquals(to, position(adapter, "Bedroom Slide"));

		// leaving asks to save; OK keeps it and the panel shows it
		leave(setup, R.id.btnSaveOK);
		main.pause().resume();
		String panel = panelText(main);
		assertTrue(panel, panel.contains("Reading Light"));
		assertFalse(panel, panel.contains("Porch Light"));
		// Both names have been asserted present above, so indexOf gives real positions; Bedroom
		// Slide must now come first.
		assertTrue(panel.indexOf("Bedroom Slide") < panel.indexOf("Living Room Slide"));

		// a second visit's rename, left with Cancel, is discarded
		setup = SetupScreens.openSetup(main.get());
		rename(adapterOf(setup), "Reading Light", "Study Light");
		// A pause and resume between the rename and leaving must not commit the rename.
		setup.pause().resume();								// e.g. back from the Info screen
		leave(setup, R.id.btnSaveCancel);
		main.pause().resume();
		panel = panelText(main);
		assertTrue(panel, panel.contains("Reading Light"));
		assertFalse(panel, panel.contains("Study Light"));

		// comparing with the defaults keeps the functions and their saved form
		assertFalse(SysgptSetup.isDefaultSetting());
		int nLight = SysgptSetup.getFunctionIndex(SysgptSetup.ID_LIGHT_GROUP1);
		assertEquals("Reading Light", SysgptSetup.getFunction(SysgptSetup.ID_LIGHT_GROUP1).getName());
		// The preference key is FunName followed by the function's index, which is where its saved
		// name is read from.
		assertEquals("Reading Light", main.get().getSharedPreferences(SysgptSetup.PREFS_NAME, 0).getString("FunName" + nLight, null));
	}

	/**
	 * Drags row nFrom by its handle onto row nTo, both kept in the list's middle, away from its
	 * scroll zones.
	 */
	private static void drag(ActivityController<SetupActivity> setup, int nFrom, int nTo)
	{
		DragSortListView dslv = (DragSortListView) setup.get().findViewById(R.id.list);
		// Scrolling to nTo - 2 places both rows below the top, away from the list's scroll zones;
		// with nTo = 3 the first visible row becomes 1.
		dslv.setSelection(nTo - 2);
		// Idling lets the new selection lay out before the children are measured.
		ShadowLooper.idleMainLooper();
		int[] from = new int[2];
		int[] to = new int[2];
		// Only visible rows exist as children, so the child index is the adapter position minus
		// the first visible position.
		dslv.getChildAt(nFrom - dslv.getFirstVisiblePosition()).findViewById(R.id.txtDragMe).getLocationOnScreen(from);
		dslv.getChildAt(nTo - dslv.getFirstVisiblePosition()).findViewById(R.id.txtDragMe).getLocationOnScreen(to);
		long t = SystemClock.uptimeMillis();
		// The press lands 10 px right of and 20 px below the handle's top-left corner, and every
		// move keeps that offset.
		setup.get().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0] + 10, from[1] + 20, 0));
		for (int i = 1; i <= 10; i++)
		{
			// Ten moves cover the gap in equal integer steps; a 100 px gap gives y values 10, 20,
			// … 100 px past the start.
			int y = from[1] + 20 + (to[1] - from[1]) * i / 10;
			setup.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, from[0] + 10, y, 0));
			frames(2);
		}
		// The release is at the target handle's point; 100 frames of 10 ms each give the drop
		// about one second to settle.
		setup.get().dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, from[0] + 10, to[1] + 20, 0));
		frames(100);
	}

	/** Lets the list's animations run frame by frame: they repost themselves until the clock moves. */
	private static void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			// Moving the clock 10 ms lets animations that check elapsed time take a step.
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			// At most 20 tasks run per frame, so an animation that keeps reposting cannot loop
			// forever on an unmoving clock.
			for (int k = 0; k < 20 && !looper.isIdle(); k++)
			{
				looper.runOneTask();
			}
		}
	}

	private static SetupAdapter adapterOf(ActivityController<SetupActivity> setup)
	{
		// getInputAdapter returns the SetupAdapter that was set, not the wrapper that
		// DragSortListView puts around it.
		return (SetupAdapter) ((DragSortListView) setup.get().findViewById(R.id.list)).getInputAdapter();
	}

	private static int position(SetupAdapter adapter, String strName)
	{
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (((Function) adapter.getItem(i)).getName().equals(strName))
			{
				return i;
			}
		}
		// Naming the missing row makes the failure clear in the test report.
		throw new AssertionError(strName + " is not in the setup list");
	}

	private static View row(SetupAdapter adapter, String strName)
	{
		// Binds a fresh row from the adapter with no parent, which is enough to click its buttons.
		return adapter.getView(position(adapter, strName), null, null);
	}

	private static void rename(SetupAdapter adapter, String strOld, String strNew)
	{
		row(adapter, strOld).findViewById(R.id.btnmodifyname).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etConfigName)).setText(strNew);
		dialog.findViewById(R.id.btnOK).performClick();
		// OK must close the rename dialog.
		assertFalse(dialog.isShowing());
	}

	private static void leave(ActivityController<SetupActivity> setup, int nButton)
	{
		// BUTTON_1 leaves setup; the dialog it opens is recognised by its title.
		setup.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Save changes?", ((TextView) dialog.findViewById(R.id.btnTitle)).getText().toString());
		dialog.findViewById(nButton).performClick();
		assertTrue(setup.get().isFinishing());
		// Runs the finishing activity through the rest of its lifecycle, so the next openSetup
		// starts a new one.
		setup.pause().stop().destroy();
	}

	/** The names the main panel's function list shows, in order. */
	private static String panelText(ActivityController<MainActivity> main)
	{
		ListView list = (ListView) main.get().findViewById(R.id.listitem);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Each row is bound afresh, so the text reflects the adapter's current data even for
			// rows that are off screen.
			View v = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) v.findViewById(R.id.txtfunctionname)).getText()).append('\n');
		}
		return sb.toString();
	}
}
