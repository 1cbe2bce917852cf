/*
 * Main screen activity that builds the panel UI, connects a shared command object to the Bluetooth
 * control layer, and keeps the CPU awake. onCreate picks a layout by hardware version and sets up
 * logging, the control panel, the command listener and the control singleton. It finishes the
 * activity if the control fails to initialize. Every onResume checks the license and exit flags,
 * rebuilds the panel buttons, the function list and the visibility of tanks and switches from the
 * stored settings, then starts or reconnects the link. Hardware keys and a hidden tap sequence
 * switch between screen modes or reveal debug views, and the screen mode is held in SysgptSetup
 * rather than in this activity.
 */
package com.elsalia.dc;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsalix.utility.ReadStoreManager;
import com.elsalia.adapter.FunctionAdapter;
import com.elsalia.bt.DCControl;
import com.elsalia.bt.SysgptCommand;
import com.elsalia.bt.SystemLog;
import com.elsalia.function.ControlPanel;
import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;
import com.elsalia.function.WarningDialog;
import com.elsalia.listener.MainSysgptCommandListener;

import java.util.ArrayList;

public class MainActivity extends PanelActivity	{
	/**
	 * Must equal Build.MODEL exactly, or SystemInit finishes the activity.
	 */
	private static final String			MODEL_NAME         		= "SABRESD-MX6DQ";

	/**
	 * Static, so the model check and the wake lock in SystemInit happen once per process, even
	 * when the activity is recreated.
	 */
	private static boolean 				sbOnly					= false;
	
	public MainSysgptCommandListener 	mMainListener;
	private ListView 					mListView;
	private ArrayList<Function> 		mlstFun;
	private FunctionAdapter 			mAdapter;
	/**
	 * Written by setLowBatteryWarning and read back by isMotorRunning; no other code here touches
	 * it.
	 */
	private boolean						mbDisLowBattery			= false;
	/**
	 * Null whenever no lock is held, so acquireWakeLock and releaseWakeLock can each test it.
	 */
	private PowerManager.WakeLock 		mWakeLock;
	/**
	 * Assigned only when mDC.init succeeds; otherwise the activity finishes.
	 */
	private SysgptCommand				mCommand;

