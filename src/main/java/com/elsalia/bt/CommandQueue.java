/*
 * Runs SysgptCommand's queued CommandThread objects one at a time, in the order they were added.
 * The queue's own thread starts each command and waits for it to end (answered, timed out after
 * its retries) before it starts the next. A reply frame ends the running command's wait through
 * RemoveCommand when the reply's transaction ID, byte 3, is the one the command sent.
 */
package com.elsalia.bt;

import java.util.LinkedList;

public class CommandQueue extends Thread
{
	private LinkedList<CommandThread>	mCommands	= new LinkedList<CommandThread>();
	private CommandThread				mCurrent;

	public CommandQueue()
	{
		setDaemon(true);
		start();
	}

	public synchronized void addCommand(CommandThread command)
	{
		mCommands.add(command);
		notifyAll();
	}

	/**
	 * Only the command now waiting for its reply can match; a reply for a command that has
	 * already timed out, or with another ID, changes nothing.
	 */
	public synchronized void RemoveCommand(byte byTransID)
	{
		if (mCurrent != null && mCurrent.getTransID() == byTransID)
		{
			mCurrent.setSending(false);
		}
	}

	public void run()
	{
		while (true)
		{
			CommandThread command;
			synchronized (this)
			{
				while (mCommands.isEmpty())
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				command = mCommands.removeFirst();
				mCurrent = command;
			}
			command.start();
			try
			{
				command.join();
			}
			catch (InterruptedException e)
			{
				return;
			}
			synchronized (this)
			{
				mCurrent = null;
			}
		}
	}
}
