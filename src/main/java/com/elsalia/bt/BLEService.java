/*
 * Bound service that holds the GATT client link to the BCM for BLEControl. It connects to the BCM
 * address, discovers the control service, turns on notification of its notify characteristic and
 * writes frames to its control characteristic (UUIDs in SysgptCommandAttributes). Link changes and
 * every notified value are sent as the four com.example.bluetooth.le.ACTION_* broadcasts that
 * BLEControl registers for; a notified value travels in the EXTRA_DATA extra.
 */
package com.elsalia.bt;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;

import com.elsalia.dc.BaseActivity;

import java.util.UUID;

public class BLEService extends Service
{
	private static final String	TAG							= "BLEService";

	private static final String	ACTION_GATT_CONNECTED		= "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	private static final String	ACTION_GATT_DISCONNECTED	= "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	private static final String	ACTION_GATT_SERVICES_DISCOVERED	= "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	private static final String	ACTION_DATA_AVAILABLE		= "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	private static final String	EXTRA_DATA					= "com.example.bluetooth.le.EXTRA_DATA";

	private static final UUID	UUID_CONTROL_SERVICE		= UUID.fromString(SysgptCommandAttributes.CONTROL_SERVICE);
	private static final UUID	UUID_CONTROL_NOTIFY			= UUID.fromString(SysgptCommandAttributes.CONTROL_NOTIFY);
	private static final UUID	UUID_CONTROL_CHAR			= UUID.fromString(SysgptCommandAttributes.CONTROL_CHAR);
	// Standard Client Characteristic Configuration descriptor, which turns notification on at the BCM.
	private static final UUID	UUID_CLIENT_CONFIG			= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager	mBluetoothManager;
	private BluetoothAdapter	mBluetoothAdapter;
	private String				mBluetoothDeviceAddress;
	private BluetoothGatt		mBluetoothGatt;

	/**
	 * Kept from setNotification, because BLEControl asks for notification when the link comes up,
	 * which can be before the services are discovered; discovery then applies it.
	 */
	private boolean				mbNotification				= false;

	private Activity			mAct;
	private TextView			mtxtDebug;
	private String				mstrDebug;

	public class LocalBinder extends Binder
	{
		public BLEService getService()
		{
			return BLEService.this;
		}
	}

	private final IBinder		mBinder						= new LocalBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				broadcastUpdate(ACTION_GATT_CONNECTED);
				Log.i(TAG, "Connected to GATT server, discovering services");
				gatt.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				Log.i(TAG, "Disconnected from GATT server");
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if (mbNotification)
				{
					enableNotification(true);
				}
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
			else
			{
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			byte[] byData = characteristic.getValue();
			showDebug(byData);
			final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			intent.putExtra(EXTRA_DATA, byData);
			sendBroadcast(intent);
		}
	};

	private void broadcastUpdate(final String action)
	{
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	public boolean initialize()
	{
		if (mBluetoothManager == null)
		{
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null)
			{
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null)
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * A link to the same address is reopened on its existing GATT object; another address drops
	 * the old link and opens a new one.
	 */
	public boolean connect(final String address)
	{
		if (mBluetoothAdapter == null || address == null)
		{
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null)
		{
			return mBluetoothGatt.connect();
		}
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothDeviceAddress = address;
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect()
	{
		if (mBluetoothAdapter == null || mBluetoothGatt == null)
		{
			return;
		}
		mBluetoothGatt.disconnect();
	}

	public void setNotification(boolean bEnable)
	{
		mbNotification = bEnable;
		enableNotification(bEnable);
	}

	private void enableNotification(boolean bEnable)
	{
		BluetoothGattCharacteristic characteristic = getCharacteristic(UUID_CONTROL_NOTIFY);
		if (characteristic == null)
		{
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, bEnable);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
		if (descriptor != null)
		{
			descriptor.setValue(bEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	private BluetoothGattCharacteristic getCharacteristic(UUID uuid)
	{
		if (mBluetoothGatt == null)
		{
			return null;
		}
		BluetoothGattService service = mBluetoothGatt.getService(UUID_CONTROL_SERVICE);
		if (service == null)
		{
			return null;
		}
		return service.getCharacteristic(uuid);
	}

	/**
	 * Writes one command frame to the control characteristic, with a write response.
	 */
	public boolean writeCharacteristic(byte[] byData)
	{
		return write(byData, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
	}

	/**
	 * Writes a bootloader download packet to the control characteristic without a write
	 * response: the bootloader answers every packet itself (ACK 0xCC or NCK 0x33).
	 */
	public boolean writeCharacteristicNoResponse(byte[] byData)
	{
		return write(byData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
	}

	private synchronized boolean write(byte[] byData, int nWriteType)
	{
		BluetoothGattCharacteristic characteristic = getCharacteristic(UUID_CONTROL_CHAR);
		if (characteristic == null)
		{
			Log.w(TAG, "Control characteristic not found");
			return false;
		}
		characteristic.setWriteType(nWriteType);
		characteristic.setValue(byData);
		return mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * While BaseActivity.DEBUG_MODE is on, every notified value is prepended in hex to txtDebug.
	 */
	public void setDebug(Activity act, TextView txtDebug)
	{
		mAct = act;
		mtxtDebug = txtDebug;
	}

	private void showDebug(byte[] byData)
	{
		if (!BaseActivity.DEBUG_MODE || mAct == null || mtxtDebug == null || byData == null)
		{
			return;
		}
		String strValue = "BCM ";
		for (int i = 0; i < byData.length; i++)
		{
			strValue += String.format("%02X", byData[i]);
		}
		mstrDebug = strValue + "\r\n";
		mAct.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mtxtDebug.setText(mstrDebug + mtxtDebug.getText().toString());
			}
		});
	}
}
