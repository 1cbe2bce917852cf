/*
 * Scans for nearby Bluetooth BCM devices and lets the user pick one or clear the current choice.
 * Scan results arrive through the DCListener and go into a BcmAdapter list. Picking a device
 * stores its address, drops the current connection and returns to MainActivity. The scan checkbox
 * drives scanning and is clicked in code on each resume. The mbShortExit flag tells onStop whether
 * to leave the scan running.
 */
package com.elsalia.dc;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.elsalia.adapter.BcmAdapter;
import com.elsalia.bt.DCListener;
import com.elsalia.bt.SystemLog;

public class BcmListActivity extends BaseActivity{
	private ListView	mlstBcm;
	private CheckBox	mchkdevicescan;
	private Button		mbtnClear;
	private BcmAdapter	mAdapter;
	/**
	 * Set when a device is picked, so onStop does not stop scanning on that exit.
	 */
	private boolean		mbShortExit	= false;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.activity_bcmlist);

		mlstBcm				= (ListView) findViewById(R.id.listBcm);
		mchkdevicescan		= (CheckBox) findViewById(R.id.chkdevicescan);
		mbtnClear			= (Button) findViewById(R.id.btndeviceclear);

		mDC.setListener(mListener);
		mAdapter	= new BcmAdapter(this);
		mlstBcm.setAdapter(mAdapter);
		mlstBcm.setSelected(true);
		mlstBcm.setSelection(0);

		mlstBcm.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				SystemLog.addLog(false, "DC", "Select BCM");
				// This is set before finish so that onStop sees it and leaves scanning as it is.
				mbShortExit	= true;
				BluetoothDevice	device	= mAdapter.getDevice(pos);
				// The chosen address is stored before the disconnect, so MainActivity can connect
				// to the new device.
				mDC.setBcmDevice(device.getAddress());
				mAdapter.notifyDataSetChanged();

				mAct.finish();
				mDC.disconnectDevice();
				Intent	newAct	= new Intent();
				newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				newAct.setClass(mAct, MainActivity.class);
				mAct.startActivity(newAct);
			}
		});

		mchkdevicescan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The label names the next action, so "Stop" shows while a scan runs.
				buttonView.setText(isChecked ? "Stop" : "Scan");
				mDC.scanBCM(isChecked);
			}
		});

		mbtnClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				SystemLog.addLog(false, "DC", "Clear BCM Selected");
				mDC.scanBCM(false);
				// An empty address clears the stored device before the connection is dropped.
				mDC.setBcmDevice("");
				mDC.disconnectDevice();
				mAct.finish();
			}
		});
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
		mDC.setListener(mListener);
		// performClick flips the checkbox and fires its listener, so from the unchecked state this
		// starts a scan as the screen appears. A box left checked by the last visit is cleared
		// first.
		mchkdevicescan.setChecked(false);
		mchkdevicescan.performClick();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Scanning is stopped only if the box is checked and no device was just picked.
		if (mchkdevicescan.isChecked() && !mbShortExit)
			mDC.scanBCM(false);
	}

	private DCListener	mListener	= new DCListener(){
										@Override
										public void DeviceConnected()
										{
										}

										@Override
										public void DeviceDisConnected()
										{
										}

										@Override
										public void AddDevice(BluetoothDevice device, int rssi, byte[] scanRecord)
										{
											// Devices that report no name are skipped, because the
											// filter below needs a name to match.
											if (device.getName() != null)
											{
												String	strDeviceName	= device.getName();

												// Only names containing one of these markers are
												// listed, and the adapter decides how repeated
												// reports of one device are handled.
												if (strDeviceName.contains("SYSGPT") ||
														strDeviceName.contains("BCM") ||
														strDeviceName.contains("JENSENBCM"))
												{
													mAdapter.addDevice(device, rssi);
													mAdapter.notifyDataSetChanged();
												}
											}
										}

										@Override
										public void sendFloorPlan(int nClient)
										{
										}

										@Override
										public void sendFloorPlanGUID(int nClient)
										{
										}

										@Override
										public void sendFloorPlanNew(int nClient)
										{
										}
									};
}
