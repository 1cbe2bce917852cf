/*
 * Exposes JNI entry points for a UART serial link backed by libUartControl.so, which is loaded
 * once when the class is first used.
 */
package com.elsalia.bt;

import android.util.Log;

public class UartControl {

	private static final String TAG = "UartControl";
	
    static  {
        // If loading fails only a warning is logged; later calls to these native methods then
        // throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("UartControl");
            Log.i(TAG, "Trying to load libUartControl.so");
        }catch(UnsatisfiedLinkError e) {
            Log.e(TAG, "WARNING:could not load libUartControl.so");
        }
    }

    public static native int setUart(int baudrate);
   
    public static native int openUart();

    public static native int sendMsgUart(int[] buffer);

    public static native int receiveMsgUart(int[] buffer);

    public static native void closeUart(int fileDescriptor);
}
