/*
 * Serves the phones over Bluetooth RFCOMM. Client 0 is the iPhone: iOSAccept hands over its link,
 * AppleServiceThread runs the accessory authentication on it with AppleService, and only after
 * MFIEnable do its frames go to DCControl. Clients 1 to 4 are the Android phones, one per channel:
 * an AndroidThread listens on each channel and an AndroidConnectedThread serves the phone it took,
 * passing its frames to DCControl as client channel + 1. A dropped Android phone frees its channel
 * and the channel listens again. The accepted iPhone's address is kept as DefaultiOS; when that
 * iPhone drops by itself (or at start), the service keeps retrying to reach it until an iPhone is
 * linked again. Clients with no phone have an empty name.
 */
package com.elsalia.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BTSppService implements iOSDevice
{
	private static final String TAG = "BTSppService";
	private static final int ANDROID_CHANNEL = 4;
	private static final int RETRY_TIME = 5000;
	// The iPhone's accessory service record, reached when retrying the stored iPhone
	private static final UUID IAP_CONNECT = UUID.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFE");

	private Activity 					mAct;
	private DCControl 					mDCControl;
	private BTListener 					mListener;
	private BluetoothAdapter 			mAdapter;

	private AndroidThread[] 			mAndroidThreads = new AndroidThread[ANDROID_CHANNEL];
	private AndroidConnectedThread[] 	mConnectedThreads = new AndroidConnectedThread[ANDROID_CHANNEL];

	private iOSAccept 					miOSAccept;
	private AppleService 				mAppleService;
	private volatile AppleServiceThread mAppleThread;
	private volatile iOSConnectedThread miOSThread;
	private volatile BluetoothDevice 	miOSDevice;
	private volatile boolean 			mbMFIEnable = false;
	private volatile boolean 			mbRetry = false;

	public BTSppService(Activity act, DCControl dc, BTListener listener)
	{
		mAct = act;
		mDCControl = dc;
		mListener = listener;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void setBTListener(BTListener listener)
	{
		mListener = listener;
	}

	/**
	 * Listens on the four Android channels and for the iPhone, then retries the stored iPhone.
	 */
	public void start()
	{
		for (int i = 0; i < ANDROID_CHANNEL; i++)
			listenAndroid(i);
		miOSAccept = new iOSAccept(mAct, this, mAdapter);
		if (miOSAccept.init())
			miOSAccept.start();
		startRetry();
	}

	private void listenAndroid(int nChannel)
	{
		AndroidThread thread = new AndroidThread(this, mAdapter, nChannel);
		mAndroidThreads[nChannel] = thread;
		if (thread.init())
			thread.start();
	}

	/**
	 * Called by the channel's AndroidThread with the accepted socket; the channel stops listening
	 * until its phone is gone.
	 */
	public synchronized void AndroidConnected(BluetoothSocket socket, BluetoothDevice device, int nChannel)
	{
		mAndroidThreads[nChannel].cancel();
		AndroidConnectedThread thread = new AndroidConnectedThread(mDCControl, mListener, this, socket, nChannel);
		mConnectedThreads[nChannel] = thread;
		thread.start();
		mListener.deviceConnect(device.getAddress());
	}

	/**
	 * Called by an AndroidConnectedThread whose phone dropped. A thread already taken off its
	 * channel by disConnectClient is not listened for again.
	 */
	public synchronized void connectionLost(AndroidConnectedThread thread)
	{
		for (int i = 0; i < ANDROID_CHANNEL; i++)
		{
			if (mConnectedThreads[i] == thread)
			{
				mConnectedThreads[i] = null;
				listenAndroid(i);
				mListener.Disconnected();
			}
		}
	}

	public int getClientSize()
	{
		return ANDROID_CHANNEL + 1;
	}

	public String getClientName(int nClient)
	{
		String strName = "";
		if (nClient == 0)
		{
			BluetoothDevice device = miOSDevice;
			if (mbMFIEnable && device != null && device.getName() != null)
				strName = device.getName();
		}
		else if (nClient > 0 && nClient <= ANDROID_CHANNEL)
		{
			AndroidConnectedThread thread = mConnectedThreads[nClient - 1];
			if (thread != null)
				strName = thread.getDeviceName();
		}
		return strName;
	}

	public synchronized void disConnectClient(int nClient)
	{
		if (nClient == 0)
		{
			if (miOSDevice != null)
			{
				closeiOS();
				mListener.Disconnected();
			}
		}
		else if (nClient > 0 && nClient <= ANDROID_CHANNEL)
		{
			AndroidConnectedThread thread = mConnectedThreads[nClient - 1];
			if (thread != null)
			{
				mConnectedThreads[nClient - 1] = null;
				thread.cancel();
				listenAndroid(nClient - 1);
				mListener.Disconnected();
			}
		}
	}

	public void disConnectClient(String strName)
	{
		for (int i = 0; i < getClientSize(); i++)
		{
			if (getClientName(i).equals(strName))
				disConnectClient(i);
		}
	}

	/**
	 * Sends the data to every client.
	 */
	public void write(byte[] byData)
	{
		for (int i = 0; i < getClientSize(); i++)
			write(i, byData);
	}

	/**
	 * Sends the data to every client except nClient.
	 */
	public void writeWithOutClient(byte[] byData, int nClient)
	{
		for (int i = 0; i < getClientSize(); i++)
		{
			if (i != nClient)
				write(i, byData);
		}
	}

	public void write(int nClient, byte[] byData)
	{
		if (nClient == 0)
		{
			if (mbMFIEnable)
			{
				writeMFI(byData);
				mListener.write(byData);
			}
		}
		else if (nClient > 0 && nClient <= ANDROID_CHANNEL)
		{
			AndroidConnectedThread thread = mConnectedThreads[nClient - 1];
			if (thread != null)
				thread.write(byData);
		}
	}

	// ---------- iPhone (client 0) ----------

	public boolean isConnectDevice()
	{
		return miOSThread != null;
	}

	public void stopRetry()
	{
		mbRetry = false;
	}

	/**
	 * Takes the iPhone's link and starts the accessory authentication by sending StartIDPS; the
	 * iPhone's answers go to AppleServiceThread until it calls MFIEnable.
	 */
	public synchronized void iOSConnected(BluetoothSocket socket, BluetoothDevice device)
	{
		miOSDevice = device;
		mbMFIEnable = false;
		mAppleService = new AppleService();
		mAppleThread = new AppleServiceThread(mAppleService, this);
		miOSThread = new iOSConnectedThread(socket);
		mAppleThread.start();
		miOSThread.start();
		writeMFI(mAppleService.StartIDPS());
	}

	public void writeMFI(byte[] byData)
	{
		iOSConnectedThread thread = miOSThread;
		if (thread != null)
			thread.write(byData);
	}

	/**
	 * The iPhone passed the authentication: from now on it is client 0.
	 */
	public void MFIEnable()
	{
		BluetoothDevice device = miOSDevice;
		if (device == null)
			return;
		mbMFIEnable = true;
		SystemLog.addLog(false, getClientName(0), "Connected");
		mListener.deviceConnect(device.getAddress());
	}

	private void closeiOS()
	{
		if (mAppleThread != null)
			mAppleThread.mbCancel = true;
		if (miOSThread != null)
			miOSThread.cancel();
		mAppleThread = null;
		miOSThread = null;
		miOSDevice = null;
		mbMFIEnable = false;
	}

	private synchronized void iOSConnectionLost(iOSConnectedThread thread)
	{
		if (thread != miOSThread)
			return;
		SystemLog.addLog(false, getClientName(0), "Disconnected");
		closeiOS();
		mListener.Disconnected();
		startRetry();
	}

	/**
	 * Keeps trying to reach the stored iPhone (DefaultiOS) until it links, an iPhone is accepted
	 * or stopRetry is called.
	 */
	private void startRetry()
	{
		SharedPreferences settings = mAct.getSharedPreferences(DCControl.BCM_CONTROL, 0);
		String strAddress = settings.getString(DCControl.DEFAULTIOS, "");
		if (mbRetry || !BluetoothAdapter.checkBluetoothAddress(strAddress))
			return;
		final BluetoothDevice device = mAdapter.getRemoteDevice(strAddress);
		mbRetry = true;
		new Thread() {
			public void run()
			{
				while (mbRetry)
				{
					BluetoothSocket socket = null;
					try
					{
						socket = device.createRfcommSocketToServiceRecord(IAP_CONNECT);
						socket.connect();
						synchronized (BTSppService.this)
						{
							if (mbRetry && !isConnectDevice())
							{
								mbRetry = false;
								iOSConnected(socket, device);
							}
							else
								socket.close();
						}
					}
					catch (IOException e)
					{
						Log.d(TAG, "retry iOS failed");
						try
						{
							if (socket != null)
								socket.close();
						}
						catch (IOException e1)
						{
						}
					}
					try
					{
						Thread.sleep(RETRY_TIME);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}.start();
	}

	/**
	 * Reads the iPhone's link: authentication packets before MFIEnable, client 0 frames after it.
	 */
	private class iOSConnectedThread extends Thread
	{
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		public iOSConnectedThread(BluetoothSocket socket)
		{
			mmSocket = socket;
			try
			{
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			}
			catch (IOException e)
			{
				Log.e(TAG, "temp sockets not created", e);
			}
		}

		public void run()
		{
			byte[] buffer = new byte[1024];
			int bytes;
			while (true)
			{
				try
				{
					bytes = mmInStream.read(buffer);
					if (bytes < 0)
						throw new IOException("end of stream");
					byte[] byData = new byte[bytes];
					System.arraycopy(buffer, 0, byData, 0, bytes);
					if (!mbMFIEnable)
					{
						AppleServiceThread appleThread = mAppleThread;
						if (appleThread != null)
							appleThread.read(byData);
					}
					else
					{
						mListener.read(byData);
						mDCControl.parseClientData(0, byData);
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, "iOS disconnected", e);
					iOSConnectionLost(this);
					break;
				}
			}
		}

		public void write(byte[] buffer)
		{
			try
			{
				mmOutStream.write(buffer);
			}
			catch (IOException e)
			{
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel()
		{
			try
			{
				mmSocket.close();
			}
			catch (IOException e)
			{
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
