/*
 * Shows the Bluetooth devices the phone is bonded with and the devices found nearby, and lets the
 * user pair, unpair or make the phone discoverable. initial() wires the buttons, then initBTScan()
 * gets the adapter, registers one receiver for four broadcasts and builds the adapters, then
 * UpdatePairDevice() copies the bonded set and doScan() starts discovery. Each found device that
 * is not bonded is added once, by address, to mvUnpairedDevices, and each bond-state change
 * schedules a refresh one second later through mReflash. When SysgptSetup reports hardware version
 * 2, both lists are merged into mlstDevice and shown in one ListView with two header rows;
 * otherwise each list has its own ListView and adapter.
 */
package com.elsalia.dc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.bt.BTSppService;
import com.elsalia.bt.DCControl;
import com.elsalia.function.BTUtil;
import com.elsalia.function.SysgptSetup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("InflateParams")
public class BtListActivity extends BaseSetupActivity {
	private static String TAG = "BTList";

	/**
	 * Request code for the enable-Bluetooth prompt; onActivityResult closes the screen when this
	 * request does not return RESULT_OK.
	 */
	private static final int REQUEST_ENABLE_BT = 3;
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Bonded devices, refilled from the adapter by UpdatePairDevice. Its size also decides where
	 * the second header row falls in DeviceAdapter.
	 */
	private List<BluetoothDevice> mvPairedDevice = new ArrayList<BluetoothDevice>();
	/**
	 * Found devices that are not bonded, kept unique by address and emptied at the start of every
	 * scan.
	 */
	private List<BluetoothDevice> mvUnpairedDevices = new ArrayList<BluetoothDevice>();
	private PairDeviceAdapter mPairDeviceAdapter;

	private Button btnScan;
	private Button btnDiscover;

	private DeviceAdapter mDeviceAdapter;

	/**
	 * Merged list for hardware version 2: paired devices first, then unpaired ones, rebuilt by
	 * updateBTDevice.
	 */
	private ArrayList<BluetoothDevice> mlstDevice = new ArrayList<BluetoothDevice>();

	private UnpairDeviceAdapter mUnpairDeviceAdapter;

	private IntentFilter mFoundFilter;
	private IntentFilter mDiscoveryFilter;
	private IntentFilter mPairChange;
	private IntentFilter mPairingRequestFilter;

	private BluetoothAdapter mBtAdapter;

	/**
	 * Non-null only while the discoverable countdown runs; the Discover button tests it to choose
	 * between starting and stopping.
	 */
	private CountDownTimer mDisTimer;

	/**
	 * Posts the delayed refresh after bond changes; the pending refresh is removed on a pairing
	 * request and in onDestroy.
	 */
	private Handler mReflash = new Handler();
	private final Runnable runReflash = new Runnable() {
		public void run() {
			updateDevice();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hardware version 2 gets its own layout, and that layout is the one holding listDevice.
		// The other layout holds the two separate lists.
		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
			setContentView(R.layout.activity_bluetooth_small);
		} else {
			setContentView(R.layout.activity_bluetooth_list);
		}

		// initial() looks up views, so it must run after setContentView.
		initial();

		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
			initSmallVersionBtn();
	}

