/*
 * Sends one command frame through a ConnectControl and waits for the acknowledgement, retrying up
 * to three times with a longer wait on each try. run() stamps a transaction ID from the shared
 * SysgptCommand counter into byte 3 and writes the frame. It then spins with yield() until another
 * thread calls setSending(false), setCancel() is called, or the wait window runs out. Callers poll
 * isRunning() and read the outcome from getRetsult() once it turns false.
 */
package com.elsalia.bt;

import android.os.SystemClock;

public class CommandThread extends Thread
{
    public static final int       COMMAND_STATIC_SUCCESSED = 0;
    public static final int       COMMAND_STATIC_TIMEOUT   = 1;
    public static final int       COMMAND_STATIC_CANCEL    = 2;

    /**
     * Base wait in milliseconds, multiplied by the attempt number: the first try waits 600 ms, the
     * second 1200 ms and the third 1800 ms, so a full timeout takes about 3.6 s.
     */
    private static final int      COMMAND_TIMEOUT          = 600;
    private static int            COMMAND_RETRY_COUNT      = 3;

    /**
     * Stays -1 until run() starts, so a caller can tell that the thread has not begun yet.
     */
    private int                   mRet                     = -1;
    private ConnectControl        mControl;

    private byte[]                mCommand;
    private byte                  bySendCommand;
    private byte                  bySendCount;
    /**
     * Cleared from another thread when the reply arrives; it is volatile so the busy loop in run()
     * sees the change without locking.
     */
    private volatile boolean      sbSending;
    private long                  lSendTime;
    private volatile boolean      mbRunning                = true;
    private volatile boolean      mbCancel                 = false;
    private byte                  byTransID                = 0;

    public CommandThread(ConnectControl control, byte[] byCommand)
    {
        mControl = control;
        mCommand = byCommand;
    }

    public byte getSendCommand()
    {
        return bySendCommand;
    }

    public byte getSendCount()
    {
        return bySendCount;
    }

    public int getRetsult()
    {
        return mRet;
    }

    public void setSending(boolean bSend)
    {
        sbSending = bSend;
    }

    public boolean isRunning()
    {
        return mbRunning;
    }

    public long getSendTime()
    {
        return lSendTime;
    }

    ;

    public void setCancel()
    {
        mbCancel = true;
    }

    public void run()
    {
        mRet = COMMAND_STATIC_SUCCESSED;
        mbRunning = true;
        int nTimeOut;
        bySendCount = 0;
        // The frame must hold at least four bytes: byte 2 is the command code kept for matching
        // replies, and byte 3 is overwritten with the transaction ID.
        bySendCommand = mCommand[2];
        mCommand[3] = SysgptCommand.sbyTransactionID;
        byTransID = SysgptCommand.sbyTransactionID;
        // The counter is a shared static, so each command run takes the next ID, and IDs cycle
        // through 0 to 50 before wrapping.
        SysgptCommand.sbyTransactionID++;
        if (SysgptCommand.sbyTransactionID > 50)
            SysgptCommand.sbyTransactionID = 0;
        // Set before the first write so a reply can clear it at any point from here on; clearing
        // it earlier than this would be overwritten.
        sbSending = true;
        while (bySendCount < COMMAND_RETRY_COUNT)
        {
            if (mbCancel)
            {
                mRet = COMMAND_STATIC_CANCEL;
                mbRunning = false;
                return;
            }
            mControl.writeData(mCommand);
            lSendTime = SystemClock.uptimeMillis();
            nTimeOut = (bySendCount + 1) * COMMAND_TIMEOUT;
            // Leaves when the reply clears sbSending or when this attempt's window ends; a cancel
            // ends the whole run at once.
            while (sbSending && (SystemClock.uptimeMillis() - lSendTime < nTimeOut))
            {
                yield();
                if (mbCancel)
                {
                    mRet = COMMAND_STATIC_CANCEL;
                    mbRunning = false;
                    return;
                }
            }
            // Only a cleared flag counts as success; an expired window falls through to the next
            // attempt, which writes the same frame with the same transaction ID.
            if (!sbSending)
            {
                mRet = COMMAND_STATIC_SUCCESSED;
                mbRunning = false;
                return;
            }
            bySendCount++;
        }
        // Reached only after all three attempts expired without a reply or a cancel.
        mRet = COMMAND_STATIC_TIMEOUT;
        mbRunning = false;
    }

    public byte getTransID()
    {
        return byTransID;
    }

    ;
}
