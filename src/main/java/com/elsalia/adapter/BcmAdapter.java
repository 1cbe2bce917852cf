/*
 * Backs a list of scanned Bluetooth devices using two parallel lists, one of devices and one of
 * RSSI values, kept at matching indexes. addDevice appends a device and its RSSI, skipping any
 * address already present. getView renders each row through a cached holder: it trims JENSENBCM
 * names, shows the RSSI with a "dBm" suffix, and tints the row yellow when DCControl reports that
 * address as connected.
 */
package com.elsalia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elsalia.bt.DCControl;

import java.util.ArrayList;

/**
 * Scan to receive BCM adapter
 * 
 */
public class BcmAdapter extends BaseAdapter {
	//ArrayList a device
	private ArrayList<BluetoothDevice> mlstDevice; 
	//ArrayList a RSSIvalue 
	private ArrayList<Integer> mlstRssi; 
	//Class representing a static layout file resources and object or view 
	private LayoutInflater mInflator; 

	/**
	 * Both lists start empty, so the list shows no rows until addDevice is called.
	 */
	public BcmAdapter(Activity act) {
		mInflator = act.getLayoutInflater();
		mlstDevice = new ArrayList<BluetoothDevice>();
		mlstRssi = new ArrayList<Integer>();
	}

	/**
	 * added to the array list
	 * @param device Devices
	 * @param nRssi  values 
	 */
	public void addDevice(BluetoothDevice device, int nRssi) {
		// -1 means no entry with the same address was found. Only the first RSSI seen for an
		// address is kept, and later scans of the same device do not update it.
		int nIndex = -1;
		//Determine whether the object already exists, prevent repeated additions
		for (int i = 0; i < mlstDevice.size(); i++) {
			if (mlstDevice.get(i).getAddress().equals(device.getAddress())) {
				nIndex = i;
				break;
			}
		}
		// Adding to both lists in the same step keeps each device at the same index as its RSSI,
		// which getView relies on.
		if (nIndex == -1) {
			mlstDevice.add(device);
			mlstRssi.add(nRssi);
		}
	}
	/**
	 * GET device method
	 * @param  nPos index
	 * @return  Devices
	 */
	public BluetoothDevice getDevice(int nPos) {
		return mlstDevice.get(nPos);
	}
/**
 * GetCount method 
 * @return mlstDevice.size():
 */
	public int getCount() {
		return mlstDevice.size();
	}
	/**
	 * getItem method 
	 * @return mlstDevice.get(position)
	 */
	public Object getItem(int position) {
		return mlstDevice.get(position);
	}
/**
 * return "0"
 */
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/**
	 * Rendering pattern
	 * @return convertView
	 */
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		//ViewHolder
		ViewHolder1 viewHolder;
		BluetoothDevice device = mlstDevice.get(position);
		// The index matches the device index because addDevice always appends to both lists
		// together.
		int nRssi = mlstRssi.get(position);

		// General ListView optimization method,
		// Getting a control position in convertView and saved in viewHolder cache the viewHolder values
		if (convertView != null) {
			viewHolder = (ViewHolder1) convertView.getTag();
		} else {
			convertView = mInflator.inflate(com.elsalia.dc.R.layout.list_bcm, null);
			viewHolder = new ViewHolder1();
			viewHolder.txtName = (TextView) convertView.findViewById(com.elsalia.dc.R.id.txtDeviceName);
			viewHolder.txtAdress = (TextView) convertView.findViewById(com.elsalia.dc.R.id.txtaddress);
			viewHolder.txtRSSI = (TextView) convertView.findViewById(com.elsalia.dc.R.id.txtRssi);
			convertView.setTag(viewHolder);
		}
		// Device name
		String strDeviceName = device.getName();
		//Remove the last two characters of JENSENBCM device names
		if (strDeviceName != null && strDeviceName.contains("JENSENBCM")) {
			// The contains check guarantees at least nine characters, so the cut cannot go below
			// zero; for example "JENSENBCM01" is shown as "JENSENBCM".
			strDeviceName = strDeviceName.substring(0, strDeviceName.length() - 2);
		}
		viewHolder.txtName.setText(strDeviceName);
		// MAC Address devices
		viewHolder.txtAdress.setText(device.getAddress());
		// Signal Strength values 
		viewHolder.txtRSSI.setText(String.valueOf(nRssi) + "dBm");
		// Highlight the connected device
		DCControl dc = DCControl.getInstance();
		// The yellow colour is applied to all three texts when the row's address matches the
		// connected device; other rows get the layout's white back, since a recycled row may still
		// be yellow.
		if (dc.isConnectDevice(device.getAddress())) {
			viewHolder.txtName.setTextColor(Color.YELLOW);
			viewHolder.txtAdress.setTextColor(Color.YELLOW);
			viewHolder.txtRSSI.setTextColor(Color.YELLOW);
		} else {
			viewHolder.txtName.setTextColor(Color.WHITE);
			viewHolder.txtAdress.setTextColor(Color.WHITE);
			viewHolder.txtRSSI.setTextColor(Color.WHITE);
		}
		return convertView;
	}

	/**
	 * Rendering pattern
	 */
	static class ViewHolder1 {
		TextView txtName;
		TextView txtAdress;
		TextView txtRSSI;
	}

}