	@Override
	protected void initSmallVersionBtn() {
		super.initSmallVersionBtn();
		ImageButton btnSet = (ImageButton) findViewById(R.id.chkBlueTooth);
		btnSet.setOnClickListener(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// If no adapter existed, initBTScan returned before registering, so cancelDiscovery throws
		// a NullPointerException. The catch logs it, and unregisterReceiver is then skipped.
		try {
			mReflash.removeCallbacks(runReflash);
			if (mDisTimer != null)
				mDisTimer.cancel();
			mBtAdapter.cancelDiscovery();
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BUTTON_1 ends discoverability, closes this screen and brings MainActivity forward
		// with CLEAR_TOP. BUTTON_2 ends discoverability and just closes. Both consume the
		// event.
		if (keyCode == KeyEvent.KEYCODE_BUTTON_1) {
			stopDiscover();
			finish();
			Intent newAct = new Intent();
			newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newAct.setClass(mAct, MainActivity.class);
			mAct.startActivity(newAct);
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_2) {
			stopDiscover();
			finish();
		} else {
			// BUTTON_3 is swallowed unless DCControl reports a BCM connection; every other key
			// goes to the base class.
			if (keyCode == KeyEvent.KEYCODE_BUTTON_3) {
				DCControl dc = DCControl.getInstance();
				if (!dc.isBCMConnected())
					return true;
			}

			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	private void initial() {
		btnScan = (Button) findViewById(R.id.btnScan);
		btnScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps made while discovery is still running are ignored.
				if (!mBtAdapter.isDiscovering())
					doScan();
			}
		});
		btnDiscover = (Button) findViewById(R.id.btnDiscover);
		btnDiscover.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no countdown running, a tap asks to become discoverable. With one running,
				// a tap cancels the timer, restores the button and ends discoverability at once.
				if (mDisTimer == null) {
					ensureDiscoverable();
				} else {
					btnDiscover.setBackgroundResource(R.drawable.btn_black_bk_hover);
					btnDiscover.setText("Discover");
					mDisTimer.cancel();
					mDisTimer = null;
					stopDiscover();
				}
			}
		});
		// initBTScan must come first, because it sets mBtAdapter and the lists that
		// UpdatePairDevice and doScan use.
		initBTScan();
		if (mBtAdapter == null)
			return;
		UpdatePairDevice();
		doScan();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// If Bluetooth is off, asks the user to turn it on. The answer arrives in onActivityResult
		// under REQUEST_ENABLE_BT.
		if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
	}

	private void stopDiscover() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {

			// setDiscoverableTimeout and setScanMode are not in the public SDK, so they are found
			// and called by reflection. A timeout of 1 and SCAN_MODE_CONNECTABLE leave the adapter
			// connectable but no longer discoverable. Any lookup or invoke failure is only logged.
			Method setDiscoverableTimeout = BluetoothAdapter.class.getMethod("setDiscoverableTimeout", int.class);
			setDiscoverableTimeout.setAccessible(true);
			Method setScanMode = BluetoothAdapter.class.getMethod("setScanMode", int.class, int.class);
			setScanMode.setAccessible(true);
			setDiscoverableTimeout.invoke(adapter, 1);
			setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Lets this window show over the lock screen, turn the screen on, keep it on and dismiss
		// the keyguard.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	private void ensureDiscoverable() {
		Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		// Asks for 300 seconds of discoverability under request code 100; the 300000 ms countdown
		// in onActivityResult matches this length.
		discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
		startActivityForResult(discoverableIntent, 100);
	}

	private void unpairDevice(BluetoothDevice device) {
		try {
			// removeBond is not public on BluetoothDevice, so it is called by reflection and
			// failures are only logged. When the bond really goes away, a BOND_STATE_CHANGED
			// broadcast triggers the delayed refresh.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(this, "Cannot enable bluetooth.", Toast.LENGTH_SHORT).show();
				finish();
			}

			return;
		case 100:
			break;

		// Unknown request codes return here, so they never start the countdown.
		default:
			return;
		}

		// A granted discoverable request returns the duration as its result code rather than
		// RESULT_OK, so only RESULT_CANCELED counts as refusal here.
		if (resultCode != Activity.RESULT_CANCELED) {
			btnDiscover.setBackgroundResource(R.drawable.btn_blue_bk);
			// Counts down 300000 ms in 1000 ms ticks. For example, 299400 ms left gives 299400 /
			// 1000 = 299, so the label reads "End:299".
			mDisTimer = new CountDownTimer(300000, 1000) {
				// Resets the button and nulls mDisTimer, so the next tap asks for discoverability
				// again.
				public void onFinish() {
					btnDiscover.setBackgroundResource(R.drawable.btn_black_bk_hover);
					btnDiscover.setText("Discover");
					mDisTimer.cancel();
					mDisTimer = null;
				}

				public void onTick(long millisUntilFinished) {
					long nTime = millisUntilFinished / 1000;
					btnDiscover.setText("End:" + nTime);
				}
			};
			mDisTimer.start();
		}
	}

	private void initBTScan() {
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// The lists are replaced before the adapters are built below, so the adapters hold these
		// new instances.
		mvPairedDevice = new ArrayList<BluetoothDevice>();
		mvUnpairedDevices = new ArrayList<BluetoothDevice>();
		// With no adapter, the screen closes before any receiver is registered or any adapter is
		// created.
		if (mBtAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
			return;
		} else {
			mFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			// One receiver is registered under four filters, and the single unregisterReceiver in
			// onDestroy drops all of them.
			registerReceiver(mReceiver, mFoundFilter);
			mDiscoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mReceiver, mDiscoveryFilter);
			mPairChange = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			registerReceiver(mReceiver, mPairChange);

			mPairingRequestFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
			registerReceiver(mReceiver, mPairingRequestFilter);

			// Version 2 shows mlstDevice through DeviceAdapter in one list with its scrollbar on
			// the left. Other versions bind mvPairedDevice and mvUnpairedDevices to separate
			// ListViews.
			if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
				ListView lstDevice = (ListView) findViewById(R.id.listDevice);
				mDeviceAdapter = new DeviceAdapter((BtListActivity) mAct, mlstDevice);
				lstDevice.setAdapter(mDeviceAdapter);
				lstDevice.setVerticalScrollbarPosition(ListView.SCROLLBAR_POSITION_LEFT);
			} else {
				ListView lvPariedDevice = (ListView) findViewById(R.id.lvPariedDevice);
				mPairDeviceAdapter = new PairDeviceAdapter((BtListActivity) mAct, mvPairedDevice);
				lvPariedDevice.setAdapter(mPairDeviceAdapter);

				ListView lvUnPairedDevice = (ListView) findViewById(R.id.lvUnPariedDevice);
				mUnpairDeviceAdapter = new UnpairDeviceAdapter((BtListActivity) mAct, mvUnpairedDevices);
				lvUnPairedDevice.setAdapter(mUnpairDeviceAdapter);
			}
		}
	}

	private void UpdatePairDevice() {
		// Clears the list and copies the bonded set again, so devices that lost their bond drop
		// out. An empty set leaves the list empty. Adapters are not notified here; updateDevice
		// does that.
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		mvPairedDevice.clear();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice device : pairedDevices) {
				mvPairedDevice.add(device);
			}
		}
	}

	/**
	 * Refreshes the bonded list and then redraws whichever adapters this hardware version uses.
	 * Callers include the receiver, the unpair dialogs and runReflash.
	 */
	private void updateDevice() {
		UpdatePairDevice();
		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
			updateBTDevice();
		else {
			mPairDeviceAdapter.notifyDataSetChanged();
			mUnpairDeviceAdapter.notifyDataSetChanged();
		}
	}

	private void updateUnpairDevie(int nIndex) {
		// nIndex points into mlstDevice. Matching entries in mvUnpairedDevices are removed by
		// address, and the merged list is then rebuilt so the tapped device disappears.
		BluetoothDevice device = mlstDevice.get(nIndex);
		for (int i = 0; i < mvUnpairedDevices.size(); i++) {
			if (mvUnpairedDevices.get(i).getAddress().equals(device.getAddress()))
				mvUnpairedDevices.remove(i);
		}
		updateBTDevice();
	}

	private void updateBTDevice() {
		// For example, 2 paired and 3 unpaired devices give a merged list of 5, with paired
		// devices at 0–1 and unpaired ones at 2–4. DeviceAdapter depends on this order.
		mlstDevice.clear();
		for (int i = 0; i < mvPairedDevice.size(); i++) {
			mlstDevice.add(mvPairedDevice.get(i));
		}

		for (int i = 0; i < mvUnpairedDevices.size(); i++) {
			mlstDevice.add(mvUnpairedDevices.get(i));
		}

		mDeviceAdapter.notifyDataSetChanged();

	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doScan() {
		btnScan.setText("Scanning");
		// Old results are cleared and the lists redrawn before discovery starts. The label returns
		// to "Scan" when the discovery-finished broadcast arrives.
		mvUnpairedDevices.clear();
		updateDevice();
		mBtAdapter.startDiscovery();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because the bonded list already shows them; the loop
				// below drops repeat reports of the same address.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					boolean bFind = false;
					for (int i = 0; i < mvUnpairedDevices.size(); i++) {
						if (mvUnpairedDevices.get(i).getAddress().equals(device.getAddress())) {
							bFind = true;
							break;
						}
					}
					if (!bFind) {
						mvUnpairedDevices.add(device);
						// The list is refreshed through mAct cast to this class, and only when a
						// device is new.
						BtListActivity act = (BtListActivity) mAct;
						act.updateDevice();
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				btnScan.setText("Scan");
			}

			// A pairing request stops discovery if it is running and drops any pending list
			// refresh.
			if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
				if (mBtAdapter.isDiscovering()) {
					mBtAdapter.cancelDiscovery();
				}
				mReflash.removeCallbacks(runReflash);
			}

			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// Every bond change posts another refresh, so a bonding and then a bonded
				// broadcast each lead to their own update one second later.
				mReflash.postDelayed(runReflash, 1000);
			}

		}
	};

	private void pairDevice(BluetoothDevice device) {
		// Pairs by address, passing the string "0000" as the second argument to pair.
		pair(device.getAddress(), "0000");
	}

	/**
	 * Cancels discovery and turns the adapter on if it is off. It then asks BTUtil.createBond to
	 * bond with the device, whether or not it is already bonded. It returns true when createBond
	 * does not throw. An invalid address is only logged here, and getRemoteDevice then throws
	 * IllegalArgumentException.
	 */
	public boolean pair(String strAddr, String strPsw) {
		boolean result = false;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothAdapter.cancelDiscovery();
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
		if (!BluetoothAdapter.checkBluetoothAddress(strAddr)) { // 检查蓝牙地址是否有效
			Log.d(TAG, "devAdd un effient!");
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(strAddr);
		if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
			try {
				BTUtil.createBond(device.getClass(), device);
				result = true;
			} catch (Exception e) {
				Log.d(TAG, "setPiN failed!");
				e.printStackTrace();

			}
		} else {
			Log.d(TAG, "HAS BOND_BONDED");
			try {
				BTUtil.createBond(device.getClass(), device);
				result = true;
			} catch (Exception e) {
				Log.d(TAG, "setPiN failed!");
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Rows are: header "Paired Devices:" at 0, paired devices at 1..P, header "Unpaired Devices:"
	 * at P+1, and unpaired devices after that. P is mvPairedDevice.size(). With P=2 and one
	 * unpaired device, getCount is 3+2=5, position 3 is the second header and position 4 maps to
	 * mlstDevice index 2.
	 */
	public class DeviceAdapter extends BaseAdapter {

		public List<BluetoothDevice> mDeviceList = null;
		private BtListActivity mBTAct;

		public DeviceAdapter(BtListActivity btAct, List<BluetoothDevice> DeviceList) {
			mDeviceList = DeviceList;
			mBTAct = btAct;
		}

		@Override
		public int getCount() {

			return mlstDevice.size() + 2;
		}

		@Override
		public Object getItem(int position) {
			// Rows are never looked up by position, so getItem and getItemId return fixed values.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View newView;
			// Convert views are not reused, because rows are either headers or devices. A fresh
			// view of the right kind is inflated each time.
			if (position == 0 || position == mvPairedDevice.size() + 1) {
				newView = LayoutInflater.from(BtListActivity.this).inflate(R.layout.list_bt_title, null);
				DeviceHolder1 holder = new DeviceHolder1();
				holder.layout = (RelativeLayout) newView.findViewById(R.id.div);
				holder.txtTitle = (TextView) newView.findViewById(R.id.tvTitle);
				newView.setTag(holder);
				String strTitle = "Unpaired Devices:";
				if (position == 0) {
					strTitle = "Paired Devices:";
					// The first header hides its div layout; the second header keeps it visible.
					holder.layout.setVisibility(View.INVISIBLE);
				}
				holder.txtTitle.setText(strTitle);

			} else {
				newView = LayoutInflater.from(BtListActivity.this).inflate(R.layout.list_bt_device, null);
				DeviceHolder2 holder = new DeviceHolder2();
				holder.txtDeviceName = (TextView) newView.findViewById(R.id.txtDevice);
				newView.setTag(holder);
				int nIndex;
				boolean bPair = false;
				// Paired rows subtract one header, and unpaired rows subtract both. Both results
				// index mlstDevice, where paired devices come first.
				if (position > 0 && position < mvPairedDevice.size() + 1) {
					nIndex = position - 1;
					bPair = true;
				} else
					nIndex = position - 2;

				BluetoothDevice btDevice = mlstDevice.get(nIndex);
				String strName = btDevice.getName();
				// A device with no name is shown as "Unknow" above its address.
				if (strName == null) {
					strName = "Unknow";
				}
				String strContext = strName + "\n" + btDevice.getAddress();
				holder.txtDeviceName.setText(strContext);
				if (bPair) {
					PairClcikListener lister = new PairClcikListener(mBTAct, nIndex);
					holder.txtDeviceName.setOnClickListener(lister);
				} else {
					UnPairClcikListener lister = new UnPairClcikListener(mBTAct, mDeviceList, nIndex);
					holder.txtDeviceName.setOnClickListener(lister);
				}
			}

			return newView;
		}

		private class DeviceHolder2 {
			private TextView txtDeviceName;
		}

		private class DeviceHolder1 {
			private TextView txtTitle;
			private RelativeLayout layout;
		}
	}

	/**
	 * Handles taps on a paired device in the merged list. Because paired devices come first in
	 * mlstDevice, mIndex is also their index in mvPairedDevice.
	 */
	private class PairClcikListener implements android.view.View.OnClickListener {
		private BtListActivity mact;
		int mIndex;

		public PairClcikListener(BtListActivity act, int nIndex) {
			mact = act;
			mIndex = nIndex;
		}

		@Override
		public void onClick(View v) {
			final TextView textView = (TextView) v;
			// The row turns yellow while the dialog is open. "No" sets it back to white, and "Yes"
			// leaves the redraw to updateDevice.
			textView.setTextColor(Color.YELLOW);

			final Dialog dialogConfirm = showCustomDialog(R.layout.dialog_unpair);
			Button btnYes = (Button) dialogConfirm.findViewById(R.id.btnYes);
			Button btnNo = (Button) dialogConfirm.findViewById(R.id.btnNo);
			btnYes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Does nothing when no device is bonded. Otherwise it asks DCControl's
					// BTSppService to disconnect the client with this device's name, removes the
					// bond, closes the dialog and refreshes.
					if (mvPairedDevice != null && mvPairedDevice.size() > 0) {
						BluetoothDevice device = mvPairedDevice.get(mIndex);
						String strDeviceName = device.getName();
						DCControl dc = DCControl.getInstance();
						BTSppService btservice = dc.getBTService();
						btservice.disConnectClient(strDeviceName);
						unpairDevice(mvPairedDevice.get(mIndex));
						dialogConfirm.dismiss();
						mact.updateDevice();
					}
				}
			});
			btnNo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogConfirm.dismiss();
					textView.setTextColor(Color.WHITE);
				}
			});
			dialogConfirm.show();
		}
	}

	/**
	 * Handles taps on an unpaired device in the merged list. mDeviceList is the adapter's list,
	 * which is mlstDevice.
	 */
	private class UnPairClcikListener implements android.view.View.OnClickListener {
		private BtListActivity mact;
		public List<BluetoothDevice> mDeviceList = null;
		int mIndex;

		public UnPairClcikListener(BtListActivity act, List<BluetoothDevice> lstdevice, int nIndex) {
			mact = act;
			mDeviceList = lstdevice;
			mIndex = nIndex;
		}

		@Override
		public void onClick(View v) {
			TextView textView = (TextView) v;
			textView.setTextColor(Color.YELLOW);

			// Discovery is cancelled before bonding starts, and the button label is reset here.
			if (mBtAdapter.isDiscovering()) {
				btnScan.setText("Scan");
				mBtAdapter.cancelDiscovery();
			}
			pairDevice(mDeviceList.get(mIndex));
			// The device leaves the unpaired rows at once. Once bonded, it shows in the paired
			// rows after the next bond-change refresh.
			mact.updateUnpairDevie(mIndex);
		}
	}

	/**
	 * Used when the hardware version is not 2. Row views are reused through DeviceHolder, and the
	 * click listener is set again on every bind so it captures the current position.
	 */
	public class PairDeviceAdapter extends BaseAdapter {

		public List<BluetoothDevice> mDeviceList = null;
		private BtListActivity mBTAct;

		public PairDeviceAdapter(BtListActivity btAct, List<BluetoothDevice> DeviceList) {
			mDeviceList = DeviceList;
			mBTAct = btAct;
		}

		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mDeviceList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
		

		@Override
		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup arg2) {
			DeviceHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(BtListActivity.this).inflate(R.layout.block_pair_list, null);
				holder = new DeviceHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				convertView.setTag(holder);
			} else
				holder = (DeviceHolder) convertView.getTag();

			holder.tvTitle.setText(mDeviceList.get(position).getName() + "\n" + mDeviceList.get(position).getAddress());
			holder.tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final TextView textView = (TextView) arg0;
					textView.setTextColor(Color.YELLOW);

					final Dialog dialogConfirm = showCustomDialog(R.layout.dialog_unpair);
					Button btnYes = (Button) dialogConfirm.findViewById(R.id.btnYes);
					Button btnNo = (Button) dialogConfirm.findViewById(R.id.btnNo);
					btnYes.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mvPairedDevice != null && mvPairedDevice.size() > 0) {

								// position indexes mvPairedDevice, which is the same list as this
								// adapter's mDeviceList.
								unpairDevice(mvPairedDevice.get(position));
								dialogConfirm.dismiss();
								mBTAct.updateDevice();

							}
						}
					});
					btnNo.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dialogConfirm.dismiss();
							textView.setTextColor(Color.WHITE);
						}
					});
					dialogConfirm.show();
				}
			});
			return convertView;
		}

		private class DeviceHolder {
			private TextView tvTitle;
		}
	}

	/**
	 * Lists found devices for hardware versions other than 2. A tap starts pairing with that
	 * device.
	 */
	public class UnpairDeviceAdapter extends BaseAdapter {

		public List<BluetoothDevice> mDeviceList = null;

		public UnpairDeviceAdapter(BtListActivity btAct, List<BluetoothDevice> DeviceList) {
			mDeviceList = DeviceList;

		}

		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return mDeviceList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			DeviceHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(BtListActivity.this).inflate(R.layout.block_pair_list, null);
				holder = new DeviceHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				convertView.setTag(holder);
			} else
				holder = (DeviceHolder) convertView.getTag();

			holder.tvTitle.setText(mDeviceList.get(position).getName() + "\n" + mDeviceList.get(position).getAddress());
			// A reused row may still be the yellow, disabled one of a device tapped before.
			holder.tvTitle.setTextColor(Color.WHITE);
			holder.tvTitle.setEnabled(true);
			holder.tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final TextView textView = (TextView) arg0;
					textView.setTextColor(Color.YELLOW);
					// The row is disabled so a second tap cannot start another pairing while this
					// one is in progress.
					textView.setEnabled(false);
					if (mBtAdapter.isDiscovering()) {
						btnScan.setText("Scan");
						mBtAdapter.cancelDiscovery();
					}

					pairDevice(mDeviceList.get(position));
					// The device leaves the found rows at once. Once bonded, it shows in the
					// paired list after the refresh that follows the bond change.
					mDeviceList.remove(position);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		private class DeviceHolder {
			private TextView tvTitle;
		}
	}

	@Override
	protected Dialog showCustomDialog(int bkResId) {
		// Builds a centred, untitled dialog with a blur behind it and a transparent background. It
		// cannot be cancelled with back or outside taps, so only its own buttons close it.
		// requestWindowFeature must come before setContentView. The dialog is returned unshown, so
		// callers wire btnYes and btnNo first and then call show.
		Dialog customDialog = new Dialog(this);
		Window window = customDialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		window.setGravity(Gravity.CENTER);
		window.setBackgroundDrawable(new ColorDrawable());

		customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(this);
		View verifyView = inflater.inflate(bkResId, null);
		customDialog.setContentView(verifyView);
		customDialog.setCancelable(false);
		return customDialog;
	}

}
