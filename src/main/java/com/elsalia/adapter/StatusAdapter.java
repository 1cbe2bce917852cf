/*
 * Fills a list with one row per client, showing its channel and device name beside a disconnect
 * button. The owning activity passes the list in through setStatus. A button click tears that
 * client down through DCControl and BTSppService, then asks the StatusActivity to refresh.
 */
package com.elsalia.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.bt.BTSppService;
import com.elsalia.bt.DCControl;
import com.elsalia.dc.R;
import com.elsalia.dc.StatusActivity;
import com.elsalia.function.ClientNode;

import java.util.ArrayList;

public class StatusAdapter extends BaseAdapter {
	
	static class ViewHolder1 {
		TextView txtChannel;
		TextView txtName;
		Button   btnDisconnect;
	}
	private LayoutInflater 				mInflator;
	/**
	 * Held by reference, not copied; setStatus must run before the list first asks for a count or
	 * a row.
	 */
	private ArrayList<ClientNode> 		mlstStatus;
	private Activity 					mAct;
	public StatusAdapter(Activity Act) {
		super();
		mInflator = Act.getLayoutInflater();
		mAct = Act;
	}
	
	public void setStatus(ArrayList<ClientNode> lstStatus)
	{
		mlstStatus = lstStatus;
	}
	
	public int getCount() 
	{
		return mlstStatus.size();
	}

	
	public Object getItem(int position) 
	{
		return mlstStatus.get(position);
	}

	
	public long getItemId(int position) 
	{
		// Rows have no stable id; every position reports 0.
		return 0;
	}

	
	public View getView(int position, View view, ViewGroup parent) 
	{
		ViewHolder1 viewHolder;
		
		ClientNode node = mlstStatus.get(position);
		
		// A recycled row already carries its holder as a tag, so the id lookups run only when a
		// row is first inflated.
		if(view != null)
		{
			viewHolder = (ViewHolder1)view.getTag();
		}
		else
		{
			view = mInflator.inflate(R.layout.list_status,null);
			viewHolder = new ViewHolder1();
			viewHolder.txtChannel = (TextView)view.findViewById(R.id.txtChannel);
			viewHolder.txtName = (TextView)view.findViewById(R.id.txtName);
			viewHolder.btnDisconnect = (Button)view.findViewById(R.id.btnDisconnect);
			view.setTag(viewHolder);
		}
		String strChannel;
		strChannel =String.format("Channel %d:", node.mChannel);
		viewHolder.txtChannel.setText(strChannel);
		viewHolder.txtName.setText(node.mDeviceName);
		// The click handler reads the channel from this tag when clicked, so a recycled button
		// acts for the row it now shows.
		viewHolder.btnDisconnect.setTag(node.mChannel);
		viewHolder.btnDisconnect.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Integer nClientId = (Integer)v.getTag();
				
				// Only channel 0 also clears the "DefaultiOS" entry in the "BcmControl"
				// preferences before disconnecting.
				if (nClientId==0) {
					SharedPreferences settings = mAct.getSharedPreferences("BcmControl", 0);
					SharedPreferences.Editor edit = settings.edit();
					edit.putString("DefaultiOS", "");
					edit.commit();
				}
				
				DCControl dc = DCControl.getInstance();
				dc.DisconnectClinet(nClientId);
				// Waits 100 ms between the DCControl disconnect and closing the service's client
				// link.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}			
				BTSppService service = dc.getBTService();
				service.disConnectClient(nClientId);
				// This cast works only if the adapter was built with a StatusActivity.
				StatusActivity act = (StatusActivity)mAct;
				act.updateConnectDevice();
			}					
		});
		return view;
	}

}
