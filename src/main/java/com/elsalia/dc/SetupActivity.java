/*
 * Shows the device's function settings in a drag-sortable list and gives buttons for status,
 * reset, maintenance, info, brightness, passcode lock and Bluetooth. SysgptSetup.getHWVersion()
 * picks the layout: version 2 gets image buttons wired in initSmallVersionBtn, and any other
 * version gets the buttons wired in onCreate. Once OnFunctionSettingChange sets mbSave, every way
 * out goes through updateSave, which saves or reloads "FunctionSettingFile" before calling
 * toFinish. Each exit path first stores mExitCode, and toFinish reads it to choose the activity
 * that opens after this one finishes. The FloorPlan reset runs a SetSettingThread and checks it
 * every 2000 ms through endSetting to close its progress dialog.
 */
package com.elsalia.dc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsalix.utility.ReadStoreManager;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.elsalia.Thread.SetSettingThread;
import com.elsalia.adapter.SetupAdapter;
import com.elsalia.bt.SysgptCommand;
import com.elsalia.bt.SystemLog;
import com.elsalia.function.PasscodeDlg;
import com.elsalia.function.SysgptSetup;

public class SetupActivity extends BaseSetupActivity
{
	
	/**
	 * Exit codes kept in mExitCode and read by toFinish. The class also sets the literal codes 1,
	 * 2 and 3: toFinish handles 2 and 3, and 1 matches no case, so it only finishes.
	 */
	private static final int EXITCODE_BT = 6;
	private static final int EXITCODE_CONNECT = 5;
	private static final int EXITCODE_INFO = 9;
	private static final int EXITCODE_MAINTAIN = 8;
	private static final int EXITCODE_PASSCODE = 7;
	
	private SetupAdapter mAdapter;
	/**
	 * Only onCreate sets this to false, so after the first change every exit shows the save dialog
	 * until the activity is recreated.
	 */
	private boolean mbSave;
	private Button mbtnStatus;
	private Button mbtnDefault;
	private Button mbtnMaintain;
	/**
	 * Edit field registered through setItemEdit; screenOFF hides the soft keyboard for it when it
	 * is not null.
	 */
	private EditText mEdit;
	/**
	 * Stays 0 unless an exit path sets it; toFinish then only finishes without opening anything.
	 */
	private int mExitCode = 0;
	private PasscodeDlg mdlgPasscode;
	
	private Handler mHandler;
	
	private SetSettingThread mSettingThread;
	private ProgressDialog mProgSetting;
	/**
	 * Polls the setting thread: it dismisses mProgSetting once the thread exists and reports not
	 * running, and otherwise posts itself again after 2000 ms, so the progress dialog stays until
	 * the thread ends.
	 */
	private final Runnable endSetting = new Runnable()
	{
		public void run()
		{
			if ((mSettingThread != null) && mSettingThread.isRunning() == false)
			{
				mProgSetting.dismiss();
			}
			else
			{
				mHandler.postDelayed(endSetting, 2000);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Hardware version 2 uses the small layout, and the same check later decides which set of
		// buttons gets wired.
		if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
		{
			setContentView(R.layout.activity_setup_small);
		}
		else
		{
			setContentView(R.layout.activity_setup);
		}
		
		mAct = this;
		
		mHandler = new Handler();
		mEdit = null;
		// SysgptSetup must be initialised before the adapter reads getCurrentFunctionSetting
		// below.
		SysgptSetup.init(this);
		final DragSortListView dslv = (DragSortListView) findViewById(R.id.list);
		
		mbSave = false;
		mAdapter = new SetupAdapter(this);
		
		mAdapter.setFunction(SysgptSetup.getCurrentFunctionSetting());
		
		// One controller serves as both float-view manager and touch listener, so drag start and
		// the float view's size follow its rules, while the adapter receives the drop.
		SectionController c = new SectionController(dslv, mAdapter);
		dslv.setFloatViewManager(c);
		dslv.setOnTouchListener(c);
		dslv.setDropListener(mAdapter);
		dslv.setAdapter(mAdapter);
		dslv.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		
		//for small LCM use
		if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
		{
			initSmallVersionBtn();
		}
		else // normal
		{
			//the buttons for special setup
			mbtnStatus = (Button) findViewById(R.id.btnStatus);
			mbtnDefault = (Button) findViewById(R.id.btnDefault);
			mbtnMaintain = (Button) findViewById(R.id.btnMaintain);
	
			mbtnStatus.setOnClickListener(new View.OnClickListener()
			{
	
				@Override
				public void onClick(View v)
				{
					// With unsaved changes, exit code 3 makes the save dialog end in
					// StatusActivity; without changes, StatusActivity starts straight away and
					// this activity stays open.
					if (mbSave)
					{
						mExitCode = 3;
						updateSave();
					}
					else
					{
						if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) // for small LCM
							toFinish();
						
						Intent newAct = new Intent();
						newAct.setClass(mAct, StatusActivity.class);
						newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						mAct.startActivity(newAct);
					}
				}
			});
	
			mbtnDefault.setOnClickListener(new View.OnClickListener()
			{
	
				@Override
				public void onClick(View v)
				{
					runRestProcess();
				}
			});
			
			mbtnMaintain.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A new PasscodeDlg in "setup" mode is built on every click and replaces any
					// earlier one held in mdlgPasscode.
					mdlgPasscode = new PasscodeDlg(mAct);
					mdlgPasscode.setMode("setup");
					mdlgPasscode.init();
				}
			});
			
