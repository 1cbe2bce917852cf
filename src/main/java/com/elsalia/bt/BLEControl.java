/*
 * Singleton that drives Bluetooth LE for an activity. It checks support, asks the user to enable
 * the adapter, and runs scans whose results reach the BLEListener on the UI thread. It binds
 * BLEService to connect to a device by MAC, and turns the GATT broadcasts, handled on a background
 * HandlerThread, into listener calls. init must run before the scan and enable methods, which use
 * the adapter and handler it sets up; setListener must come before scanning or connecting, since
 * the callbacks call the listener directly.
 */
package com.elsalia.bt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

public class BLEControl {
	private static final String TAG = "BLEControl";
	private Activity 			mAct;
	private Handler 			mHandler;
	private BLEListener			mListener;
	private static final int 	REQUEST_ENABLE_BT = 1;
	private static final long 	SCAN_PERIOD = 60000;  //1 min
	private BluetoothAdapter 	mBluetoothAdapter;
	private boolean 			mScanning;
	private BLEService 			mBluetoothLeService;
	/**
	 * Static, so the GATT receiver is registered once per process even if connectDevice is called
	 * repeatedly.
	 */
	private static boolean		sbFirst=true;
	private HandlerThread 		handlerThread;
	private String				mDeviceMac;
	/**
	 * Created lazily by the first getInstance call; the private constructor leaves this as the
	 * only instance.
	 */
	private static BLEControl sThis = null;
	public static  BLEControl getInstance()
	{
		if(sThis == null)
		{
			sThis = new BLEControl();
		}
		return sThis;
	}
	private BLEControl()
	{
		
	}
    public void stopBLEService()
    {
    	// Needs a bound service; mBluetoothLeService stays null until onServiceConnected runs.
    	mBluetoothLeService.stopSelf();
    }
	// Device scan callback.
	public BluetoothAdapter.LeScanCallback getScanCallback()
	{
		return mLeScanCallback;
	}
	public void setActivity(Activity act)
	{
		mAct = act;
	}
	public void setListener(BLEListener listner)
	{
		mListener = listner;
	}
	public void setDebug(TextView txtDebug)
	{
		// Before the service is bound, this does nothing.
		if(mBluetoothLeService != null)
		{
			mBluetoothLeService.setDebug(mAct,txtDebug);
		}
	}
	public BLEService getService()
	{
		return mBluetoothLeService;
	}

	public boolean IsSupportBLE()
	{
		return mAct.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	public boolean init(Activity act)
	{
		mAct = act;
		boolean bRet = false;
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mAct.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
		if(!this.IsSupportBLE())
		{
			return false;
		}
        if (mBluetoothAdapter == null) 
        {
			return false;
        }
        else
        {
        	// The no-argument Handler binds to the calling thread's Looper, so init must run on a
        	// thread that has one, such as the UI thread.
        	mHandler = new Handler();
        	mScanning = false;
        	bRet = true;
        }
        return bRet;
	}
	public boolean isScanning() { return mScanning; }
	public boolean isBTEnable()
	{
		return mBluetoothAdapter.isEnabled();
	}
	
	public void Enable()
	{
		if (!mBluetoothAdapter.isEnabled()) 
		{
            if (!mBluetoothAdapter.isEnabled()) 
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in the activity's onActivityResult with request code
                // 1.
                mAct.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
	}
	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
		new BluetoothAdapter.LeScanCallback() {

	    @Override
	    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) 
	    {
	        // Hands each scan result to the listener on the UI thread.
	        mAct.runOnUiThread(new Runnable() 
	        {
	        	public void run() 
	        	{
	        		mListener.AddDevice(device, rssi, scanRecord);
	        	}
	        });
	    }
	};
	
	public void scanLeDevice(final boolean enable) 
	{
    	if (enable)
    	{
            // Scan period timer; nothing is done when it expires.
            mHandler.postDelayed(new Runnable() 
            {
                @Override
                public void run() 
                {
                }
            }, SCAN_PERIOD);            
            mScanning = true;
            // Starting and stopping must pass the same callback instance, which is why the one
            // field is used for both.
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } 
        else
        {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() 
	{
	    @Override
	    public void onServiceConnected(ComponentName componentName, IBinder service) 
	    {
	        // On bind, the service is initialized and then connected to the MAC saved by
	        // connectDevice, so a first connect request completes here rather than in
	        // connectDevice.
	        mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
	        if (!mBluetoothLeService.initialize())
	        {
	            Log.e(BLEControl.TAG, "Unable to initialize Bluetooth");
	        }
	        // Automatically connects to the device upon successful start-up initialization.
	        else
	        {
	        	mBluetoothLeService.connect(mDeviceMac);
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName componentName) 
	    {
	        // Cleared when the service goes away, so getService returns null and callers such as
	        // BLECommandThread skip sending.
	        mBluetoothLeService = null;
	    }
	};
	public boolean DisconnectDevice()
	{
		boolean bRet = false;
		if(mBluetoothLeService!=null)
		{
			mBluetoothLeService.disconnect();
			bRet = true;
		}
		return bRet;
	}
	public void connectDevice(String strMac)
	{
		mDeviceMac = strMac;
		Intent gattServiceIntent = new Intent(mAct, BLEService.class);
		mAct.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// Binding is asynchronous; only a service already bound by an earlier call connects right
		// away here.
		if(mBluetoothLeService != null)
		{
			final boolean result = mBluetoothLeService.connect(mDeviceMac);
			Log.d(TAG, "Connect request result=" + result);
		}
		if(sbFirst)
		{
			 // The receiver gets its own HandlerThread, so onReceive and the listener calls it
			 // makes run off the UI thread.
			 handlerThread = new HandlerThread("ht");  
	         handlerThread.start();  
	         Looper looper = handlerThread.getLooper();  
	         Handler Handler = new Handler(looper);  
			// From API 26 the flags overload is used, which registers the receiver as not
			// exported.
			if (Build.VERSION.SDK_INT >= 26)
				mAct.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), null, Handler, Context.RECEIVER_NOT_EXPORTED);
			else
				mAct.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), null, Handler);  
			sbFirst = false;
		}
	}
	
	
	
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) 
	        {
	        	// Notifications are enabled on the service before the listener learns of the
	        	// connection.
	        	mBluetoothLeService.setNotification(true);
	        	mListener.DeviceConnected();
	        }
	        else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
	        {
	        	mListener.DeviceDisConnected();
	        } 
	        else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) 
	        {
	            mListener.ServiceDiscovered();
	        } 
	        else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
	        {
	        	// The payload is the byte array stored under the EXTRA_DATA key of the broadcast.
	        	byte[] byData = (byte[]) intent.getExtras().get("com.example.bluetooth.le.EXTRA_DATA");
	        	mListener.Notification(byData);
	        }
	    }
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
	    final IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
	    intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
	    intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
	    intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
	    return intentFilter;
	}
}
