/*
 * Base screen for the app's activities: it keeps one Bluetooth link to the BCM, a periodic
 * device-state poll, a 60-second auto screen-off timer and the passcode lock, all held in static
 * fields so every screen shares them. Each resumed activity takes over that shared state: it
 * rebinds the warning dialog, the DCControl listener and the screen-off timer listener. The
 * listener connects when the stored BCM address is scanned. On connect it starts the runReflash
 * loop, and on disconnect it stops the loop. It also turns the floor plan into byte packets for
 * clients.
 */
package com.elsalia.dc;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.garsalix.utility.AutoLockCountDown;
import com.garsalix.utility.ReadStoreManager;
import com.elsalia.bt.DCControl;
import com.elsalia.bt.DCListener;
import com.elsalia.bt.SysgptCommand;
import com.elsalia.bt.SystemLog;
import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;
import com.elsalia.function.WarningDialog;

import java.util.ArrayList;

public abstract class BaseActivity extends Activity {

	/**
	 * When true, DeviceConnected points DCControl's debug output at the txtDebugIn view, if the
	 * current layout has one.
	 */
	public static boolean DEBUG_MODE = false;

	protected BaseActivity mAct;

	protected DCControl mDC;

	protected static boolean sStartOnly = true;
	
	/**
	 * Set when the passcode had to be shown while the screen was off; the next onResume consumes
	 * it and shows the passcode then.
	 */
	private static boolean sDelayPasscode = false;

	// true while a BCM connection is in progress
	public static boolean sbConnecting = false;

	/**
	 * Counts refresh polls; runReflash resets it to 0 after 3 polls once a SysgptCommand instance
	 * exists.
	 */
	public static int sUpdateCount = 0;

	/**
	 * Shared by all activities; null after stopScreenOFFTimer(true), which also stops
	 * dispatchTouchEvent from rearming it.
	 */
	private static AutoLockCountDown sScreenOFFTimer;
	
	private static Handler sUpdateHandler = new Handler();

	// to pause reflash state
	private static boolean bPauseReflash = false;

	private static final int REFLASH_TIME = 5000;

	private static final int REFLASH_LONG_TIME = 30000;
	
	/**
	 * Delay before the next refresh poll; a new value takes effect at the next re-post, not on an
	 * already scheduled one.
	 */
	private static int sUpdateTime = REFLASH_TIME;

	private static WarningDialog sDialog = new WarningDialog();

	private static boolean sFirstConnected = true;
	
	private ScreenReceiver mScreenReceiver;

