/*
 * Static tables for the BLE control link: UUID strings for the control service and its notify and
 * write characteristics, a map from UUID to display name, and a map from each request code to the
 * reply code expected for it.
 */
package com.elsalia.bt;

import android.annotation.SuppressLint;

import java.util.HashMap;

public class SysgptCommandAttributes
{
    private static HashMap<String, String> attributes           = new HashMap<>();

    /**
     * Several requests share RetResult as their reply, so a reply code alone cannot tell which of
     * those requests it answers.
     */
    @SuppressLint("UseSparseArrays") private static HashMap<Byte, Byte>   mCommandMap          = new HashMap<>();

    public static String                   CONTROL_SERVICE      = "0000ffc6-0000-1000-8000-00805f9b34fb";
    public static String                   CONTROL_NOTIFY       = "0000fa01-0000-1000-8000-00805f9b34fb";
    public static String                   CONTROL_CHAR         = "0000fa02-0000-1000-8000-00805f9b34fb";

    static
    {
        // Services.
        attributes.put(CONTROL_SERVICE, "Control Service");

        mCommandMap.put(SysgptCommand.QueryProtocolVersion, SysgptCommand.RetProtocolVersion);
        mCommandMap.put(SysgptCommand.QueryFirmwareVersion, SysgptCommand.RetFirmwareVersion);
        mCommandMap.put(SysgptCommand.QueryDeviceStatus, SysgptCommand.RetDeviceStatus);

        mCommandMap.put(SysgptCommand.SetSwitchStatus, SysgptCommand.RetResult);
        mCommandMap.put(SysgptCommand.TriggerMotorActivity, SysgptCommand.RetResult);
        mCommandMap.put(SysgptCommand.StopMotorActivity, SysgptCommand.RetResult);
        mCommandMap.put(SysgptCommand.ChangeToBootloader, SysgptCommand.RetResult);

    }

    /**
     * Falls back to defaultName for any UUID not in the table; only CONTROL_SERVICE has a name.
     */
    public static String lookup(String uuid, String defaultName)
    {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }

    /**
     * For a code that is not mapped, get() returns null and unboxing it throws a
     * NullPointerException. That exception is caught, so the method returns 0x55 (85) instead.
     */
    public static byte getRetCommand(byte byCommand)
    {
        byte byRet = (byte) 0x55;

        try
        {
            byRet = mCommandMap.get(byCommand);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return byRet;
    }
}
