/*
 * Base transport whose write methods do nothing; subclasses override them to send bytes, and it
 * holds the SysgptCommand used to parse replies.
 */
package com.elsalia.bt;

public class ConnectControl
{
    protected SysgptCommand  mCommand;

    public void setCommand(SysgptCommand Command)
    {
        mCommand = Command;
    }
    
    public void writeData(byte[] byData)
    {
    }

    public void writeDataWithoutClient(byte[] byData, int nClient)
    {
    }

    public void writeBootloaderData(byte[] byData)
    {
    }
}
