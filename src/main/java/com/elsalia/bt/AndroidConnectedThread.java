/*
 * Serves one accepted Bluetooth socket. The thread loop reads incoming bytes and passes each chunk
 * to the listener and, when a DCControl is set, to DCControl tagged with a 1-based client number.
 * write sends bytes out and echoes them to the listener. A read failure logs the disconnect,
 * reports it to BTSppService.connectionLost and ends the thread; cancel closes the socket, which
 * makes a blocked read fail and take that same path.
 */
package com.elsalia.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AndroidConnectedThread extends Thread {
	private static final String TAG = "AndroidConnectedThread";
	private BTSppService 	mService;
	private DCControl		mDCControl;
	private BTListener 		mListener;
	/**
	 * Zero-based slot of this client; parseClientData receives it plus one, so slot 0 is reported
	 * as client 1.
	 */
	private int 			mIndex = 0;
	private final BluetoothSocket 	mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;

    public AndroidConnectedThread(DCControl dCControl,BTListener listener, BTSppService service, BluetoothSocket socket,int nIndex) {
        Log.d(TAG, "create ConnectedThread");
        mDCControl = dCControl;
        mListener = listener;
        mService = service;
        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        mIndex = nIndex;
        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
        }

        // If the streams could not be obtained, both stay null.
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }
    public String getDeviceName()
    {
        String strName;
        // Returns an empty string rather than null when there is no socket or the device reports
        // no name.
        if (mmSocket==null)
        	strName="";
        else {
            BluetoothDevice iDevice = mmSocket.getRemoteDevice();
            strName=iDevice.getName();  
            if (strName==null)
            	strName ="";
        }
        return strName;
    }
    public String getDeviceAddress()
    {
        String strAddress;
        if (mmSocket==null)
        	strAddress="";
        else {
            BluetoothDevice iDevice = mmSocket.getRemoteDevice();
            strAddress=iDevice.getAddress();  
            if (strAddress==null)
            	strAddress ="";
        }
        return strAddress;
    }    
    public void run() {
        Log.i(TAG, "BEGIN mConnectedThread");
        byte[] buffer = new byte[1024];
        int bytes;
        String strName=getDeviceName();
        SystemLog.addLog(false, strName, "Connected");
        // Keep listening to the InputStream while connected
        while (true) {
            try {
                // Read from the InputStream
                bytes = mmInStream.read(buffer);
                // Copies only the bytes actually read, so a 12-byte read yields a 12-byte array,
                // because buffer is reused by the next read.
                byte[] byData = new byte[bytes];
    			System.arraycopy(buffer, 0, byData, 0, bytes);

    			mListener.read(byData);
    			if (mDCControl != null)
    				mDCControl.parseClientData(mIndex + 1,byData);
            } catch (IOException e) {
                SystemLog.addLog(false, getDeviceName(), "Disconnected");
                Log.e(TAG, "disconnected", e);
                mService.connectionLost(this);
                break;
            }
        }
    }    
    
    public void write(byte[] buffer) {
        try {
            mmOutStream.write(buffer);
            // The listener hears about the bytes only after the stream write succeeded; a failed
            // write is only logged.
            mListener.write(buffer);

        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e);
        }
    }	
    
    public void cancel() {
        try {
            mmSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
    }	
}
