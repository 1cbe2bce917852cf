/*
 * Lists the Bluetooth clients currently named by the service, one row per channel.
 * updateConnectDevice rebuilds the shared mlstStatus and tells the adapter to redraw. It runs on
 * resume and, through the listener installed in onCreate, on each connect and disconnect. On
 * destroy the listener is handed back through DCControl.setBTListerforDC.
 */
package com.elsalia.dc;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ListView;

import com.elsalia.adapter.StatusAdapter;
import com.elsalia.bt.BTListener;
import com.elsalia.bt.BTSppService;
import com.elsalia.bt.DCControl;
import com.elsalia.function.ClientNode;
import com.elsalia.function.SysgptSetup;

import java.util.ArrayList;

public class StatusActivity extends BaseSetupActivity {

	private ListView mListView;
	private StatusAdapter mAdapter;
	private ArrayList<ClientNode> mlstStatus;
	
	static class RemoteState
	{
		String strDevice;
		int nClient;
		String strType;
		String strAddress;
	}
	
	/**
	 * Only connect and disconnect events matter here. Both arrive off the UI thread, so the list
	 * refresh is posted with runOnUiThread.
	 */
	private BTListener mBTListener = new BTListener() {
		@Override
		public void deviceConnect(String strMac) {
			mAct.runOnUiThread(new Runnable() {
				public void run() {
					
					StatusActivity act = (StatusActivity)mAct;
					act.updateConnectDevice();
				}
			});
		}
		
		@Override
		public void finishScanProcess() {

		}
		
		@Override
		public void addDevice(BluetoothDevice device) {

		}

		@Override
		public void read(byte[] byData) {

		}

		@Override
		public void write(byte[] byData) {

		}

		@Override
		public void Disconnected() {

			mAct.runOnUiThread(new Runnable() {
				public void run() {
					
					StatusActivity act = (StatusActivity)mAct;
					act.updateConnectDevice();
				}
			});
		}

		@Override
		public void deviceConnectFalied() {

			
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hardware version 2 is the small layout
		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
			setContentView(R.layout.activity_status_small);
		} else {
			setContentView(R.layout.activity_status);
		}

		mlstStatus = new ArrayList<ClientNode>();

		mListView = (ListView) findViewById(R.id.listitem);
		mAdapter = new StatusAdapter(this);

		// The adapter holds the same list object that updateConnectDevice later clears and
		// refills.
		mAdapter.setStatus(mlstStatus);
		mListView.setAdapter(mAdapter);
		
		DCControl dc = DCControl.getInstance();
		BTSppService btService = dc.getBTService();
		// Replaces the service's listener with this screen's, so connection changes redraw the
		// list while it is open.
		btService.setBTListener(mBTListener);
		
		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
			initSmallVersionBtn();
		}
	}
	
	@Override
	protected void initSmallVersionBtn() {
		super.initSmallVersionBtn();
		
		ImageButton chkNetwork = (ImageButton)findViewById(R.id.chkConnect);	
		chkNetwork.setOnClickListener(null);

	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();

		updateConnectDevice();
	}
	
	@Override
	public void onDestroy() {
		DCControl dc = DCControl.getInstance();
		// Gives the Bluetooth listener back to DCControl before the screen goes away.
		dc.setBTListerforDC();
		super.onDestroy();
	}
	
	public void updateConnectDevice() {
		
		DCControl dc = DCControl.getInstance();
		BTSppService btService = dc.getBTService();
		
		// Empties the list and refills it from the service on every call, so entries never pile
		// up.
		mlstStatus.clear();
		
		for(int i=0; i<btService.getClientSize(); i++)
		{
			// Channels with an empty name are skipped, but each node keeps its channel index. For
			// example, names "A", "", "B" give nodes for channels 0 and 2.
			if(!btService.getClientName(i).equals(""))
			{
				ClientNode node = new ClientNode();
				node.mChannel = i;
				node.mDeviceName = btService.getClientName(i);
				mlstStatus.add(node);
			}
		}

		mAdapter.setStatus(mlstStatus);
		mAdapter.notifyDataSetChanged();
	}
        
}
