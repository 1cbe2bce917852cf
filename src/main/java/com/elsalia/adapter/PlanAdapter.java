/*
 * Lists plan names as plain text rows, reusing the device-list row layout and filling only its
 * name field. Names are appended in call order by addItem, duplicates included, and each row shows
 * the name at its position.
 */
package com.elsalia.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 
 * Plan name list adapter
 */
public class PlanAdapter extends BaseAdapter {
	//ArrayList of plan names
	private ArrayList<String> mlstPlan; 
	//Class representing a static layout file resources and object or view
	private LayoutInflater mInflator; 

	/**
	 * The list starts empty, so no rows show until addItem is called.
	 */
	public PlanAdapter(Activity act) {
		mInflator = act.getLayoutInflater();
		mlstPlan = new ArrayList<String>();
	}

	/**
	 * Adds a plan name to the list
	 * 
	 * @param strName plan name
	 */
	public void addItem(String strName) {
		// There is no duplicate check here, unlike BcmAdapter.addDevice.
		mlstPlan.add(strName);
	}

	@Override
	public int getCount() {
		return mlstPlan.size();
	}

	@Override
	public Object getItem(int position) {
		return mlstPlan.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows report id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//ViewHolder
		ViewHolder1 viewHolder;
		String strPlanName = mlstPlan.get(position);

		// General ListView optimization method,
		// Getting a control position in convertView and saved in viewHolder cache the viewHolder values
		if (convertView != null) {
			viewHolder = (ViewHolder1) convertView.getTag();
		} else {
			// Only the name field of the list_bcm row is filled; its other fields are never
			// touched here.
			convertView = mInflator.inflate(com.elsalia.dc.R.layout.list_bcm, null);
			viewHolder = new ViewHolder1();
			viewHolder.txtName = (TextView) convertView.findViewById(com.elsalia.dc.R.id.txtDeviceName);
			convertView.setTag(viewHolder);
		}
		viewHolder.txtName.setText(strPlanName);
		return convertView;
	}

	/**
	 * Rendering pattern
	 */
	static class ViewHolder1 {
		TextView txtName;
	}

}
