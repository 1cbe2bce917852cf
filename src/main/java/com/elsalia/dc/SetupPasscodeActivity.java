/*
 * Runs the passcode screen and the operator panel it guards, both drawn from one layout. Keypad
 * listeners append digits to mPasscode, and updatePasscode calls inputFinish once four digits are
 * in. inputFinish checks or stores the code according to mMode ("input", "new", "confirm",
 * "engineer", "admin"). A correct entry moves on to showOpearator, which either shows the operator
 * buttons or leaves for the maintain or admin screen. mMode and mPasscodeMode are shared by every
 * handler, and switchPage rebuilds the view whenever the mode changes.
 */
package com.elsalia.dc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalix.utility.ReadStoreManager;
import com.elsalia.Thread.SetSettingThread;
import com.elsalia.bt.SysgptCommand;
import com.elsalia.bt.SystemLog;
import com.elsalia.function.SysgptSetup;

public class SetupPasscodeActivity extends BaseSetupActivity {

	/**
	 * Page mode constants held in mPasscodeMode. They pick which tab is highlighted and where
	 * showOpearator goes after a correct code.
	 */
	private static final int PASSCODE = 0;
	private static final int MAINTAIN = 1;
	private static final int ADMIN = 2;

	private int mPasscodeMode;

	private TextView mPassLabel;
	private Handler mHandler;

	/**
	 * The four circles showing how many digits are typed. The length of this array also sets the
	 * size of a code, since inputFinish runs once mPasscode reaches it.
	 */
	private int[] mnPasscodeId = new int[] { R.id.btnPasscode1, R.id.btnPasscode2, R.id.btnPasscode3, R.id.btnPasscode4 };
	private int[] mnKeyId = new int[] { R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4, R.id.btnKey5, R.id.btnKey6,
			R.id.btnKey7, R.id.btnKey8, R.id.btnKey9, R.id.btnKey0 };
	/**
	 * Digits typed so far for the current step. It is reset to empty after every check so the next
	 * entry starts fresh.
	 */
	private String mPasscode = "";
	/**
	 * Code from the "new" step, held until the "confirm" step compares against it.
	 */
	private String mNewcode;
	/**
	 * Current step of the flow. It selects both the check inputFinish applies and the label text
	 * from stepString.
	 */
	private String mMode = "input";

	private ProgressDialog mProgSetting;
	private SetSettingThread mSettingThread;

