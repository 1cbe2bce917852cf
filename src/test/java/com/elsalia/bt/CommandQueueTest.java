/*
 * Checks CommandQueue's resend and reply matching, and CommandThread's cancel path. A
 * ConnectControl that only records each write stands in for the link, so each test can count what
 * goes out. BcmStandIn.until and BcmStandIn.run let time pass while the command threads work.
 */
package com.elsalia.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elsalia.stubs.BcmStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest
{
	@Test
	public void anUnansweredCommandGoesOutThreeTimesBeforeTheNextAndOnlyItsOwnReplyEndsIt()
	{
		// Synchronized because the command threads add to it while the test thread reads it.
		final List<byte[]> sent = Collections.synchronizedList(new ArrayList<byte[]>());
		ConnectControl link = new ConnectControl()
		{
			@Override
			public void writeData(byte[] byData)
			{
				// The copy keeps each record apart from the array the caller handed in.
				sent.add(byData.clone());
			}
		};
		CommandQueue queue = new CommandQueue();
		queue.addCommand(new CommandThread(link, new byte[] { 0x55, 2, SysgptCommand.QueryFirmwareVersion, 0 }));
		queue.addCommand(new CommandThread(link, new byte[] { 0x55, 2, SysgptCommand.QueryDeviceStatus, 0 }));
		BcmStandIn.until(() -> sent.size() == 1, 1000);
		// This reply carries a fourth byte one above the first packet's, so it must not end the
		// first command.
		queue.RemoveCommand((byte) (sent.get(0)[3] + 1));	// a reply to some other command

		// timeouts of 600, 1200 and 1800 ms, then the next command
		BcmStandIn.run(4000);
		// Three writes of the first command and then one of the second make four.
		assertEquals(4, sent.size());
		assertEquals(SysgptCommand.QueryFirmwareVersion, sent.get(2)[2]);
		assertEquals(SysgptCommand.QueryDeviceStatus, sent.get(3)[2]);

		// The reply matching the second packet's fourth byte ends it, so no resend follows within
		// the next second.
		queue.RemoveCommand(sent.get(3)[3]);
		BcmStandIn.run(1000);
		assertEquals(4, sent.size());
	}

	@Test
	public void aCommandCancelledWhileWaitingEndsAsCancelled() throws Exception
	{
		CommandThread command = new CommandThread(new ConnectControl()
		{
			@Override
			public void writeData(byte[] byData)
			{
			}
		}, new byte[] { 0x55, 2, SysgptCommand.QueryFirmwareVersion, 0 });
		// The cancel comes right after start, so the thread is most likely still waiting for a
		// reply when it is told to stop.
		command.start();
		command.setCancel();
		// The join is bounded so a thread that ignores the cancel fails the test instead of
		// hanging it.
		command.join(2000);
		assertFalse(command.isRunning());
		assertEquals(CommandThread.COMMAND_STATIC_CANCEL, command.getRetsult());
	}
}