			Button btnInfo = (Button)findViewById(R.id.btnInfo);
			btnInfo.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mAct.startActivity(new Intent().setClass(mAct, InfoActivity.class));
				}
			});
			
			Button btnBrightness = (Button)findViewById(R.id.btnBrightness);
			btnBrightness.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final Dialog dialog = showCustomDialog(R.layout.dialog_brightness_adjuster);
					final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.sbBrightness);
					// The SCREEN_BRIGHTNESS system setting uses 0–255, so the bar covers the full
					// range.
					seekBar.setMax(255);
					// Get Current brightness value
					float curBrightnessValue = 0;
					// If the setting is missing, the exception is printed and the bar starts at 0.
					try
					{
						curBrightnessValue = android.provider.Settings.System
					            .getInt(getContentResolver(),
					                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
					} catch (Settings.SettingNotFoundException e)
					{
						e.printStackTrace();
					}
					final int screen_brightness = (int) curBrightnessValue;
					// Set current brightness value
					seekBar.setProgress(screen_brightness);
					
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						// Seeded with the current brightness so releasing the bar without moving
						// it writes the same value back.
						int progress = screen_brightness;
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
						{
							progress = progresValue;
						}
							
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							// The value is written only when the touch ends, not on each change;
							// the mode is then set to 0 (manual) so the written level is not
							// overridden by automatic brightness.
							android.provider.Settings.System.putInt(getContentResolver(),
				                    android.provider.Settings.System.SCREEN_BRIGHTNESS, progress);
							// Disable the automatic screen brightness mode
							android.provider.Settings.System.putInt(getContentResolver(),
				                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
						}
					});
					
					Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
					btnOk.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							dialog.dismiss();
						}
					});
					
					dialog.show();
				}
			});
			
			Button btnLock = (Button)findViewById(R.id.btnLock);
			btnLock.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					runPasscodeProcess();
				}
			});
			
			Button btnBluetooth = (Button)findViewById(R.id.btnBluetooth);
			btnBluetooth.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent newAct = new Intent();
					newAct.setClass(SetupActivity.this, BtListActivity.class);
					
					SetupActivity.this.startActivity(newAct);
				}
			});
		}
	}
	
	/**
	 * Wires the small-layout image buttons. Each one stores its exit code and then either shows
	 * the save dialog or finishes at once. Passing null to setOnClickListener on chkList leaves it
	 * with no listener, so it does nothing on this screen.
	 */
	@Override
	protected void initSmallVersionBtn()
	{
		super.initSmallVersionBtn();
		ImageButton chkList = (ImageButton) this.findViewById(R.id.chkList);
		chkList.setOnClickListener(null);
		
		ImageButton chkConnect = (ImageButton) this.findViewById(R.id.chkConnect);
		chkConnect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mExitCode = EXITCODE_CONNECT;
				if (mbSave)
				{
					updateSave();
				}
				else
				{
					toFinish();
				}
			}
		});
		
		ImageButton chkBlueTooth = (ImageButton) this.findViewById(R.id.chkBlueTooth);
		chkBlueTooth.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mExitCode = EXITCODE_BT;
				if (mbSave)
				{
					updateSave();
				}
				else
				{
					toFinish();
				}
			}
		});
		
		ImageButton chkPasscode = (ImageButton) this.findViewById(R.id.chkPasscode);
		chkPasscode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mExitCode = EXITCODE_PASSCODE;
				if (mbSave)
				{
					updateSave();
				}
				else
				{
					toFinish();
				}
			}
		});
		
		ImageButton chkMaintain = (ImageButton) this.findViewById(R.id.chkMaintain);
		chkMaintain.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mExitCode = EXITCODE_MAINTAIN;
				if (mbSave)
				{
					updateSave();
				}
				else
				{
					toFinish();
				}
			}
		});
		
		ImageButton chkInfo = (ImageButton) this.findViewById(R.id.chkInfo);
		chkInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mExitCode = EXITCODE_INFO;
				if (mbSave)
				{
					updateSave();
				}
				else
				{
					toFinish();
				}
			}
		});
	}
	
	/**
	 * Every resume reloads the adapter from the in-memory setting and, unless edits wait for the
	 * save dialog, writes it to "FunctionSettingFile", so Cancel can still reload the saved one.
	 */
	@Override
	public synchronized void onResume()
	{
		super.onResume();
		
		mAdapter.setFunction(SysgptSetup.getCurrentFunctionSetting());
		if (!mbSave)
			SysgptSetup.saveFunctionSetting("FunctionSettingFile");
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the reset dialog. The FloorPlan button is enabled only when SysgptSetup.isFloorPlan()
	 * is true, and Cancel just closes the dialog.
	 */
	private void runRestProcess()
	{
		final Dialog dialogBase = showCustomDialog(R.layout.dialog_reset);
		
		Button btnFactory = (Button) dialogBase.findViewById(R.id.btnFactory);
		Button btnFloorPlan = (Button) dialogBase.findViewById(R.id.btnFloorPlan);
		Button btnCancel = (Button) dialogBase.findViewById(R.id.btnCancel);
		
		boolean bFloorPlan = SysgptSetup.isFloorPlan();
		btnFloorPlan.setEnabled(bFloorPlan);
		
		btnFactory.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.setBackgroundResource(R.drawable.btn_black_bk_hover);
				// The factory reset updates the current setting, the list and the saved file
				// first, and only then sends Reset((byte) 0) through SysgptCommand.
				SysgptSetup.currentSettingToDefault();
				
				mAdapter.setFunction(SysgptSetup.getCurrentFunctionSetting());
				SysgptSetup.saveFunctionSetting("FunctionSettingFile");
				mAdapter.notifyDataSetChanged();
				SysgptCommand.getInstance().Reset((byte) 0);
				
				dialogBase.dismiss();
			}
		});
		
		btnFloorPlan.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SystemLog.addLog(false, "DC", "Reset FloorPlan");
				
				v.setBackgroundResource(R.drawable.btn_black_bk_hover);
				// The floor-plan setting replaces the current one: clear, load
				// "FunctionFloorPlan", save it as "FunctionSettingFile", then load the other
				// settings.
				SysgptSetup.clearFunctionSetting();
				SysgptSetup.loadFunctionSetting("FunctionFloorPlan");
				mAdapter.setFunction(SysgptSetup.getCurrentFunctionSetting());
				SysgptSetup.saveFunctionSetting("FunctionSettingFile");
				SysgptSetup.loadOtherSetting();
				mAdapter.notifyDataSetChanged();
				dialogBase.dismiss();
				
				// The progress dialog stays up until endSetting sees the thread has stopped; the
				// first check runs 2000 ms after start.
				mProgSetting = ProgressDialog.show(mAct, "Setting", "Setting FloorPlan to BCM...");
				mProgSetting.show();
				mSettingThread = new SetSettingThread();
				mSettingThread.start();
				mHandler.postDelayed(endSetting, 2000);
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.setBackgroundResource(R.drawable.btn_black_bk_hover);
				dialogBase.dismiss();
			}
		});
		
		dialogBase.show();
	}
	
	/**
	 * BUTTON_1 and BUTTON_4 set exit code 2 (MainActivity in screen mode 0), and BUTTON_2 sets 1
	 * (finish only). Each goes through the save dialog when mbSave is set and returns true. All
	 * other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean success = true;
		if (keyCode == KeyEvent.KEYCODE_BUTTON_1)
		{
			mExitCode = 2;
			if (mbSave)
			{
				updateSave();
			}
			else
			{
				toFinish();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_BUTTON_2)
		{
			mExitCode = 1;
			if (mbSave)
			{
				updateSave();
			}
			else
			{
				toFinish();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_BUTTON_4)
		{
			mExitCode = 2;
			if (mbSave)
			{
				updateSave();
			}
			else
			{
				toFinish();
			}
		}
		else
		{
			success = super.onKeyDown(keyCode, event);
		}
		return success;
	}
	
	/**
	 * Callers must set mExitCode before this runs, because both buttons end in toFinish. OK writes
	 * the in-memory setting to "FunctionSettingFile". Cancel reloads it from that file, which
	 * discards the unsaved edits. If the dialog closes any other way, the activity stays open.
	 */
	private void updateSave()
	{
		final Dialog dialogBase = showCustomDialog(R.layout.dialog_save);
		
		Button btnOK = (Button) dialogBase.findViewById(R.id.btnSaveOK);
		Button btnCancel = (Button) dialogBase.findViewById(R.id.btnSaveCancel);
		
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SysgptSetup.saveFunctionSetting("FunctionSettingFile");
				dialogBase.dismiss();
				toFinish();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SysgptSetup.loadFunctionSetting("FunctionSettingFile");
				dialogBase.dismiss();
				toFinish();
			}
		});
		
		dialogBase.show();
	}
	
	private void toFinish()
	{
		// finish() runs before the next activity starts, and overridePendingTransition(0, 0)
		// suppresses the closing animation.
		finish();
		overridePendingTransition(0, 0);
		Intent newAct = new Intent();
		
		switch (mExitCode)
		{
		case 2:
			SysgptSetup.setScreenMode(SysgptSetup.SCREEN_MODE_MAIN);
			// setFlags replaces all flags, so it has to come before addFlags, or NO_ANIMATION
			// would be lost.
			newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newAct.setClass(mAct, MainActivity.class);
			newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mAct.startActivity(newAct);
			break;
		case 3:
			newAct.setClass(mAct, StatusActivity.class);
			newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mAct.startActivity(newAct);
			break;
		case EXITCODE_CONNECT: // connect
				newAct.setClass(mAct, StatusActivity.class);
				newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				mAct.startActivity(newAct);
				break;
		case EXITCODE_BT: // bluetooth
				newAct.setClass(mAct, BtListActivity.class);
				newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				mAct.startActivity(newAct);
				break;
		// Codes 7 and 8 open the same SetupPasscodeActivity and differ only in the "type" extra,
		// "input" or "engineer".
		case EXITCODE_PASSCODE: // passcode
		{
			Bundle bundle = new Bundle();
			bundle.putString("type", "input");
					
			newAct.setClass(mAct, SetupPasscodeActivity.class);
			newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			newAct.putExtras(bundle);
			mAct.startActivity(newAct);
			break;
		}
		case EXITCODE_MAINTAIN: // maintain mode
			{
				Bundle bundle = new Bundle();
				bundle.putString("type", "engineer");
						
				newAct.setClass(mAct, SetupPasscodeActivity.class);
				newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				newAct.putExtras(bundle);
				mAct.startActivity(newAct);
				break;
			}
		case EXITCODE_INFO:
				newAct.setClass(mAct, InfoActivity.class);
				newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				mAct.startActivity(newAct);
				break;
		default:
			break;
		}
		
	}
	
	/**
	 * Drag controller for the settings list. Items are never removed, and a drag starts only from
	 * the txtDragMe handle in the left part of the row.
	 */
	private class SectionController extends DragSortController
	{
		
		private SetupAdapter mAdapter;
		DragSortListView mDslv;
		private int origHeight = -1;
		
		public SectionController(DragSortListView dslv, SetupAdapter adapter)
		{
			// Starts the drag on touch-down using the txtDragMe handle; setRemoveEnabled(false)
			// turns off fling or swipe removal.
			super(dslv, R.id.txtDragMe, DragSortController.ON_DOWN, 0);
			setRemoveEnabled(false);
			mDslv = dslv;
			mAdapter = adapter;
		}
		
		// leave the drag stuff to the special drag handle.
		@Override
		public int startDragPosition(MotionEvent ev)
		{
			// The handle hit counts only when the touch x is below one fifth of the list width.
			// For example, with a width of 500, x = 99 can start a drag and x = 100 returns MISS.
			int res = super.dragHandleHitPosition(ev);
			int width = mDslv.getWidth();
			if ((int) ev.getX() >= width / 5)
				res = DragSortController.MISS;
			return res;
		}
		
		/**
		 * The float view is a fresh row built by the adapter for that position, not the on-screen
		 * row.
		 */
		@Override
		public View onCreateFloatView(int position)
		{
			View v = mAdapter.getView(position, null, mDslv);
			return v;
		}
		
		/**
		 * Grows the dragged row while the touch is right of the middle. scale = (x − w/2) / (w/5),
		 * with w/5 in integer division. For example, w = 500 and x = 400 gives 150/100 = 1.5, so
		 * the height becomes 1.5 × origHeight. Anything below 1 keeps origHeight because of
		 * Math.max.
		 */
		@Override
		public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint)
		{
			// The first height seen is cached, so later scaling always starts from the unscaled
			// row.
			if (origHeight == -1)
			{
				origHeight = floatView.getHeight();
			}
			// Moving back left of the middle does not touch the layout params, so the last height
			// set stays in place.
			if (touchPoint.x > mDslv.getWidth() / 2)
			{
				float scale = (float) (touchPoint.x - mDslv.getWidth() / 2);
				scale /= (float) (mDslv.getWidth() / 5);
				ViewGroup.LayoutParams lp = floatView.getLayoutParams();
				lp.height = Math.max(origHeight, (int) (origHeight * scale));
				Log.d("mobeta", "setting height " + lp.height);
				floatView.setLayoutParams(lp);
			}
		}
		
		/**
		 * Nothing is restored here, and origHeight stays cached for the next drag.
		 */
		@Override
		public void onDestroyFloatView(View floatView)
		{
			// do nothing
		}
	}
	
	/**
	 * The passcode dialog in "input" mode is required only when engineer mode is off and the
	 * passcode switch is on; otherwise the settings dialog opens directly.
	 */
	private void runPasscodeProcess()
	{
		ReadStoreManager rsm = ReadStoreManager.getInstance();
		if( PasscodeActivity.sEngeerMode == false && rsm.getPasscodeSwitch() == true)
		{
			mdlgPasscode = new PasscodeDlg(this);
			mdlgPasscode.setMode("input");
			mdlgPasscode.init();
		}
		else
		{
			acceptPasscode();
		}
	}
	
	/**
	 * Shows the passcode settings dialog. The layout's title gets " (On)" or " (Off)" appended
	 * from the stored passcode switch. Each action button closes this dialog before opening the
	 * next step.
	 */
	public void acceptPasscode()
	{
		final Dialog dialogPasscode = showCustomDialog(R.layout.dialog_passcode_setting);
		TextView txtPasscode = (TextView) dialogPasscode.findViewById(R.id.txtPasscode);
		
		ReadStoreManager rsm = ReadStoreManager.getInstance();
		boolean bPasscode = rsm.getPasscodeSwitch();
		String strTitle = txtPasscode.getText().toString();
		
		if (bPasscode)
		{
			strTitle += " (On)";
		}
		else
		{
			strTitle += " (Off)";
		}
		txtPasscode.setText(strTitle);
		
		Button btnSwitch = (Button) dialogPasscode.findViewById(R.id.btnTimer);
		btnSwitch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialogPasscode.dismiss();
				// The dialog passed on has already been dismissed; setPasscodeTime dismisses it
				// again after a time is chosen.
				setPasscodeTime(dialogPasscode);
			}
		});
		
		Button btnEdit = (Button) dialogPasscode.findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialogPasscode.dismiss();
				changePasscode(dialogPasscode);
			}
		});
		
		Button btnClear = (Button) dialogPasscode.findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialogPasscode.dismiss();
				ClearPasscode();
			}
		});
		
		Button btnCancel = (Button) dialogPasscode.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialogPasscode.dismiss();
			}
		});
		
		dialogPasscode.show();
	}
	
	/**
	 * Reuses the save dialog layout and replaces its title with a confirmation question. OK wipes
	 * the stored data, calls setExit(true) and opens MainActivity with CLEAR_TOP, which removes
	 * the activities above an existing MainActivity in the task.
	 */
	private void ClearPasscode()
	{
		final Dialog dialogBase = showCustomDialog(R.layout.dialog_save);
		
		TextView txtTitle = (TextView) dialogBase.findViewById(R.id.btnTitle);
		Button btnOK = (Button) dialogBase.findViewById(R.id.btnSaveOK);
		Button btnCancel = (Button) dialogBase.findViewById(R.id.btnSaveCancel);
		
		String strMsg = String.format("Sure?");
		txtTitle.setText(strMsg);
		
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialogBase.dismiss();
				ClearAllData();
				SysgptSetup.setExit(true);
				Intent intent = new Intent();
				intent.setClass(SetupActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SetupActivity.this.startActivity(intent);
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialogBase.dismiss();
			}
		});
		
		dialogBase.show();
	}
	
	/**
	 * Sets "License" to false in "FunctionSettingFile" and then clears the default shared
	 * preferences entirely. Both use commit, so the writes finish before returning.
	 */
	private void ClearAllData()
	{
		SharedPreferences settings = mAct.getSharedPreferences("FunctionSettingFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("License", false);
		editor.commit();
		
		SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor defaultEditor = defaultSP.edit();
		defaultEditor.clear();
		defaultEditor.commit();
	}
	
	/**
	 * Maps the checked radio button to 1, 5, 10 or 30 for setPasscodeTime. If nothing is checked,
	 * the id is -1, the default case runs and the stored time is unchanged. Both dialogs are
	 * dismissed either way.
	 */
	private void setPasscodeTime(final Dialog dialogBase)
	{
		final ReadStoreManager rsm = ReadStoreManager.getInstance();
		
		final Dialog dialogTimeSelect = showCustomDialog(R.layout.dialog_lock_time);
		final RadioGroup rgTimeSelect = (RadioGroup) dialogTimeSelect.findViewById(R.id.rgTimeSelect);
		
		Button btnOK = (Button) dialogTimeSelect.findViewById(R.id.btnOK);
		
		btnOK.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (rgTimeSelect.getCheckedRadioButtonId())
				{
				case R.id.radio1:
					rsm.setPasscodeTime(1);
					break;
				case R.id.radio2:
					rsm.setPasscodeTime(5);
					break;
				case R.id.radio3:
					rsm.setPasscodeTime(10);
					break;
				case R.id.radio4:
					rsm.setPasscodeTime(30);
					break;
				default:
					break;
				}
				
				dialogTimeSelect.dismiss();
				dialogBase.dismiss();
			}
		});
		
		dialogTimeSelect.show();
	}
	
	/**
	 * Opens a new PasscodeDlg in "new" mode for entering a new passcode.
	 */
	private void changePasscode(final Dialog dialogBase)
	{
		mdlgPasscode = new PasscodeDlg(this);
		mdlgPasscode.setMode("new");
		mdlgPasscode.init();
	}
	
	/**
	 * Marks the list as changed so the next exit path shows the save dialog; nothing here sets it
	 * back.
	 */
	public void OnFunctionSettingChange()
	{
		mbSave = true;
	}
	
	/**
	 * After the base handling, hides the soft keyboard for the registered edit field, if one was
	 * set.
	 */
	@Override
	public void screenOFF()
	{
		super.screenOFF();
		
		if (mEdit != null)
		{
			InputMethodManager imm = (InputMethodManager) mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
		}
	}
	
	
	/**
	 * Keeps only the most recent field; an earlier one is no longer handled by screenOFF.
	 */
	public void setItemEdit(EditText edit)
	{
		mEdit = edit;
	}
}
