package com.elsalia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeneratorTest
{
	@Test
	public void primeStartStopAutoAndTheHourMeterGoThroughTheBcm()
	{
		final BcmStandIn bcm = BcmStandIn.attach(PanelHost.setUp());
		MainActivity main = BcmPanel.connected(bcm);

		// the first reports came while the button was not held: a quick press still sends its release
		final Button gen = (Button) main.findViewById(R.id.btnGenerator);
		BcmPanel.touch(gen, MotionEvent.ACTION_DOWN);
		BcmPanel.touch(gen, MotionEvent.ACTION_UP);
		assertTrue(BcmStandIn.until(() -> gen.getText().toString().equals("Stop"), 3000));
		BcmPanel.touch(gen, MotionEvent.ACTION_DOWN);
		BcmPanel.touch(gen, MotionEvent.ACTION_UP);
		assertTrue(BcmStandIn.until(() -> bcm.count(0x16) == 4, 3000));

		Button prime = (Button) main.findViewById(R.id.btnGeneratorPrime);
		BcmPanel.touch(prime, MotionEvent.ACTION_DOWN);
		// Prime is held for 1.5 s; by then the BCM is priming and has at least two 0x16 records.
		BcmStandIn.run(1500);
		assertTrue(bcm.isPriming());
		assertTrue(bcm.count(0x16) >= 2);
		BcmPanel.touch(prime, MotionEvent.ACTION_UP);
		assertTrue(BcmStandIn.until(() -> !bcm.isPriming(), 3000));

		// Priming ends with the generator still stopped.
		assertEquals("Start", gen.getText().toString());
		BcmPanel.touch(gen, MotionEvent.ACTION_DOWN);
		assertTrue(BcmStandIn.until(() -> gen.getText().toString().equals("Stop"), 3000));
		// The label turns to Stop while the button is still held, and the generator is running
		// after the release.
		BcmPanel.touch(gen, MotionEvent.ACTION_UP);
		assertTrue(bcm.isGeneratorRunning());
		BcmPanel.touch(gen, MotionEvent.ACTION_DOWN);
		assertTrue(BcmStandIn.until(() -> gen.getText().toString().equals("Start"), 3000));
		BcmPanel.touch(gen, MotionEvent.ACTION_UP);
		assertTrue(!bcm.isGeneratorRunning());

		// A click on Auto turns the auto generator on and shows the dialog whose title is the
		// AutoGeneratorWarning string.
		main.findViewById(R.id.btnGeneratorAuto).performClick();
		assertTrue(BcmStandIn.until(() -> bcm.isAutoGenerator(), 3000));
		assertEquals(main.getString(R.string.AutoGeneratorWarning), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.txtAlertTitle)).getText().toString());

		final TextView hours = (TextView) main.findViewById(R.id.txtGeneratorHour);
		bcm.setGeneratorHours(987.3f);
		// 987.3 shows as 00987.3: the integer part is padded with zeros to five digits and one
		// decimal follows.
		assertTrue(BcmStandIn.until(() -> hours.getText().toString().equals("00987.3"), 3000));
	}
}
