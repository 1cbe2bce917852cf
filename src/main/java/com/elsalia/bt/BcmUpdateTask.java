/*
 * Sends a BCM firmware file to the bootloader on a background thread. MaintainActivity sends
 * ChangeToBootloader, runs this task and polls getProgress until it reads 100; getResult then
 * gives 0 for success and 1 for failure. The task pings the bootloader until it answers, starts a
 * download of the file's size, sends the file in COMMAND_SEND_DATA packets that are each answered
 * with an ACK, reads the status, verifies the file's checksum and resets the BCM into the new
 * firmware. Replies reach SysgptCommand.parseDownloadMode on the UI thread, and the task polls
 * getBcmResult for them.
 */
package com.elsalia.bt;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public class BcmUpdateTask extends AsyncTask<Integer, Integer, Integer>
{
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_FAIL = 1;

	// Flash address the image is written from, the application start after the bootloader.
	private static final long DOWNLOAD_ADDRESS = 0x00002800;
	// File bytes in one data packet; with length, checksum and command byte the packet fits in
	// one 20-byte BLE write.
	private static final int DATA_SIZE = 16;
	// Time for the BCM to start its bootloader after ChangeToBootloader; commands the app had in
	// flight also run out their retries meanwhile, so their frames do not fall among the packets.
	private static final int BOOT_DELAY = 5000;
	// The bootloader may still be starting, so the ping is repeated.
	private static final int PING_RETRY = 10;
	// A data packet answered with NCK (bad checksum on the way) is sent again this many times.
	private static final int SEND_RETRY = 3;
	private static final int REPLY_TIMEOUT = 3000;
	private static final int POLL_TIME = 10;

	private SysgptCommand mCommand;
	private String mFileName;
	private volatile int mnProgress = 0;
	private volatile int mnResult = RESULT_SUCCESS;

	public BcmUpdateTask(SysgptCommand command)
	{
		mCommand = command;
	}

	public void setFileName(String strFileName)
	{
		mFileName = strFileName;
	}

	/**
	 * 0 to 99 while the file is sent; 100 once the task has ended, whether it failed or not.
	 */
	public int getProgress()
	{
		return mnProgress;
	}

	/**
	 * RESULT_FAIL when the update failed; valid once getProgress reads 100.
	 */
	public int getResult()
	{
		return mnResult;
	}

	@Override
	protected Integer doInBackground(Integer... params)
	{
		byte[] byFile = readFile();
		if (byFile == null || !download(byFile))
		{
			mnResult = RESULT_FAIL;
			// BcmResetCommand was not reached, so leave download mode here and let normal frames
			// be parsed again.
			SysgptCommand.mbDownloadMode = false;
		}
		mnProgress = 100;
		return mnResult;
	}

	private byte[] readFile()
	{
		try
		{
			File file = new File(mFileName);
			byte[] byFile = new byte[(int) file.length()];
			FileInputStream inStream = new FileInputStream(file);
			int nRead = 0;
			while (nRead < byFile.length)
			{
				int nLen = inStream.read(byFile, nRead, byFile.length - nRead);
				if (nLen < 0)
				{
					break;
				}
				nRead += nLen;
			}
			inStream.close();
			return nRead == byFile.length ? byFile : null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	private boolean download(byte[] byFile)
	{
		// Waits for nothing, just lets BOOT_DELAY pass.
		waitResult(new int[0], BOOT_DELAY);

		boolean bAck = false;
		for (int i = 0; i < PING_RETRY && !bAck && !isCancelled(); i++)
		{
			mCommand.BcmDownloadPing();
			bAck = waitAck();
		}
		if (!bAck)
		{
			return false;
		}

		mCommand.BcmStartDownload(DOWNLOAD_ADDRESS, byFile.length);
		if (!waitAck() || !checkStatus())
		{
			return false;
		}

		for (int nOffset = 0; nOffset < byFile.length; nOffset += DATA_SIZE)
		{
			if (isCancelled())
			{
				return false;
			}
			int nLen = Math.min(DATA_SIZE, byFile.length - nOffset);
			// Same layout as the packets SysgptCommand builds: total length, checksum of the
			// command bytes, then the command and the data.
			byte[] byPacket = new byte[nLen + 3];
			byPacket[0] = (byte) byPacket.length;
			byPacket[2] = SysgptCommand.COMMAND_SEND_DATA;
			System.arraycopy(byFile, nOffset, byPacket, 3, nLen);
			byPacket[1] = (byte) SysgptCommand.getCheckSum(Arrays.copyOfRange(byPacket, 2, byPacket.length));

			bAck = false;
			for (int i = 0; i < SEND_RETRY && !bAck; i++)
			{
				mCommand.BcmSendCommandData(byPacket);
				bAck = waitAck();
				if (!bAck && mCommand.getBcmResult() != SysgptCommand.COMMAND_NCK)
				{
					return false;
				}
			}
			if (!bAck)
			{
				return false;
			}
			mnProgress = (nOffset + nLen) * 99 / byFile.length;
		}
		if (!checkStatus())
		{
			return false;
		}

		mCommand.BcmVerify((byte) SysgptCommand.getCheckSum(byFile));
		if (!waitAck() || !checkStatus())
		{
			return false;
		}

		mCommand.BcmResetCommand();
		return true;
	}

	/**
	 * Waits for ACK or NCK. Other values, such as a status byte left from an earlier request, are
	 * not an answer. Returns true only for ACK.
	 */
	private boolean waitAck()
	{
		int nResult = waitResult(new int[] {SysgptCommand.COMMAND_ACK, SysgptCommand.COMMAND_NCK}, REPLY_TIMEOUT);
		return nResult == SysgptCommand.COMMAND_ACK;
	}

	/**
	 * Asks for the status, acknowledges the status packet and returns true when it reads
	 * COMMAND_RET_SUCCESS.
	 */
	private boolean checkStatus()
	{
		mCommand.BcmGetStates();
		int nResult = waitResult(new int[] {SysgptCommand.COMMAND_RET_SUCCESS,
				SysgptCommand.COMMAND_RET_UNKNOWN_CMD, SysgptCommand.COMMAND_RET_INVALID_CMD,
				SysgptCommand.COMMAND_RET_INVALID_ADD, SysgptCommand.COMMAND_RET_FLASH_FAIL,
				SysgptCommand.COMMAND_RET_CRC_FAIL}, REPLY_TIMEOUT);
		if (nResult == 0)
		{
			return false;
		}
		mCommand.BcmAck();
		return nResult == SysgptCommand.COMMAND_RET_SUCCESS;
	}

	/**
	 * Polls getBcmResult until it holds one of the given values and returns it, or 0 after
	 * nTimeout ms or on cancel.
	 */
	private int waitResult(int[] naWanted, int nTimeout)
	{
		long lStart = SystemClock.uptimeMillis();
		while (SystemClock.uptimeMillis() - lStart < nTimeout && !isCancelled())
		{
			int nResult = mCommand.getBcmResult();
			for (int i = 0; i < naWanted.length; i++)
			{
				if (nResult == naWanted[i])
				{
					return nResult;
				}
			}
			try
			{
				Thread.sleep(POLL_TIME);
			}
			catch (InterruptedException e)
			{
				return 0;
			}
		}
		return 0;
	}
}
