package com.elsalia.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class AndroidThread extends Thread 
{
    // Member fields
    private BTSppService 				mService;
    private BluetoothAdapter 			mAdapter;
    
    // Constants that indicate the current connection state
    private static final int STATE_NONE = 0;       // we're doing nothing
    private static final int STATE_LISTEN = 1;     // now listening for incoming connections
    private static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    private static final int STATE_CONNECTED = 3;  // now connected to a remote device
	private static final boolean D = true;
	private static final String TAG = "AndroidThread";
	private BluetoothServerSocket mmServerSocket;
	public int mChannel;
	private int mState;
    private static final UUID BT_ANDROID1	= UUID.fromString("00000000-FFFF-0001-EEEE-1234567890AB");
    private static final UUID BT_ANDROID2	= UUID.fromString("00000000-FFFF-0002-EEEE-1234567890AB");
    private static final UUID BT_ANDROID3	= UUID.fromString("00000000-FFFF-0003-EEEE-1234567890AB");
    private static final UUID BT_ANDROID4	= UUID.fromString("00000000-FFFF-0004-EEEE-1234567890AB");

	public boolean isConnected()
	{
		return (mState == STATE_CONNECTED);
	}
    @SuppressLint("DefaultLocale") 
	public Boolean init()
	{
		BluetoothServerSocket 	tmp = null;
		UUID	uuidandroid=null;
		switch(mChannel)
		{
		case 0:
			uuidandroid = BT_ANDROID1;
			break;
		case 1:
			uuidandroid = BT_ANDROID2;
			break;
		case 2:
			uuidandroid = BT_ANDROID3;
			break;
		case 3:
			uuidandroid = BT_ANDROID4;
			break;
		}
		
		// Retry until the server socket is created
		while(tmp == null)
		{
			try {
			    tmp =mAdapter.listenUsingRfcommWithServiceRecord("android",uuidandroid);
			    } 
			catch (IOException e) 
			{
			    e.printStackTrace();
			    SystemClock.sleep(1000);
			}
		}
		mmServerSocket = tmp;
		return true;	
	}
	
	public AndroidThread(BTSppService cService, BluetoothAdapter cAdapter,int nChannel)
	{
		mService = cService;
		mAdapter = cAdapter;
		mChannel = nChannel;
		mState = STATE_NONE;
	}
    public void run() {
        if (D) Log.d(TAG, "BEGIN mAcceptThread" + this);
        setName("AcceptThread");
        BluetoothSocket socket = null;
        // Listen to the server socket if we're not connected
        while (mState != STATE_CONNECTED) {
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
            	mState = STATE_LISTEN;
            	if(mmServerSocket == null)
            		return;
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                Log.e(TAG,  "accept() failed", e);
                break;
            }
            // If a connection was accepted
            if (socket != null) {
                synchronized (mService) {
                    switch (mState) {
                    case STATE_LISTEN:
                    case STATE_CONNECTING:
                        // Situation normal. Start the connected thread.
                    	mState = STATE_CONNECTED;
                        mService.AndroidConnected(socket, socket.getRemoteDevice(),
                                mChannel);
                        break;
                    case STATE_NONE:
                    case STATE_CONNECTED:
                        // Either not ready or already connected. Terminate new socket.
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Could not close unwanted socket", e);
                        }
                        break;
                    }
                }
            }
        }
        if (D) Log.i(TAG, "END mAcceptThread");
    }

    public void cancel() {
        if (D) Log.d(TAG,  "cancel " + this);
        try {
            mmServerSocket.close();
        } catch (IOException e) {
            Log.e(TAG,   "close() of server failed", e);
        }
    }
}