	/**
	 * Polls device state every sUpdateTime ms while the BCM is connected, re-posting itself each
	 * time; once the link is down it is not re-posted, so the loop ends on its own. While
	 * bPauseReflash is set it keeps ticking but skips the poll.
	 */
	private static final Runnable runReflash = new Runnable()
	{
		@Override
		public void run() {
			DCControl dc = DCControl.getInstance();
			if (dc.isBCMConnected()) {
				if (!bPauseReflash){
					sUpdateCount++;
					updateState();
				}
   				sUpdateHandler.postDelayed(runReflash, sUpdateTime);
   				
           		if (sUpdateCount >= 3){
   				SysgptCommand command = SysgptCommand.getInstance();
       				if (command != null){
       					sUpdateCount = 0;
       				}
   				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAct = this;
		mDC = DCControl.getInstance();
	}

	/**
	 * Runs on every resume, so the screen in front always owns the shared dialog, the DC listener
	 * and the timer callback.
	 */
	@Override
	protected synchronized void onResume() {
		super.onResume();
		
		mScreenReceiver = ScreenReceiver.getInstance(mAct);
		
		sDialog.setActivity(mAct);
		
    	mDC.setListener(mDCListener);
		
		//如果一開始要跑Timer
		setScreenOFFTimer();
		
    	// Shows the passcode deferred by showPasscode; it is posted rather than called so it runs
    	// after the resume finishes.
    	if (sDelayPasscode){
    		sUpdateHandler.post(runForceSleep);
    		sDelayPasscode = false;
    	}
	}

	private Runnable runForceSleep = new Runnable() {
		
		@Override
		public void run() {
			displayPasscode();
		}
	};
	
	/**
	 * Adding these flags here means every subclass window can appear over the lock screen and keep
	 * the display on.
	 */
	@Override
	public void onAttachedToWindow() {
	  super.onAttachedToWindow();
	  // Show over the lock screen, turn the screen on and keep it on
	  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
	                       WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
	                       WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
	                       WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	protected void onDestroy(){
		
		super.onDestroy();

	}
	
	/**
	 * BUTTON_1 clears back to MainActivity in list mode, and BUTTON_2 just closes this screen.
	 * BUTTON_3 is consumed without action while the BCM is disconnected. All other keys go to the
	 * default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BUTTON_1) {
			//list
			finish();
			overridePendingTransition(0,0);

			Intent newAct = new Intent();
			newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newAct.setClass(mAct, MainActivity.class);
			newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
			SysgptSetup.setScreenMode(SysgptSetup.SCREEN_MODE_MAIN);
			mAct.startActivity(newAct);
		} else if (keyCode == KeyEvent.KEYCODE_BUTTON_2) {
			//back
			finish();
			overridePendingTransition(0,0);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BUTTON_3){
				//turn off monitor: ignored while the BCM is disconnected
				DCControl dc = DCControl.getInstance();
				if (!dc.isBCMConnected()){
					return result;
				}
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	public void dispatchKeyDown(KeyEvent event) {
	}

	/**
	 * Any touch restarts the 60-second auto-lock countdown, unless the timer was stopped with
	 * stopScreenOFFTimer(true).
	 */
	@Override 
    public boolean dispatchTouchEvent(MotionEvent event) {
		if (sScreenOFFTimer != null){
			setScreenOFFTimer();
		}
		return super.dispatchTouchEvent(event);
	}
    
	/**
	 * With no stored passcode, it turns the lock on and opens PasscodeActivity to create one
	 * ("new"); otherwise it locks only if the passcode switch is on.
	 */
	public void checkPasscode(){
		ReadStoreManager rsm = ReadStoreManager.getInstance();
		if (rsm.getPasscodeChar() == null){
			rsm.setPasscodeSwitch(true);
			// set passcode
			Intent newAct = new Intent();
			newAct.setClass(mAct, PasscodeActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("type", "new");
			newAct.putExtras(bundle);

			mAct.startActivity(newAct);		
		}
		else
		{
			if (rsm.getPasscodeSwitch()){
				showPasscode();
			}
		}
	}
	
	/**
	 * Admin and maintenance screens are closed back to MainActivity instead of being locked.
	 * Otherwise, if the lock is on and no passcode screen is already up, it shows the passcode now
	 * if the screen is on, or defers it to the next onResume.
	 */
	private void showPasscode() {
		
		if ((mAct instanceof AdminActivity) || (mAct instanceof MaintainActivity) ){
			finish();

			Intent newAct = new Intent();
			newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newAct.setClass(mAct, MainActivity.class);
			mAct.startActivity(newAct);				
		}
		else
		{
			ReadStoreManager rsm = ReadStoreManager.getInstance();
			// if passcode switch isn't on, don't show passcode activity
			if (rsm.getPasscodeSwitch()){
				// if already on passcode activity, don't show it.
				if (!PasscodeActivity.sbPasscode){
					PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);

					if ( pm.isScreenOn() ) {
						displayPasscode();
					}
					else 
					{
						if (rsm.getPasscodeSwitch())
						{
							sDelayPasscode = true;
						}
					}        	
				}
			}
		}
	}
	
	/**
	 * Show the passcode screen.
	 */
	public void displayPasscode(){

		// Admin and maintenance screens return to MainActivity here, and the code then goes on, so
		// the passcode screen is still started below when the switch is on.
		if ((mAct instanceof AdminActivity) || (mAct instanceof MaintainActivity) ){
			finish();
			Intent newAct = new Intent();
			newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newAct.setClass(mAct, MainActivity.class);
			mAct.startActivity(newAct);		
		}

		if (mAct instanceof PasscodeActivity){
			PasscodeActivity act = (PasscodeActivity)mAct;
			act.updateStateforListener();
		}
		else{
			ReadStoreManager rsm = ReadStoreManager.getInstance();
			if (rsm.getPasscodeSwitch()){
				Intent newAct = new Intent();
				newAct.setClass(mAct, PasscodeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", "input");
				newAct.putExtras(bundle);
				newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
				mAct.startActivity(newAct);
				// Passing false restarts the 60-second timer rather than stopping it.
				stopScreenOFFTimer(false);
				// Marks the passcode screen as open so showPasscode does not stack a second one.
				PasscodeActivity.sbPasscode = true;
			}
		}
	}
	
	public void screenON(){
	}
	
	public void screenOFF(){
	}
	
	/**
	 * true cancels and drops the shared timer and its listener; false rearms it through
	 * setScreenOFFTimer.
	 */
	public void stopScreenOFFTimer(boolean bPause) {
		if (bPause){
			if (sScreenOFFTimer != null){
				sScreenOFFTimer.cancel();
				sScreenOFFTimer = null;
				AutoLockCountDown.setListener(null, true);
			}
		}
		else{
			setScreenOFFTimer();
		}
	}
	
	/**
	 * pause reflash state
	 * @param bPause
	 */
	public void pauseReflashState(boolean bPause){
		bPauseReflash = bPause;
	}
	
	/**
	 * Always resets the shared timer to a full 60,000 ms and makes this activity's mScreenListener
	 * the one to get the finish callback, so the last screen to arm the timer closes the screen.
	 */
	protected void setScreenOFFTimer(){
			sScreenOFFTimer = AutoLockCountDown.getInstance();
			
			AutoLockCountDown.setTimer(1000 * 60);
			sScreenOFFTimer.resumeCountDown();
			AutoLockCountDown.setListener(mScreenListener, true);
	}
	
	//這就是screen off
	public void closeScreen(){

		// stop timer
		stopScreenOFFTimer(true);

		// command to close screen
		Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.android.clickpowerkey");
		// Launches a fixed package's launch activity, and only if that package is installed and
		// the screen is currently on; otherwise nothing happens.
		if (LaunchIntent != null){
	    	// 判斷螢幕是否亮著
	    	PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
	    	if ( pm.isScreenOn() ) {
	    		LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
	    		LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	    		startActivity(LaunchIntent);
			}
		}
	}
	
	/**
	 * Screen off timer listener.
	 */
	AutoLockCountDown.TimerListener mScreenListener = new AutoLockCountDown.TimerListener(){
		public void handleTick(long millisUntilFinished){
			
		}
		
		public void handleFinish(){
			closeScreen();
		}
	};
	
	AutoLockCountDown.TimerListener mPasscodeListener = new AutoLockCountDown.TimerListener(){
		public void handleTick(long millisUntilFinished){
		}
		
		public void handleFinish(){
			displayPasscode();
		}
	};
	
	public WarningDialog getWarningDialog(){
		return sDialog;
	}

	private DCListener mDCListener = new DCListener() {
		
		@Override
		public void AddDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
			
			// Only the stored BCM address is acted on. sbConnecting stops repeated scan results
			// from starting a second connect, and the scan is stopped before connecting.
			String strAddress = device.getAddress();
			String strBcm = mDC.getBCMAddress();
			if (strAddress.equals(strBcm)){
				if (!sbConnecting && rssi >= -86){
					mDC.scanBCM(false);
					mDC.connectBCM(strAddress);
					String strMsg = String.format("Connect BCM RSSI = %d", rssi);
					SystemLog.addLog(false, "BCM", strMsg);
					sbConnecting = true;
				}
					
			}
		}

		@Override
		public void DeviceConnected() {
			SystemLog.addLog(false, "BCM", "Connected");
			sDialog.closeConnectProgress();
			// Clearing the flag lets a later scan start a new connect after a disconnect.
			sbConnecting = false;
			
			if (DEBUG_MODE){
				TextView txtDebugIn = (TextView)findViewById(R.id.txtDebugIn);
				if (txtDebugIn != null){
					mDC.setDebug(txtDebugIn);
				}
			}
			
			SysgptCommand command = SysgptCommand.getInstance();
			command.BcmResetCommand();
			
			// The passcode check runs only on the first connection in this process, because the
			// flag is static.
			if (sFirstConnected){
				checkPasscode();
				sFirstConnected = false;
			}
			
			// Polls once right away, then starts the loop at the normal 5-second delay.
			updateState();
			
			setUpdateDelayTime(false);
			sUpdateHandler.postDelayed(runReflash, sUpdateTime);
			
		}

		@Override
		public void DeviceDisConnected() {
			SystemLog.addLog(false, "BCM", "Disconnected");
			mDC.stopBLEService();
			sDialog.showConnectProgress();
			setUpdateDelayTime(false);
			// Stops the refresh loop at once instead of waiting for runReflash to see the
			// disconnect.
			sUpdateHandler.removeCallbacks(runReflash);

		}

		@Override
		public void sendFloorPlan(int nClient) {
			// Pauses state polling while the floor plan is built and sent, and resets the pause on
			// both branches.
			bPauseReflash = true;
			ArrayList<Function> setting = SysgptSetup.getFloorPlanSetting();
	    	if (setting != null && !setting.isEmpty()){
	        	
				// The layout is a 4-byte header (three fixed bytes, then the entry count) followed
				// by per entry: name length, ID, edit flag, state, type, motor flag, and the name
				// bytes. For example, names "AB" and "C" give 2*6+4+3 = 19 bytes, with entries at
				// index 4 and 12. The (byte) casts keep only the low 8 bits, so counts or IDs
				// above 255 wrap.
				int nTotalLen = setting.size() * 6 + 4;
				int nTotalName = 0;
				for (int i = 0; i < setting.size(); i++){
					Function fun = setting.get(i);
					byte[] byName = fun.getName().getBytes();
					nTotalName += byName.length;
				}
				byte[] byData = new byte[nTotalLen + nTotalName];

				byData[0] = 0x33;
				byData[1] = 0x00;
				byData[2] = 0x02;
				byData[3] = (byte)setting.size();
				int nIndex = 4;

				for (int i = 0; i < setting.size(); i++){
					Function fun = setting.get(i);
					byte[] byName = fun.getName().getBytes();
					byData[nIndex] = (byte)byName.length;
					byData[nIndex + 1] = (byte)fun.getID();
					byData[nIndex + 2] = fun.isEdit() ? (byte)1 : (byte)0;
					byData[nIndex + 3] = (byte)fun.getState();
					byData[nIndex + 4] = (byte)fun.getType();
					byData[nIndex + 5] = fun.isMotor() ? (byte)1 : (byte)0;
					
					System.arraycopy(byName, 0, byData, nIndex + 6, byName.length);
					nIndex = nIndex + 6 + byName.length;
				}
				
				// Client 0 gets the data split into chunked packets; any other client gets it in a
				// single sendClient call.
				if (nClient == 0){
					sendToiOSClient(byData);
				}
				else{
					DCControl dc = DCControl.getInstance();
					dc.sendClient(nClient, byData);	
				}
				
				bPauseReflash = false;
	    	}
	    	else // for empty floor plane
	    	{
				// An empty plan sends a 4-byte header with count 0, and only to client 0; other
				// clients get no reply.
				if (nClient == 0){
					byte[] byData = {0x33,0x00,0x02,0};
					DCControl.getInstance().sendClient(0, byData);
				}
				bPauseReflash = false;
	    	}
		}
		
		@Override
		public void sendFloorPlanGUID(int nClient) {

			// Packet: fixed byte, total length (name bytes + 4), fixed byte, the string's char
			// count, then the GUID bytes.
			String strGuid = SysgptSetup.getFloorPlanGUID();
			byte[] byName = strGuid.getBytes();
			byte[] byData = new byte[byName.length + 4];
			byData[0] = 0x33;
			byData[1] = (byte)(byName.length + 4);
			byData[2] = 0x7f;
			byData[3] = (byte)strGuid.length();
			System.arraycopy(byName, 0, byData, 4, byName.length);

			DCControl dc = DCControl.getInstance();
			dc.sendClient(nClient, byData);	
		}

		@Override
		public void sendFloorPlanNew(int nClient) {
			bPauseReflash = true;
			ArrayList<Function> setting = SysgptSetup.getFloorPlanSetting();
	    	if (setting != null && !setting.isEmpty()){
	        	
				// Same as sendFloorPlan but with 8-byte entries that add the setup flag and the
				// link ID. For example, one function named "ABC" gives 8+4+3 = 15 bytes.
				int nTotalLen = setting.size() * 8 + 4;
				int nTotalName = 0;
				for (int i = 0; i < setting.size(); i++){
					Function fun = setting.get(i);
					byte[] byName = fun.getName().getBytes();
					nTotalName += byName.length;
				}
				byte[] byData = new byte[nTotalLen + nTotalName];

				byData[0] = 0x33;
				byData[1] = 0x00;
				byData[2] = 0x12;
				byData[3] = (byte)setting.size();
				int nIndex = 4;

				for (int i = 0; i < setting.size(); i++){
					Function fun = setting.get(i);
					byte[] byName = fun.getName().getBytes();
					byData[nIndex] = (byte)byName.length;
					byData[nIndex + 1] = (byte)fun.getID();
					byData[nIndex + 2] = fun.isEdit() ? (byte)1 : (byte)0;
					byData[nIndex + 3] = (byte)fun.getState();
					byData[nIndex + 4] = (byte)fun.getType();
					byData[nIndex + 5] = fun.isMotor() ? (byte)1 : (byte)0;
					byData[nIndex + 6] = fun.isSetup() ? (byte)1 : (byte)0;
					byData[nIndex + 7] = (byte)fun.getLinkID();
					System.arraycopy(byName, 0, byData, nIndex + 8, byName.length);
					nIndex = nIndex + 8 + byName.length;
				}

				if (nClient == 0){
					sendToiOSClient(byData);
				}
				else{
					DCControl dc = DCControl.getInstance();
					dc.sendClient(nClient, byData);	
				}
				
				bPauseReflash = false;
	    	}
			else // for empty floor plane
	    	{
				if (nClient == 0){
					byte[] byData = {0x33,0x00,0x02,0};
					DCControl.getInstance().sendClient(0, byData);
				}
				bPauseReflash = false;
	    	}
		}
	};

	/**
	 * Build a non-cancelable, untitled, centered dialog from a layout.
	 */
	protected Dialog showCustomDialog(int bkResId){

		Dialog customDialog = new Dialog(this);
		Window window = customDialog.getWindow(); 
		window.setGravity(Gravity.CENTER); 
		// requestFeature must come before setContentView, or Android throws. The caller still has
		// to call show().
		window.requestFeature(Window.FEATURE_NO_TITLE);
		View verifyView = LayoutInflater.from(this).inflate(bkResId, null);
		customDialog.setContentView(verifyView);
		customDialog.setCancelable(false);
		return customDialog;
	}
	
	public static void updateState() {
			SysgptCommand command = SysgptCommand.getInstance();
			if (command != null)
			{
				command.getDeviceState();
			}
	}
	
	/**
	 * mScreenReceiver is only set in onResume, so this must not be called before the first resume.
	 */
	public void closeReceiver(){
		mScreenReceiver.close();
	}
	
	/**
	 * Sends the data in 100-byte chunks, each with a 6-byte header: three fixed bytes, then the
	 * chunk count, the chunk index and the chunk length. For example, 250 bytes give 3 chunks of
	 * 100, 100 and 50 (packets of 106, 106 and 56 bytes). The 50 ms sleep after each send blocks
	 * the calling thread, about 150 ms in this example.
	 */
	private void sendToiOSClient(byte[] byPackage){

		//複製資料
		byte[] byData = new byte[byPackage.length];
		System.arraycopy(byPackage, 0, byData, 0, byData.length);
		
		int nTotalPackage = (byData.length + 99)/100;
		int nDataLen = byData.length;
		int nDataIndex = 0;
		
		DCControl dc = DCControl.getInstance();
		for (int i = 0; i < nTotalPackage; i++){
			int nPackageLen = 100;
			if (i + 1 == nTotalPackage){
				nPackageLen = nDataLen - nDataIndex;
			}
			byte[] byPackageData = new byte[nPackageLen + 6];
			byPackageData[0] = 0x33;
			byPackageData[1] = 0x00;
			byPackageData[2] = 0x02;
			byPackageData[3] = (byte)nTotalPackage;
			byPackageData[4] = (byte)i;
			byPackageData[5] = (byte)nPackageLen;
			System.arraycopy(byData, nDataIndex, byPackageData, 6, nPackageLen);
			nDataIndex += nPackageLen;
			dc.sendClient(0, byPackageData);

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * strDevice is not used; this only shows the connection progress dialog.
	 */
	public void connectToBCM(String strDevice) {
		sDialog.showConnectProgress();
	}
	
	/**
	 * Switch the state refresh interval between the long and the normal delay.
	 * @param bUpdate
	 */
	public static void setUpdateDelayTime(boolean bUpdate){
		// true selects the 30-second delay, and false the normal 5-second delay.
		if (bUpdate){
			sUpdateTime = REFLASH_LONG_TIME;
		}
		else{
			sUpdateTime = REFLASH_TIME;
		}
	}
}
