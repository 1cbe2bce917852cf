package com.elsalia.bt;

import android.annotation.SuppressLint;

import java.util.HashMap;

public class SysgptCommandAttributes
{
    private static HashMap<String, String> attributes           = new HashMap<>();

    @SuppressLint("UseSparseArrays") private static HashMap<Byte, Byte>   mCommandMap          = new HashMap<>();

    public static String                   CONTROL_SERVICE      = "0000ffc6-0000-1000-8000-00805f9b34fb";
    public static String                   CONTROL_NOTIFY       = "0000fa01-0000-1000-8000-00805f9b34fb";
    public static String                   CONTROL_CHAR         = "0000fa02-0000-1000-8000-00805f9b34fb";

    static
    {
        // Services.
        attributes.put(CONTROL_SERVICE, "Control Service");

        mCommandMap.put((byte) 0x01, (byte) 0x02);
        mCommandMap.put((byte) 0x03, (byte) 0x04);
        mCommandMap.put((byte) 0x05, (byte) 0x06);

        mCommandMap.put((byte) 0x0A, (byte) 0x00);
        mCommandMap.put((byte) 0x11, (byte) 0x00);
        mCommandMap.put((byte) 0x12, (byte) 0x00);
        mCommandMap.put((byte) 0x30, (byte) 0x00);

    }

    public static String lookup(String uuid, String defaultName)
    {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }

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
