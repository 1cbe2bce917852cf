/*
 * Runs a Bluetooth RFCOMM listener thread that accepts incoming connections on a fixed service
 * record and hands them to an iOSDevice. Callers must call init before start, because run returns
 * at once when no server socket exists. iOSVerify checks each accepted socket. If the device
 * object reports an existing connection, the socket is closed. Otherwise its address is saved as
 * the default and the socket is passed on. cancel closes the server socket, which makes the
 * blocking accept fail and ends the thread.
 */
package com.elsalia.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * 偵聽裝置接受到來的 iOS .
 *
 */
public class iOSAccept extends Thread {
    private static final boolean D = true;
    private static final String TAG = "iOSAccept";	///< Log 標籤	

	// Constants that indicate the current connection state
    private static final int STATE_NONE = 0;       		///< 無連接狀態。
    private static final int STATE_LISTEN = 1;     		///< 現在正在等待進入的連接。
    private static final int STATE_CONNECTING = 2; 		///< 現在正在初始化一個外向的連接。
    private static final int STATE_CONNECTED = 3;  		///< 現在正在連接至一個遠端裝置。
	
	private Activity mAct;								///< 目前的 Activitiy。
	private iOSDevice mDevice;							///< 連線裝置操作類別。
	private BluetoothAdapter mAdapter;					///< 藍芽控制類別。
    // Unique UUID for this application
    private static final UUID IAP_ACCEPT = UUID.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFF");
    private BluetoothServerSocket mmServerSocket;		///< 偵聽連接的 Socket。
    /**
     * Holds the most recently accepted socket; each accept overwrites it, and a hand-over clears it.
     */
    private BluetoothSocket mListenSocket;				///< 連接的 Socket。
    private int mState;									///< 目前連線的狀態。
    /**
     * 建構 iOSAccept。
     */
    public iOSAccept(final Activity act, final iOSDevice device, final BluetoothAdapter adapter) {
		mAct = act;
		mDevice = device;
		mAdapter = adapter;
		mState = STATE_NONE;
    }
    
    public Boolean init() {
        // Create a new listening server socket, retrying until it succeeds
    	BluetoothServerSocket tmp = null;
        // Keeps retrying until a server socket is obtained, so init only returns after listening
        // is set up, and its result is always true.
        while ( tmp == null ) {
        	try {
				tmp = mAdapter.listenUsingRfcommWithServiceRecord("iOS",IAP_ACCEPT);
			} catch (IOException e) {
				e.printStackTrace();
				SystemClock.sleep(1000);
			}
        }
        mmServerSocket = tmp;
        return true;
    }
    
    /**
     * 偵聽裝置 Thread 的 Thread 過程實作。
     */
    public void run() {
    	if ( mmServerSocket == null )
    		return;
        if (D) Log.d(TAG, "BEGIN iOS mAcceptThread" + this);
        setName("AcceptThread");
        while (true) {
                try {
                    // This is a blocking call and will only return on a
                	// successful connection or an exception
                	mState = STATE_LISTEN;
                	if (D) Log.d(TAG, "listener iOS");
                	// mState is set to STATE_LISTEN just before this call, so every accepted
                	// socket takes the STATE_LISTEN branch below to iOSVerify, and the loop then
                	// listens again.
                	mListenSocket = mmServerSocket.accept();
                } catch (IOException e) {
	            	// Reached when cancel closes the server socket or accept otherwise fails. The
	            	// thread closes the last accepted socket unless it was handed over, and the server
	            	// socket, then exits, so listening again needs a new iOSAccept.
	            	if (D) Log.d(TAG, "accept() close");
                    if (mListenSocket != null) {
                    	try {
                    		mListenSocket.close();
                    	} catch (IOException e1) {
                    		e1.printStackTrace();
                    	}
                    }
                    try {
                    	mmServerSocket.close();
                    } catch (IOException e1) {
                    	e1.printStackTrace();
                    }
                    return;
                }
                
                if ( mListenSocket == null )
                	return;
                
                        switch (mState) {
                        case STATE_LISTEN:
                        case STATE_CONNECTING:
                            // Situation normal. Verify the accepted iOS device.
                        	mState = STATE_CONNECTED;
                        	iOSVerify( mListenSocket, mListenSocket.getRemoteDevice() );
                            break;
                        case STATE_NONE:
                        case STATE_CONNECTED:
                            break;
                        }
        }
    }
    
    /**
     * 接受連接的 iOS 裝置
     * @param socket 連接裝置
     * @param device 遠端裝置。
     */
    private void iOSVerify(final BluetoothSocket socket, final BluetoothDevice device) {
    	// 如果有連接中的裝置接受的 iOS 傳送取消
    	if ( mDevice.isConnectDevice() ) {
			// 主動取消接受的 iOS 裝置
			try {
				if (D) Log.d(TAG, "cacnel connect");
    			mListenSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} else {
            // Mode 0 is MODE_PRIVATE; the accepted device's address is stored under DefaultiOS in
            // the BcmControl preferences before the socket is handed over.
            SharedPreferences settings = mAct.getSharedPreferences(DCControl.BCM_CONTROL, 0);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString(DCControl.DEFAULTIOS, device.getAddress());
            edit.commit();

            mDevice.stopRetry();
            // 從接受這邊通知給連接 iOS 裝置完成的工作進行。
        	mDevice.iOSConnected(socket, socket.getRemoteDevice()); 
        	mListenSocket = null;
    	}
    }
    
    /**
     * 取消接聽的裝置
     */
    public void cancel() {
        try {
        	mmServerSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
