/*
 * Checks StatusActivity's list of connected clients against the BT service. An iPhone becomes
 * channel 0, and an Android phone on channel n becomes channel n + 1. The disconnect button on a
 * row tells the phone, drops it and clears the stored iOS address. A phone that drops by itself
 * also leaves the list.
 */
package com.elsalia.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elsalia.dc.PanelHost;
import com.elsalia.dc.R;
import com.elsalia.dc.StatusActivity;
import com.elsalia.stubs.ShadowAppleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppleService.class)
public class StatusListTest
{
	/**
	 * Set by the test before row and rows are called; both helpers read the list through it.
	 */
	private ListView mList;

	@Test
	public void theListShowsNamedClientsFollowsThemAndDropsOneOnDisconnect() throws Exception
	{
		Application app = PanelHost.setUp();
		PanelHost.launchAccepted();
		final BTSppService service = DCControl.getInstance().getBTService();
		PhoneLink iphone = PhoneLink.iPhone(service, "Kim's iPhone", "F0:99:B6:00:00:01");
		iphone.authenticate();
		// Android channel 0 is served as client 1, so it shows as Channel 1.
		PhoneLink.android(service, 0, "Pixel", "3C:28:6D:00:00:01");
		PhoneLink.waitFor("two clients", () -> !service.getClientName(0).equals("") && !service.getClientName(1).equals(""));

		StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
		mList = (ListView) status.findViewById(R.id.listitem);
		assertEquals("Channel 0: Kim's iPhone\nChannel 1: Pixel\n", rows());

		// Android channel 3 shows as Channel 4.
		PhoneLink galaxy = PhoneLink.android(service, 3, "Galaxy", "3C:28:6D:00:00:04");
		waitForRows("Channel 0: Kim's iPhone\nChannel 1: Pixel\nChannel 4: Galaxy\n");

		// the iPhone's disconnect button: told, dropped and forgotten
		row(0).findViewById(R.id.btnDisconnect).performClick();
		// The iPhone is sent exactly these four bytes and nothing else.
		assertArrayEquals(new byte[] { 0x33, 2, 0x10, 0 }, iphone.receive());
		// The stored value is the empty string, not a removed key, since the default of null would
		// otherwise come back.
		assertEquals("", app.getSharedPreferences(DCControl.BCM_CONTROL, 0).getString(DCControl.DEFAULTIOS, null));
		assertEquals("Channel 1: Pixel\nChannel 4: Galaxy\n", rows());

		galaxy.drop();
		// With the iPhone already gone, the Android phone on channel 1 is the only row left.
		waitForRows("Channel 1: Pixel\n");
	}

	private View row(int i)
	{
		// A null convertView makes the adapter build a fresh row on each call, so no stale view is
		// read.
		return mList.getAdapter().getView(i, null, mList);
	}

	private String rows()
	{
		StringBuilder sb = new StringBuilder();
		// Each row gives one line: the channel text, a space, the name and a newline.
		for (int i = 0; i < mList.getAdapter().getCount(); i++)
			sb.append(((TextView) row(i).findViewById(R.id.txtChannel)).getText()).append(' ')
					.append(((TextView) row(i).findViewById(R.id.txtName)).getText()).append('\n');
		return sb.toString();
	}

	private void waitForRows(final String strRows) throws Exception
	{
		PhoneLink.waitFor(strRows, () -> {
			// The list's updates are posted to the main looper, so it is idled before each
			// comparison.
			shadowOf(Looper.getMainLooper()).idle();
			return rows().equals(strRows);
		});
	}
}