	/**
	 * Darkens a key while pressed and restores it on release, cancel or outside. It returns false
	 * so the click listener still receives the tap.
	 */
	private OnTouchListener mKeyTouchLisener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.btnstyle_bk_black);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
				v.setBackgroundResource(R.drawable.btnstyle_bk_blue);
				break;
			}
			return false;
		}
	};

	private OnClickListener mKeyClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each digit key carries its digit as a string tag, so one listener serves all ten
			// keys.
			String strNum = (String) v.getTag();
			mPasscode = mPasscode + strNum;

			updatePasscode();
		}

	};

	private OnClickListener mKeyDeleteListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (mPasscode.length() == 0)
				return;
			// Drops the last digit, then redraws the circles; the length check above keeps an
			// empty code from going below zero.
			mPasscode = mPasscode.substring(0, mPasscode.length() - 1);
			updatePasscode();
		}

	};

	private OnClickListener mKeyClearListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mPasscode.length() == 0)
				return;

			mPasscode = "";
			updatePasscode();
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_passcode_small);

		mHandler = new Handler();

		mPassLabel = (TextView) findViewById(R.id.txtPassLabel);

		for (int i = 0; i < mnKeyId.length; i++) {
			Button btnKey = (Button) findViewById(mnKeyId[i]);
			btnKey.setOnTouchListener(mKeyTouchLisener);
			btnKey.setOnClickListener(mKeyClickListener);
		}

		Button btnDelete = (Button) findViewById(R.id.btnKeyDelete);
		btnDelete.setOnTouchListener(mKeyTouchLisener);
		btnDelete.setOnClickListener(mKeyDeleteListener);

		Button btnClear = (Button) findViewById(R.id.btnKeyClear);
		btnClear.setOnTouchListener(mKeyTouchLisener);
		btnClear.setOnClickListener(mKeyClearListener);

		// The "type" extra chooses the starting page. "engineer" maps to MAINTAIN and "admin" maps
		// to ADMIN. Any other value maps to PASSCODE, and mMode keeps that string as it was given.
		Bundle bData = this.getIntent().getExtras();
		mMode = bData.getString("type");

		if (mMode.equals("engineer")) {
			mPasscodeMode = MAINTAIN;
			switchPage();
		} else if (mMode.equals("admin")) {
			mPasscodeMode = ADMIN;
			switchPage();

		} else {
			mPasscodeMode = PASSCODE;
			switchPage();
		}
	}

	/**
	 * Rebuilds the page for the current mode. It decides whether the keypad or the operator panel
	 * is shown first.
	 */
	private void initView() {

		initOperator();
		
		// hardware version 2 is the small layout
		if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105)
		{
			initSmallVersionBtn();
			updateLabel();	
		}
		
		ReadStoreManager rsm = ReadStoreManager.getInstance();
		boolean bPasscode = rsm.getPasscodeSwitch();
		
		// A set PasscodeActivity.sEngeerMode skips the stored switch, so the operator panel opens
		// without a code.
		if (PasscodeActivity.sEngeerMode) {
			bPasscode = false;
			
		}
		
		// Engineer and admin always ask for a code. A normal entry asks only when the stored
		// switch is on. For example, with the switch off and mode "input", showOpearator opens the
		// panel at once.
		if (bPasscode || mMode.equals("engineer") || mMode.equals("admin"))
			showPasscode();
		else
			showOpearator();

		updateLabel();

	}
	
	@Override
	protected void initSmallVersionBtn() {

		super.initSmallVersionBtn();
		
		// Clears any listener on the passcode tab. In PASSCODE mode it stays cleared, so tapping
		// the tab already shown does nothing; the other modes set a new listener below.
		ImageButton chkNetwork = (ImageButton)findViewById(R.id.chkPasscode);	
		chkNetwork.setOnClickListener(null);
		
		ImageButton chkPasscode = (ImageButton)findViewById(R.id.chkPasscode);
		ImageButton chkMaintain = (ImageButton)findViewById(R.id.chkMaintain);
	
		// Highlights the tab for the current mode and arms only the other tab. That tab rewrites
		// both mode fields before calling switchPage.
		switch(mPasscodeMode)
		{	
			case PASSCODE:
				chkPasscode.setBackgroundResource(R.drawable.btnstyle_bk_blue_enable);
				chkMaintain.setBackgroundResource(R.drawable.btnstyle_bk_blue);
				chkMaintain.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						mPasscodeMode = MAINTAIN;
						mMode = "engineer";
						SetupPasscodeActivity act = (SetupPasscodeActivity)mAct;
						act.switchPage();						
					}
				});
				break;
				
			case MAINTAIN:
			case ADMIN:
				chkPasscode.setBackgroundResource(R.drawable.btnstyle_bk_blue);
				chkMaintain.setBackgroundResource(R.drawable.btnstyle_bk_blue_enable);
				chkPasscode.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						mPasscodeMode = PASSCODE;
						mMode = "input";						
						SetupPasscodeActivity act = (SetupPasscodeActivity)mAct;
						act.switchPage();
					}
				});
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * The error label is hidden first so a message from the old page does not carry over.
	 */
	private void switchPage() {
		
		clearErrorMsg();
		initView();
		
	
	}

	private void showPasscode() {
		LinearLayout layoutPasscode = (LinearLayout) findViewById(R.id.layoutPasscode);
		LinearLayout layoutOperator = (LinearLayout) findViewById(R.id.layoutOperator);

		layoutPasscode.setVisibility(View.VISIBLE);
		layoutOperator.setVisibility(View.INVISIBLE);
	}

	/**
	 * Reached after a correct code, or when no code is needed. PASSCODE swaps to the operator
	 * panel in place. MAINTAIN and ADMIN finish this screen with no transition and open their own
	 * screen.
	 */
	private void showOpearator() {

		switch (mPasscodeMode) {
		case PASSCODE:
			LinearLayout layoutPasscode = (LinearLayout) findViewById(R.id.layoutPasscode);
			LinearLayout layoutOperator = (LinearLayout) findViewById(R.id.layoutOperator);

			layoutPasscode.setVisibility(View.INVISIBLE);
			layoutOperator.setVisibility(View.VISIBLE);

			break;
		case MAINTAIN:
			finish();
			overridePendingTransition(0, 0);

			Intent newAct = new Intent();
			newAct.setClass(mAct, MaintainActivity.class);
			newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mAct.startActivity(newAct);
			break;
		case ADMIN:
			finish();
			overridePendingTransition(0, 0);
			Intent newAct1 = new Intent();
			newAct1.setClass(mAct, AdminActivity.class);
			mAct.startActivity(newAct1);
			break;
		}

	}

	/**
	 * Fills one circle per typed digit. For example, "72" fills circles 0 and 1 and leaves 2 and 3
	 * blue.
	 */
	private void updatePasscode() {
		int nLength = mPasscode.length();

		for (int i = 0; i < mnPasscodeId.length; i++) {
			ImageButton btn = (ImageButton) findViewById(mnPasscodeId[i]);
			if (i < nLength)
				btn.setBackgroundResource(R.drawable.circle_button_fill);
			else
				btn.setBackgroundResource(R.drawable.circle_button_blue);
		}

		// The first digit of a new try hides the error left by a wrong code.
		if (mPasscode.length() == 1)
			clearErrorMsg();

		// Fires at the fourth digit. inputFinish clears mPasscode, so a fifth digit never
		// collects.
		if (mPasscode.length() >= 4) {
			inputFinish();
		}
	}

	private void inputFinish() {
		// First entry of a new code. It is stored in mNewcode and the label changes so the user
		// types it again.
		if (mMode.equals("new")) {
			mMode = "confirm";
			mNewcode = mPasscode;
			mPasscode = "";
			updateLabel();
			clearcode();
		}

		else if (mMode.endsWith("confirm")) {
			// Matching entries save the code and switch passcode protection on. A mismatch goes
			// back to the "new" step with the error shown.
			if (mNewcode.equals(mPasscode)) {
				// set new Passcode
				ReadStoreManager rsm = ReadStoreManager.getInstance();
				rsm.setPasscodeChar(mPasscode);
				rsm.setPasscodeSwitch(true);

				mPasscode = "";
				updateLabel();
				clearcode();
				showOpearator();
			} else {// type again
				mMode = "new";
				mNewcode = "";
				mPasscode = "";
				updateLabel();
				clearcode();
				showErrorMsg();
			}

		} else {
			// Normal entry is compared against the stored code. A wrong code shows the error and
			// clears the digits for another try.
			if (mMode.equals("input")) {
				ReadStoreManager rsm = ReadStoreManager.getInstance();
				if (mPasscode.equals(rsm.getPasscodeChar())) {
					mPasscode = "";
					updateLabel();
					clearcode();
					showOpearator();
				} else {
					mPasscode = "";
					updateLabel();
					clearcode();
					showErrorMsg();
				}
			}
			// Engineer and admin entries are compared against fixed codes rather than the stored
			// one.
			if (mMode.equals("engineer")) {
				if (mPasscode.equals("5391")) {
					mPasscode = "";
					updateLabel();
					clearcode();
					showOpearator();
				} else {
					mPasscode = "";
					updateLabel();
					clearcode();
					showErrorMsg();
				}
			} else if (mMode.equals("admin")) {
				if (mPasscode.equals("4369")) {
					mPasscode = "";
					updateLabel();
					clearcode();
					showOpearator();
				} else {
					mPasscode = "";
					updateLabel();
					clearcode();
					showErrorMsg();
				}
			}
		}

	}

	private void showErrorMsg() {
		TextView txtErrMsg = (TextView) findViewById(R.id.txtErrLabel);
		txtErrMsg.setVisibility(View.VISIBLE);
	}

	private void clearErrorMsg() {
		TextView txtErrMsg = (TextView) findViewById(R.id.txtErrLabel);
		txtErrMsg.setVisibility(View.INVISIBLE);
	}

	private void updateLabel() {
		mPassLabel.setText(stepString());
	}

	private void clearcode() {
		for (int i = 0; i < mnPasscodeId.length; i++) {
			ImageButton btn = (ImageButton) findViewById(mnPasscodeId[i]);
			btn.setBackgroundResource(R.drawable.circle_button_blue);
		}
	}

	/**
	 * Maps mMode to the label text. An unlisted mode gives null.
	 */
	private String stepString() {

		return mMode.equals("new") ? "Enter New Passcode"
				: (mMode.equals("confirm") ? "Confirm New Passcode"
						: (mMode.equals("input") ? "     Enter Passcode     "
								: (mMode.equals("engineer") ? "Enter Engineer Passcode"
										: (mMode.equals("admin") ? "Enter Admin Passcode" : null))));

	}

	/**
	 * Wires the operator panel buttons. The enable/disable text is set from the stored switch so
	 * it always shows the action a tap would take.
	 */
	private void initOperator() {

		Button btntimer = (Button) findViewById(R.id.btnSetTimer);
		btntimer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				setPasscodeTime();
			}
		});

		Button btnChangePasscode = (Button) findViewById(R.id.btnChangePasscode);
		btnChangePasscode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the change flow on the keypad. The next four digits go through the "new"
				// then "confirm" steps in inputFinish.
				mMode = "new";
				updateLabel();
				showPasscode();
			}
		});

		Button btnClearPasscode = (Button) findViewById(R.id.btnClearPasscode);
		btnClearPasscode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClearPasscode();
			}
		});

		Button btnDisable = (Button) findViewById(R.id.btnDisable);

		ReadStoreManager rsm = ReadStoreManager.getInstance();
		boolean bPasscode = rsm.getPasscodeSwitch();

		if (bPasscode)
			btnDisable.setText("Disable Passcode");
		else
			btnDisable.setText("Enable Passcode");

		btnDisable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReadStoreManager rsm = ReadStoreManager.getInstance();
				// Flips the stored switch and reads it back, so the button text follows the stored
				// value rather than a local copy.
				boolean bPasscode = rsm.getPasscodeSwitch();
				rsm.setPasscodeSwitch(!bPasscode);
				bPasscode = rsm.getPasscodeSwitch();
				Button btnDisable = (Button) v;
				if (bPasscode)
					btnDisable.setText("Disable Passcode");
				else
					btnDisable.setText("Enable Passcode");
			}
		});

		Button btnFactory = (Button) findViewById(R.id.btnFactory);
		btnFactory.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the default function settings, saves them under "FunctionSettingFile",
				// then sends a reset command with argument 0.
				SysgptSetup.currentSettingToDefault();
				SysgptSetup.saveFunctionSetting("FunctionSettingFile");
				SysgptCommand command = SysgptCommand.getInstance();
				command.Reset((byte) 0);
				Toast.makeText(mAct, "Factory Reset", Toast.LENGTH_SHORT).show();

			}
		});

		Button btnFloorPlan = (Button) findViewById(R.id.btnFloorPlan);
		btnFloorPlan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				SystemLog.addLog(false, "DC", "Reset FloorPlan");
				view.setBackgroundResource(R.drawable.btn_black_bk_hover);
				// Replaces the current settings with those loaded from "FunctionFloorPlan" and
				// saves them under "FunctionSettingFile". A SetSettingThread then sends them while
				// a progress dialog is shown.
				SysgptSetup.clearFunctionSetting();
				SysgptSetup.loadFunctionSetting("FunctionFloorPlan");
				SysgptSetup.saveFunctionSetting("FunctionSettingFile");
				SysgptSetup.loadOtherSetting();

				mProgSetting = ProgressDialog.show(mAct, "Setting", "Setting FloorPlan to BCM...");
				mProgSetting.show();

				mSettingThread = new SetSettingThread();
				mSettingThread.start();

				// endSetting polls every 2000 ms and dismisses the dialog only after the thread
				// stops.
				mHandler.postDelayed(endSetting, 2000);
			}
		});
	}

	private void setPasscodeTime() {
		ReadStoreManager rsm = ReadStoreManager.getInstance();
		final Dialog dialogTimeSelect = showCustomDialog(R.layout.dialog_lock_time);
		final RadioGroup rgTimeSelect = (RadioGroup) dialogTimeSelect.findViewById(R.id.rgTimeSelect);
		Button btnOK = (Button) dialogTimeSelect.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each radio button maps to a lock time of 1, 5, 10 or 30. With nothing checked,
				// OK just closes the dialog and the stored time stays as it was.
				switch (rgTimeSelect.getCheckedRadioButtonId()) {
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

			}

		});
		dialogTimeSelect.show();
	}

	/**
	 * Asks for confirmation before wiping data. On OK it clears the data, sets the exit flag, and
	 * goes back to MainActivity with CLEAR_TOP.
	 */
	private void ClearPasscode() {
		final Dialog dialogBase = showCustomDialog(R.layout.dialog_save);

		TextView txtTitle = (TextView) dialogBase
				.findViewById(R.id.btnTitle);
		Button btnOK = (Button) dialogBase
				.findViewById(R.id.btnSaveOK);
		Button btnCancel = (Button) dialogBase
				.findViewById(R.id.btnSaveCancel);

		String strMsg = String.format("Sure?");
		txtTitle.setText(strMsg);

		
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogBase.dismiss();
				
				ClearAllData();
				
				//restart
				SysgptSetup.setExit(true);
		        Intent intent = new Intent();
		        intent.setClass(SetupPasscodeActivity.this,MainActivity.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        SetupPasscodeActivity.this.startActivity(intent);
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogBase.dismiss();
			}
		});

		dialogBase.show();
	}
	
	private void ClearAllData()
	{
		// Reset Activation
		SharedPreferences settings = mAct.getSharedPreferences("FunctionSettingFile",0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("License", false);
		editor.commit();
		
		
		// Clears every key in the app's default preferences.
		SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor defaultEditor = defaultSP.edit();
		
		defaultEditor.clear();
		defaultEditor.commit();
		
	}
	
	/**
	 * Rechecks every 2000 ms until mSettingThread exists and is no longer running. For example, a
	 * thread that takes 5 s sends its dialog away on the third check, at 6 s.
	 */
	private final Runnable endSetting = new Runnable() {
		@Override
		public void run() {
			if (mSettingThread != null && !mSettingThread.isRunning()) {
				mProgSetting.dismiss();
			} else {
				mHandler.postDelayed(endSetting, 2000);
			}
		}
	};
}