	/*****************************************************
	 * 
	 * Draw Interface. 
	 * 
	 ******************************************************/
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new com.elsalia.function.ExceptionHandler(this));

		// Display interface
		SysgptSetup.setHWMode(this);

		// Version 2 gets the compact layout; the same check gates screen-mode switching in
		// onResume and onKeyDown.
		if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
		{
			setContentView(R.layout.activity_main_small);
		}
		else
		{
			setContentView(R.layout.activity_main);
		}

		// The model check and wake lock run here, before logging, panel or control setup.
		SystemInit();

		SystemLog.init(mAct);

		sPanel = ControlPanel.getInstance();
		// The panel singleton must be bound to this activity before its buttons are initialized.
		sPanel.init((PanelActivity)mAct);
		sPanel.basicButtonInit();
		sPanel.generatorButtonInit();
		
		mMainListener		= new MainSysgptCommandListener();
		// Back-reference so command responses handled by the listener can update this screen.
		mMainListener.setActivity((MainActivity)mAct);
		 
		mListView = (ListView) findViewById(R.id.listitem);
		mListView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		
		SysgptSetup.init(this);		
		SysgptSetup.checkFloorPlanGUID();
		
		// The control singleton is given this activity before init, which receives it again.
		mDC = DCControl.getInstance();
		mDC.setActivity(this);
		
		//Initial control
		if(mDC.init(this))
		{
			//Initial command
			mCommand = SysgptCommand.getInstance();
			// The command needs its control and listener before the debug views and the adapter
			// are attached to it.
			mCommand.setControl(mDC);
			mCommand.setListener(mMainListener);


			//--------- Debug start ---------
			TextView txtDebugIn 	= (TextView)findViewById(R.id.txtDebugIn);
			TextView txtDebugOut 	= (TextView)findViewById(R.id.txtDebugOut);
			
			// The debug views are registered even when hidden, so the tap sequence can reveal them
			// later without re-wiring.
			mCommand.setDebug(mAct, txtDebugIn, txtDebugOut);
			
			if(BaseActivity.DEBUG_MODE == false)
			{
				txtDebugIn.setVisibility(View.GONE);
				txtDebugOut.setVisibility(View.GONE);				
			}
			
			initDebugControl();
			
			// Create adapter
			mAdapter = new FunctionAdapter(this, mCommand);				
			
			// Yields on the main thread until Bluetooth reports enabled, so onResume sees an
			// enabled adapter before deciding whether to start the service.
			while(mDC.isBTEnable() == false)
			{
				Thread.yield();
			}
		} 
		else
		{
			finish();
		}
	}
	
	/**
	 * Tap-sequence counters: presses on txtFresh1 raise mDebugStart, and presses on txtBlack1
	 * raise mDebugCount only while mDebugStart is exactly 2.
	 */
	private int 	mDebugCount 	= 0;
	private int 	mDebugStart 	= 0;

	private void initDebugControl()
	{
		TextView txtDebug1 = (TextView) findViewById(R.id.txtFresh1);
		txtDebug1.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Each press here restarts the second count; returning false lets normal touch
					// handling continue.
					mDebugStart++;	
					mDebugCount = 0; 					
				}
				return false;
			}
		});

		TextView txtDebug = (TextView) findViewById(R.id.txtBlack1);
		txtDebug.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					// Example: two presses on txtFresh1 give start 2, then eight presses here
					// bring the count to 8. A third txtFresh1 press makes start 3, so the next
					// press here resets both counters.
					if(mDebugStart == 2)
					{
						mDebugCount ++;
					}
					else
					{
						mDebugStart = 0;
						mDebugCount = 0;
					}
				}
				
				if(mDebugCount >= 8)
				{
					// Show debug
					int nView = View.VISIBLE; 
					
					TextView txtDebugIn = (TextView)findViewById(R.id.txtDebugIn);
					TextView txtDebugOut = (TextView)findViewById(R.id.txtDebugOut);
					
					txtDebugIn.setVisibility(nView);
					txtDebugOut.setVisibility(nView);
					
					mDC.setDebug(txtDebugIn);
					
					if(nView == View.VISIBLE)
					{
						BaseActivity.DEBUG_MODE = true;
					}
					else
					{
						BaseActivity.DEBUG_MODE = false;
					}
					
					// Both counters reset after a reveal, so the full sequence has to be repeated.
					mDebugCount 	= 0;
					mDebugStart 	= 0;
				}
				
				return false;
			}
		});	
	}
	 
	
	/*****************************************************
	 * 
	 * Check the device model and keep the CPU awake. 
	 * 
	 ******************************************************/	 	
	private void SystemInit()
	{		
		// The hardware mode and ReadStoreManager are set on every call; only the model check and
		// the wake lock sit behind sbOnly.
		SysgptSetup.setHWMode(this);
		
		ReadStoreManager.getInstance();
		ReadStoreManager.initContext(this);
		
		if(sbOnly == false)
		{
			sbOnly = true;

			// sbOnly is already true here, so a mismatch finishes this instance, and later
			// instances in the process skip both the check and the lock.
			if(!MODEL_NAME.equals(Build.MODEL))
			{
				finish();
				return;
			}
			
			acquireWakeLock();
		}
	}
	
    private void acquireWakeLock() 
    {
        // The null guard stops a second lock from being created while one is stored.
        if (mWakeLock == null) 
        {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The tag is this class's canonical name.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
            mWakeLock.acquire();
       }
    }

    private void releaseWakeLock() 
    {
        if (mWakeLock != null && mWakeLock.isHeld()) 
        {
            // Clearing the field lets acquireWakeLock create a fresh lock afterwards.
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override 
    protected void onDestroy()
    {
    	// closeReceiver comes from the base class; the lock is released here.
    	super.onDestroy();
    	releaseWakeLock();
    	closeReceiver();
    }

	/*****************************************************
	 * 
	 * Resume 
	 * 
	 ******************************************************/	
	@Override
 	public synchronized void onResume() {
		// On compact hardware, show the section for the stored screen mode before super.onResume
		// runs.
		if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
		{
			DisplayScreen();
		}
		
		super.onResume();		
		
		// With no valid license, LicenseActivity opens and all remaining setup is skipped on this
		// resume.
		if(SysgptSetup.getLicenseState() == false)
		{
			Intent newAct = new Intent();						
			newAct.setClass(this, LicenseActivity.class);
			
			startActivity(newAct);
		}
		else
		{
			if(SysgptSetup.isExit())
			{
				ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
				// When the exit flag is set, the package is restarted and the process exits, so
				// nothing below runs.
				am.restartPackage(getPackageName());
				
				System.exit(0);
			}
		
			// Initial control panel
			sPanel.init((PanelActivity)mAct);
			sPanel.basicButtonInit();
			sPanel.generatorButtonInit();
			
			// Bluetooth control only go first time
			if(mDC.isBTEnable() && sStartOnly == true)
			{
				mDC.startBTService();
			}
	
			// The listener is reattached on every resume so responses arrive here.
			mCommand.setListener(mMainListener);		
					
			// The list is built before the visibility pass, which reads the current settings
			// separately.
			initFuncationList();
			updateFuncationSetting();
			
			if(BaseActivity.DEBUG_MODE == true)
			{
				TextView txtDebugIn = (TextView)findViewById(R.id.txtDebugIn);
				TextView txtDebugOut = (TextView)findViewById(R.id.txtDebugOut);
				
				txtDebugIn.setVisibility(View.VISIBLE);
				txtDebugOut.setVisibility(View.VISIBLE);		
				mDC.setDebug(txtDebugIn);				
			}
				
			// Connected: refresh state. Not connected: version 1 hardware with no stored address
			// shows a warning. Otherwise connectToBCM is called with the stored address, which on
			// other hardware may be null or empty.
			if(mDC.isBCMConnected())
			{
				updateState();
				sStartOnly = false;
			}
			else
			{
				String strBcm = mDC.getBCMAddress();
				if(strBcm == null || strBcm.isEmpty())
				{
					if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS1)
					{
						WarningDialog dialog = getWarningDialog();
						// The flag is passed before being cleared, so the dialog can tell whether
						// this is the first resume.
						dialog.showNotConnectWarningDialog(sStartOnly);
						sStartOnly = false;
					}
					else
					{					
						sStartOnly = false;
						connectToBCM(strBcm);					
					}
				}
				else
				{
					sStartOnly = false;
					connectToBCM(strBcm);
				}		
			}
	 	}
	}
 

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Keys handled here return true, meaning they are consumed.
		boolean result = true; 
		// Button 4 also reaches the final else below, because it is not 1, 2 or 3, so
		// super.onKeyDown runs too and its result is returned.
		if(keyCode == KeyEvent.KEYCODE_BUTTON_4 && SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
		{
			switchScreen();
		}
		
		if(keyCode == KeyEvent.KEYCODE_BUTTON_1 || keyCode == KeyEvent.KEYCODE_BUTTON_2)
		{
			// On compact hardware this returns to mode 0, the panel view. On other hardware the
			// key is consumed with no effect.
			if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
			{
				LinearLayout layout1 = (LinearLayout) findViewById(R.id.layADCLine);
				layout1.setVisibility(View.VISIBLE);
				
				LinearLayout layout2 = (LinearLayout) findViewById(R.id.layoutOther);
				layout2.setVisibility(View.VISIBLE);
				
				mListView.setVisibility(View.GONE);
				
				SysgptSetup.setScreenMode(SysgptSetup.SCREEN_MODE_MAIN);
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_BUTTON_3)
		{
			// Toggles the interior light through its checkbox only while connected; the key is
			// consumed either way.
			if(mDC.isBCMConnected())
			{
				CheckBox chkInterior 	= (CheckBox) findViewById(R.id.chkInteriorLight);
				chkInterior.performClick();
			}
		}
		else
		{
			result = super.onKeyDown(keyCode, event);	
		}
		
		return result;
	}
		
	public boolean isLowBattery()
	{
		return mMainListener.isLowBattery();
	}

	public void setLowBatteryWarning(boolean bDisable)
	{
		mbDisLowBattery = bDisable;
	}
	
	public boolean isMotorRunning()
	{
		return mbDisLowBattery;
	}
	
	/*****************************************************
	 * 
	 * Set Function List. 
	 * 
	 ******************************************************/	
	private void initFuncationList()
	{

		// prepare array for function
		mlstFun = SysgptSetup.getFunctionOnSetting();
				
		// assign function to adapter
		mAdapter.setFunction(mlstFun);

		// Add setup list
		if(SysgptSetup.getHWVersion() != SysgptSetup.VERSION_JRVCS105)
		{
			// Only non-compact hardware gets a trailing Menu entry; compact hardware reaches setup
			// through the key cycle.
			Function funSetup	= new Function("Menu", Function.FUN_TYPE_FUNCTION, SysgptSetup.ID_SETUP, false, 1, false, false);
			mlstFun.add(funSetup);
		}

		// The adapter is reattached and refreshed on every resume.
		mListView.setAdapter(mAdapter);

		mAdapter.notifyDataSetChanged();
	}	

	
	/*****************************************************
	 * 
	 * Active or Non-active button control. 
	 * 
	 ******************************************************/	
		
	private void updateFuncationSetting()
	{
		//Generator control
		LinearLayout layoutGenFuel = (LinearLayout)findViewById(R.id.layoutGeneratorFuel);
		// All optional sections and buttons are hidden first, then the loop below shows the
		// enabled ones. Null checks are needed because some views are absent from one of the two
		// layouts.
		if(layoutGenFuel != null)
		{
			layoutGenFuel.setVisibility(View.GONE);
		}
		
		LinearLayout layoutGener = (LinearLayout)findViewById(R.id.LayoutGenerator);
		if(layoutGener != null)
		{
			layoutGener.setVisibility(View.GONE);
		}
		
		LinearLayout layoutFuels = (LinearLayout)findViewById(R.id.layoutFuelStation);
		if(layoutFuels != null)
		{
			layoutFuels.setVisibility(View.GONE);
		}

		Button btnGenAuto = (Button)findViewById(R.id.btnGeneratorAuto);
		if(btnGenAuto != null)
		{
			btnGenAuto.setVisibility(View.GONE);
		}
		
		LinearLayout layoutF2 = (LinearLayout)findViewById(R.id.layoutFresh2);	
		LinearLayout layoutB2 = (LinearLayout)findViewById(R.id.layoutBlack2);
		LinearLayout layoutG2 = (LinearLayout)findViewById(R.id.layoutGray2);
		LinearLayout layoutG3 = (LinearLayout)findViewById(R.id.layoutGray3);
				
		if(layoutF2 != null)
		{
			layoutF2.setVisibility(View.GONE);
		}
		
		if(layoutB2 != null)
		{
			layoutB2.setVisibility(View.GONE);
		}

		if(layoutG2 != null)
		{
			layoutG2.setVisibility(View.GONE);
		}

		if(layoutG3 != null)
		{
			layoutG3.setVisibility(View.GONE);
		}

		// Main control hide
		Button btn1 = (Button)findViewById(R.id.chkWaterPump);	
		Button btn2 = (Button)findViewById(R.id.btnWaterHeater);
		Button btn3 = (Button)findViewById(R.id.chkInteriorLight);
		Button btn4 = (Button)findViewById(R.id.chkExteriorLight);
		Button btn5 = (Button)findViewById(R.id.chkSecurityLight);
		
		if(btn1 != null)
		{
			btn1.setVisibility(View.GONE);
		}

		if(btn2 != null)
		{
			btn2.setVisibility(View.GONE);
		}

		if(btn3 != null)
		{
			btn3.setVisibility(View.GONE);
		}
		
		if(btn4 != null)
		{
			btn4.setVisibility(View.GONE);
		}

		if(btn5 != null)
		{
			btn5.setVisibility(View.GONE);
		}

		// Each setting's ID picks one view; state 0 hides it and any other state shows it. IDs not
		// listed leave both variables null and change nothing.
		ArrayList<Function> lstFun = SysgptSetup.getCurrentFunctionSetting();
		for(int i = 0 ; i < lstFun.size() ; i ++)
		{
			Function fun = lstFun.get(i);
			
			LinearLayout layout = null;
			Button btn = null;
			switch(fun.getID())
			{
				case SysgptSetup.ID_GENERATOR:
					//generator special
					layout = (LinearLayout)findViewById(R.id.LayoutGenerator);
					if(layout != null)
					{
						LinearLayout layoutFuel = (LinearLayout)findViewById(R.id.layoutGeneratorFuel);
						// State 2 hides the fuel sub-layout; any other state shows it.
						if(fun.getState() == 2)
						{
							layoutFuel.setVisibility(View.GONE);
						}
						else
						{
							layoutFuel.setVisibility(View.VISIBLE);
						}
						
						// layout stays set, so the shared step after the switch then applies GONE
						// for state 0. Example: state 0 ends GONE, and state 1 ends visible with
						// fuel shown.
						if(fun.getState() == 0)
						{
							layout.setVisibility(View.INVISIBLE);
						}
						else
						{
							layout.setVisibility(View.VISIBLE);
						}
					}
					break;
					
				case SysgptSetup.ID_FUEL_STATION:
					layout = (LinearLayout)findViewById(R.id.layoutFuelStation);
					break;
				case SysgptSetup.ID_FRESH_WATER_TANK1:
					layout = (LinearLayout)findViewById(R.id.layoutFresh1);
					break;
				case SysgptSetup.ID_FRESH_WATER_TANK2:
					layout = (LinearLayout)findViewById(R.id.layoutFresh2);
					break;
				case SysgptSetup.ID_BLACK_WATER_TANK1:
					layout = (LinearLayout)findViewById(R.id.layoutBlack1);
					break;					
				case SysgptSetup.ID_BLACK_WATER_TANK2:
					layout = (LinearLayout)findViewById(R.id.layoutBlack2);
					break;					
				case SysgptSetup.ID_GRAY_WATER_TANK1:
					layout = (LinearLayout)findViewById(R.id.layoutGray1);
					break;
				case SysgptSetup.ID_GRAY_WATER_TANK2:
					layout = (LinearLayout)findViewById(R.id.layoutGray2);
					break;
				case SysgptSetup.ID_GRAY_WATER_TANK3:
					layout = (LinearLayout)findViewById(R.id.layoutGray3);
					break;
				case SysgptSetup.ID_WATERHEATER:
					btn = (Button)findViewById(R.id.btnWaterHeater);
					break;
				case SysgptSetup.ID_WATER_PUMP:
					btn = (Button)findViewById(R.id.chkWaterPump);
					break;
				case SysgptSetup.ID_INTERIOR_LIGHT:
					btn = (Button)findViewById(R.id.chkInteriorLight);
					break;
				case SysgptSetup.ID_EXTERIOR_LIGHT:
					btn = (Button)findViewById(R.id.chkExteriorLight);
					break;
				case SysgptSetup.ID_SECURITY_LIGHT:
					btn = (Button)findViewById(R.id.chkSecurityLight);
					break;
				case SysgptSetup.ID_AUTO_GENERATOR:
					btn = (Button)findViewById(R.id.btnGeneratorAuto);
					break;
			}
			
			// Setting tank
			if(layout != null)
			{
				// Tank layouts and the generator layout use GONE, so hidden ones free their space.
				layout.setVisibility(fun.getState() == 0 ? View.GONE : View.VISIBLE);
			}

			if(btn != null)
			{
				btn.setVisibility(fun.getState() == 0 ? View.GONE : View.VISIBLE);
			}			
		}
	}
	
	/*****************************************************
	 * 
	 * Keep the screen on and show over the lock screen. 
	 * 
	 ******************************************************/	
	@Override
	public void onAttachedToWindow() 
	{
	    // Turns the screen on, dismisses the keyguard, keeps the screen on and shows over the lock
	    // screen.
	    getWindow().addFlags(
	      WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON 
	      | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
	      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON 	      
	      | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 	    
	}
	
	@Override 
	public void updateLightItem()
	{
		// Both update methods only redraw the list from the adapter's current data.
		mAdapter.notifyDataSetChanged();
	}

	public void updateListItem()
	{
		mAdapter.notifyDataSetChanged();		
	}
	
	public void ExtMotorStop()
	{
		// Forwards to the adapter, which holds the command.
		mAdapter.ExtMotorStop();
	}
	
	public void stopGeneratorControl()
	{
		sPanel.stopGeneratorControl();
	}
	
	private void DisplayScreen()
	{
		// Mode 0 shows the ADC line and other panels and hides the list. Mode 1 shows only the
		// list. Mode 2, stored while SetupActivity is open, leaves the views unchanged.
		int nScreenMode = SysgptSetup.getScreenMode();
		
		switch(nScreenMode)
		{
		case SysgptSetup.SCREEN_MODE_MAIN:
			LinearLayout layout1 = (LinearLayout) findViewById(R.id.layADCLine);
			layout1.setVisibility(View.VISIBLE);
			
			LinearLayout layout2 = (LinearLayout) findViewById(R.id.layoutOther);
			layout2.setVisibility(View.VISIBLE);
			
			mListView.setVisibility(View.GONE);
			break;
			
		case SysgptSetup.SCREEN_MODE_FUNCTION:		
			layout1 = (LinearLayout) findViewById(R.id.layADCLine);
			layout1.setVisibility(View.GONE);
			
			layout2 = (LinearLayout) findViewById(R.id.layoutOther);
			layout2.setVisibility(View.GONE);
			
			mListView.setVisibility(View.VISIBLE);
			
			break;
			
		}
	}
		
	private void switchScreen()
	{
		// Each call moves one step: 0 shows the list and stores mode 1. Mode 1 stores 2 and opens
		// SetupActivity with a fade. Mode 2 restores the panel and stores 0. From mode 0, three
		// presses go list, setup, panel.
		int nScreenMode = SysgptSetup.getScreenMode();
		
		switch(nScreenMode)
		{
		case SysgptSetup.SCREEN_MODE_MAIN:
			LinearLayout layout1 = (LinearLayout) findViewById(R.id.layADCLine);
			layout1.setVisibility(View.GONE);
			
			LinearLayout layout2 = (LinearLayout) findViewById(R.id.layoutOther);
			layout2.setVisibility(View.GONE);
			
			mListView.setVisibility(View.VISIBLE);
			
			SysgptSetup.setScreenMode(SysgptSetup.SCREEN_MODE_FUNCTION);
			break;
			
		case SysgptSetup.SCREEN_MODE_FUNCTION:
			SysgptSetup.setScreenMode(SysgptSetup.SCREEN_MODE_SETUP);
			
			Intent newAct = new Intent();
			newAct.setClass(mAct, SetupActivity.class);
			mAct.startActivity(newAct);
			overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out);

			break;
			
		case SysgptSetup.SCREEN_MODE_SETUP:
			layout1 = (LinearLayout) findViewById(R.id.layADCLine);
			layout1.setVisibility(View.VISIBLE);
			
			layout2 = (LinearLayout) findViewById(R.id.layoutOther);
			layout2.setVisibility(View.VISIBLE);
			
			mListView.setVisibility(View.GONE);
			SysgptSetup.setScreenMode(SysgptSetup.SCREEN_MODE_MAIN);			
			break;
			
		}
	}
	 
}
