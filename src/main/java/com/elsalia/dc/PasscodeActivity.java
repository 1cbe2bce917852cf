/*
 * Runs a four-digit passcode screen that also mirrors the vehicle's switch and tank states from
 * MainSysgptCommandListener onto the shared control-panel widgets. Digit taps append to mPasscode,
 * and updatePasscode redraws the dots and calls inputFinish once four digits are in. inputFinish
 * then acts according to mMode: it checks an entered code, stores a new one after it is typed
 * twice, or checks the engineer code. The static flags sbPasscode, sbNoSleep and sEngeerMode are
 * public and are set here as the screen opens and closes.
 */
package com.elsalia.dc;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalix.utility.ReadStoreManager;
import com.elsalia.bt.DCControl;
import com.elsalia.function.ControlPanel;
import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;
import com.elsalia.listener.MainSysgptCommandListener;

import java.util.ArrayList;

/**
 * The last-created instance is kept in sThis, and the accept button's listener closes the screen
 * through it.
 */
public class PasscodeActivity extends PanelActivity {
	private Handler mHandler;
	private TextView mPassLabel;
	/**
	 * Four indicator dots, one per digit, which matches the length threshold of four checked in
	 * updatePasscode.
	 */
	private int[] mnPasscodeId = { R.id.btnPasscode1, R.id.btnPasscode2,
			R.id.btnPasscode3, R.id.btnPasscode4 };
	/**
	 * Ten digit keys; each key's tag holds the digit string that the click listener appends.
	 */
	private int[] mnKeyId = { R.id.btnKey1, R.id.btnKey2, R.id.btnKey3,
			R.id.btnKey4, R.id.btnKey5, R.id.btnKey6, R.id.btnKey7,
			R.id.btnKey8, R.id.btnKey9, R.id.btnKey0 };
	/**
	 * mMode is compared against these exact strings, and stepString returns null for any other
	 * value.
	 */
	private String mMode; // input, new, confirm, engineer
	private String mPasscode = "";
	/**
	 * Holds the first entry while mMode is "confirm", so the second entry can be compared against
	 * it.
	 */
	private String mNewcode = "";

	public static PasscodeActivity sThis;
	/**
	 * Set true in onResume and false on each path that closes the screen after a successful entry.
	 */
	public static boolean sbPasscode = false;
	public static boolean sbNoSleep = false;
	public static boolean sEngeerMode = false;

	/**
	 * Shared by all keys, the delete key and the accept button, to switch the pressed and released
	 * backgrounds.
	 */
	private View.OnTouchListener mKeyTouchLisener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.rect_button_down);
				String strNum = (String) v.getTag();
				// Holding key "5" for 10 seconds switches to engineer mode
				if (strNum != null && strNum.equals("5")) {
					// The release cases below cancel this callback, so the mode changes only if
					// the key stays down for the full delay.
					mHandler.postDelayed(runchangeMode, 10000);
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				v.setBackgroundResource(R.drawable.rect_button);
				mHandler.removeCallbacks(runchangeMode);
				break;
			default:
				break;
			}

			// Returning false leaves the event unconsumed, so the view's own handling still fires
			// the click listeners.
			return false;
		}
	};
	/**
	 * Switches to engineer entry and clears both buffers and all four dots, so digits typed before
	 * the hold are dropped.
	 */
	private final Runnable runchangeMode = new Runnable() {
		public void run() {
			mMode = "engineer";
			mNewcode = "";
			mPasscode = "";
			updateLabel();
			clearcode();
		}
	};
	private View.OnClickListener mKeyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String strNum = (String) v.getTag();
			// No length cap is needed here, because updatePasscode acts as soon as the length
			// reaches four and every branch either clears mPasscode or closes the screen.
			mPasscode += strNum;
			updatePasscode();
		}
	};
	private View.OnClickListener mKeyDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A delete with no digits entered is ignored, so substring never gets a negative end
			// index.
			if (mPasscode.length() == 0) {
				return;
			}
			mPasscode = mPasscode.substring(0, mPasscode.length() - 1);
			updatePasscode();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The compact layout is chosen for this hardware version, and updateTankState skips its
		// work on the same check.
		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
			setContentView(R.layout.activity_passcode_small);
		} else {
			setContentView(R.layout.activity_passcode);
		}

		// Prepare
		sThis = this;

		// Initialize UI
		mHandler = new Handler();
		mPassLabel = (TextView) findViewById(R.id.txtPassLabel);
		Button btnKey;
		for (int i = 0; i < mnKeyId.length; i++) {
			btnKey = (Button) findViewById(mnKeyId[i]);
			btnKey.setOnTouchListener(mKeyTouchLisener);
			btnKey.setOnClickListener(mKeyClickListener);
		}
		btnKey = (Button) findViewById(R.id.btnKeyDelete);
		btnKey.setOnTouchListener(mKeyTouchLisener);
		btnKey.setOnClickListener(mKeyDeleteListener);

		Intent intent1 = this.getIntent();
		Bundle bundle = intent1.getExtras();
		// The caller must pass the "type" extra, because mMode is dereferenced in stepString and
		// inputFinish. Its value picks the first step, for example "new" to set a code or "input"
		// to check one.
		mMode = bundle.getString("type");
		updateLabel();

		// No passcode.
		ReadStoreManager rsm = ReadStoreManager.getInstance();
		// When the passcode feature is off, the keypad is hidden and a single accept button closes
		// the screen instead.
		if (rsm.getPasscodeSwitch() == false) {
			LinearLayout lay = (LinearLayout) findViewById(R.id.layoutPasscode);
			lay.setVisibility(View.GONE);
			Button btnAccept = (Button) findViewById(R.id.btnAccept);
			btnAccept.setVisibility(View.VISIBLE);
			btnAccept.setOnTouchListener(mKeyTouchLisener);
			btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					sThis.finish();
					sThis.overridePendingTransition(0, 0);
					// Cleared after finish() so the flag matches the closed state, in the same way
					// as the successful passcode paths.
					sbPasscode = false;
				}
			});
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware buttons 1 and 2 are consumed and do nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_BUTTON_2 || keyCode == KeyEvent.KEYCODE_BUTTON_1) {
			return true;
		}

		// Button 3 reaches the default handling only while DCControl reports a BCM connection;
		// otherwise it is consumed.
		if (keyCode == KeyEvent.KEYCODE_BUTTON_3) {
			DCControl dc = DCControl.getInstance();
			if (!dc.isBCMConnected()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);

	}

	protected void onResume() {
		super.onResume();

		// The shared ControlPanel is re-initialised on each resume, and the widget visibility and
		// states are then refreshed from the current setup and listener arrays.
		sPanel = ControlPanel.getInstance();
		sPanel.init((PanelActivity) mAct);
		sPanel.basicButtonInit();
		updateFuncationSetting();
		sbPasscode = true;
		updateStateforListener();
	}

	protected void onStop() {
		super.onStop();
		// Drops a pending engineer-mode switch, so a hold that is cut short when the screen stops
		// does not change the mode later.
		mHandler.removeCallbacks(runchangeMode);
	}

	public boolean dispatchTouchEvent(android.view.MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	/**
	 * nvBtnState indices map to pump (0), heater type (1), interior (2), exterior (3) and security
	 * (4), with 0x01 meaning on. nvADCState indices 0 to 6 are passed on as tank ids 0 to 6.
	 */
	public void updateStateforListener() {
		updateWaterState((MainSysgptCommandListener.nvBtnState[0] ==0x01),
				MainSysgptCommandListener.nvBtnState[1]);
		updateInteriorState((MainSysgptCommandListener.nvBtnState[2] ==0x01));
		updateBaseLight(false,
				(MainSysgptCommandListener.nvBtnState[3] ==0x01),
				(MainSysgptCommandListener.nvBtnState[4] ==0x01));
		updateTankState((byte) 0x00,
				(byte) MainSysgptCommandListener.nvADCState[0]);
		updateTankState((byte) 0x01,
				(byte) MainSysgptCommandListener.nvADCState[1]);
		updateTankState((byte) 0x02,
				(byte) MainSysgptCommandListener.nvADCState[2]);
		updateTankState((byte) 0x03,
				(byte) MainSysgptCommandListener.nvADCState[3]);
		updateTankState((byte) 0x04,
				(byte) MainSysgptCommandListener.nvADCState[4]);
		updateTankState((byte) 0x05,
				(byte) MainSysgptCommandListener.nvADCState[5]);
		updateTankState((byte) 0x06,
				(byte) MainSysgptCommandListener.nvADCState[6]);

	}

	/**
	 * Every optional widget is hidden first, then only the ones whose Function entry has a nonzero
	 * state are shown again. A function missing from the list therefore stays hidden.
	 */
	private void updateFuncationSetting() {
		// Tank show/hide
		LinearLayout layoutF2 = (LinearLayout) findViewById(R.id.layoutFresh2);
		LinearLayout layoutB2 = (LinearLayout) findViewById(R.id.layoutBlack2);
		LinearLayout layoutG2 = (LinearLayout) findViewById(R.id.layoutGray2);
		LinearLayout layoutG3 = (LinearLayout) findViewById(R.id.layoutGray3);
		// findViewById returns null when the current layout has no view with that id, so each view
		// is checked before use.
		if (layoutF2 != null) {
			layoutF2.setVisibility(View.GONE);
		}
		if (layoutB2 != null) {
			layoutB2.setVisibility(View.GONE);
		}
		if (layoutG2 != null) {
			layoutG2.setVisibility(View.GONE);
		}
		if (layoutG3 != null) {
			layoutG3.setVisibility(View.GONE);
		}

		// Control panel show/hide
		Button btn1 = (Button) findViewById(R.id.chkWaterPump);
		Button btn2 = (Button) findViewById(R.id.btnWaterHeater);
		Button btn3 = (Button) findViewById(R.id.chkInteriorLight);
		Button btn4 = (Button) findViewById(R.id.chkExteriorLight);
		Button btn5 = (Button) findViewById(R.id.chkSecurityLight);
		if (btn1 != null) {
			btn1.setVisibility(View.GONE);
		}
		if (btn2 != null) {
			btn2.setVisibility(View.GONE);
		}
		if (btn3 != null) {
			btn3.setVisibility(View.GONE);
		}
		if (btn4 != null) {
			btn4.setVisibility(View.GONE);
		}
		if (btn5 != null) {
			btn5.setVisibility(View.GONE);
		}

		// Read real config
		ArrayList<Function> lstFun = SysgptSetup.getCurrentFunctionSetting();
		for (int i = 0; i < lstFun.size(); i++) {
			Function fun = lstFun.get(i);

			LinearLayout layout = null;
			Button btn = null;
			// IDs without a case leave both layout and btn null, and the entry has no effect.
			switch (fun.getID()) {
			case SysgptSetup.ID_FRESH_WATER_TANK2:
				layout = (LinearLayout) findViewById(R.id.layoutFresh2);
				break;
			case SysgptSetup.ID_BLACK_WATER_TANK2:
				layout = (LinearLayout) findViewById(R.id.layoutBlack2);
				break;
			case SysgptSetup.ID_GRAY_WATER_TANK2:
				layout = (LinearLayout) findViewById(R.id.layoutGray2);
				break;
			case SysgptSetup.ID_GRAY_WATER_TANK3:
				layout = (LinearLayout) findViewById(R.id.layoutGray3);
				break;
			case SysgptSetup.ID_WATERHEATER:
				btn = (Button) findViewById(R.id.btnWaterHeater);
				break;
			case SysgptSetup.ID_WATER_PUMP:
				btn = (Button) findViewById(R.id.chkWaterPump);
				break;
			case SysgptSetup.ID_INTERIOR_LIGHT:
				btn = (Button) findViewById(R.id.chkInteriorLight);
				break;
			case SysgptSetup.ID_EXTERIOR_LIGHT:
				btn = (Button) findViewById(R.id.chkExteriorLight);
				break;
			case SysgptSetup.ID_SECURITY_LIGHT:
				btn = (Button) findViewById(R.id.chkSecurityLight);
				break;
			}

			if (layout != null) {
				layout
						.setVisibility(fun.getState() == 0 ? View.GONE
								: View.VISIBLE);
			}
			if (btn != null) {
				btn.setVisibility(fun.getState() == 0 ? View.GONE
						: View.VISIBLE);
			}
		}
	}

	private void updateLabel() {
		mPassLabel.setText(stepString());
		mPassLabel.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	private void clearcode() {
		final ImageButton[] btns = new ImageButton[mnPasscodeId.length];
		for (int i = 0; i < mnPasscodeId.length; i++) {
			btns[i] = (ImageButton) findViewById(mnPasscodeId[i]);
			btns[i].setBackgroundResource(R.drawable.circle_button);
		}

	}

	/**
	 * Maps the mode to the prompt text shown above the dots, for example "confirm" to "Confirm New
	 * Passcode".
	 */
	private String stepString() {

		String str = null;
		str = mMode.equals("new") ? "Enter New Passcode"
				: mMode.equals("confirm") ? "Confirm New Passcode"
						: mMode.equals("input") ? "Enter Passcode"
								: mMode.equals("engineer") ? "Enter Engineer Passcode"
										: null;

		return str;
	}

	private void updatePasscode() {
		int nLength = mPasscode.length();
		for (int i = 0; i < mnPasscodeId.length; i++) {
			ImageButton btn = (ImageButton) findViewById(mnPasscodeId[i]);
			// Fills the first nLength dots; with two digits entered, dots 0 and 1 are filled and
			// dots 2 and 3 are empty.
			if (i < nLength) {
				btn.setBackgroundResource(R.drawable.circle_button_fill);
			} else {
				btn.setBackgroundResource(R.drawable.circle_button);
			}
		}

		// Judge
		if (mPasscode.length() >= 4) {
			inputFinish();
		}
	}

	/**
	 * Flow for a new code: "new" keeps the four digits in mNewcode and moves to "confirm". A
	 * matching second entry is stored through ReadStoreManager and closes the screen. A different
	 * entry restarts at "new" with a toast.
	 */
	private void inputFinish() {
		if (mMode.equals("new")) {
			mMode = "confirm";
			mNewcode = mPasscode;
			mPasscode = "";
			updateLabel();
			clearcode();
		} else if (mMode.endsWith("confirm")) {
			// Both entries reach this point at exactly four digits, so the length check passes and
			// the equals test decides the outcome.
			if (mPasscode.length() == mNewcode.length()) {
				if (mNewcode.equals(mPasscode)) {
					ReadStoreManager rsm = ReadStoreManager.getInstance();
					rsm.setPasscodeChar(mPasscode);

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// Finish
					overridePendingTransition(0, 0);
					sbPasscode = false;
					finish();
				} else {
					mMode = "new";
					mNewcode = "";
					mPasscode = "";
					updateLabel();
					clearcode();
					Toast.makeText(this, "Passcode Missmatch",
							Toast.LENGTH_LONG).show();
				}
			}

		} else if (mMode.equals("input")) {
			ReadStoreManager rsm = ReadStoreManager.getInstance();
			// The entered code is compared against the value stored by ReadStoreManager. On a
			// mismatch only the digits are cleared, and the mode stays "input" for another try.
			if (mPasscode.equals(rsm.getPasscodeChar())) {
				// Finish
				finish();
				overridePendingTransition(0, 0);
				sbPasscode = false;
			} else {
				mPasscode = "";
				updateLabel();
				clearcode();
				Toast.makeText(this, "Passcode Missmatch", Toast.LENGTH_LONG)
						.show();
			}
		}

		// This check is a separate if after the chain above, so it runs only when mMode was
		// already "engineer" on entry. None of the branches above set that mode.
		if (mMode.equals("engineer")) {
			// A correct engineer code sets sEngeerMode and sbNoSleep before closing. A wrong one
			// falls back to normal "input" mode without a toast.
			if (mPasscode.equals("5391")) {
				sEngeerMode = true;

				// No screen off
				sbNoSleep = true;

				// Finish
				finish();
				overridePendingTransition(0, 0);
				sbPasscode = false;
			} else {
				mMode = "input";
				mPasscode = "";
				updateLabel();
				clearcode();
			}
		}
	}

	/**
	 * Only the exterior and security checkboxes are set here; the interior light is set through
	 * updateInteriorState. Both views are null-checked.
	 */
	public void updateBaseLight(boolean bInterior, boolean bExterior,
			boolean bSecurity) {
		CheckBox chkExterior = (CheckBox) mAct
				.findViewById(R.id.chkExteriorLight);
		if (chkExterior != null) {
			chkExterior.setChecked(bExterior);
		}

		CheckBox chkSecutity = (CheckBox) mAct
				.findViewById(R.id.chkSecurityLight);
		if (chkSecutity != null) {
			chkSecutity.setChecked(bSecurity);
		}

	}

	/**
	 * nType 0 shows the heater as off, with a black background and plain text. Types 1, 2 and 3
	 * show it as on, with a blue background and a suffix letter. Any other nonzero type also
	 * counts as on but keeps the previous text.
	 */
	public void updateWaterState(boolean bPump, int nType) {
		// Water Pump
		CheckBox mchkPump = (CheckBox) mAct.findViewById(R.id.chkWaterPump);
		// Unlike the light checkboxes, the pump and heater views are used without a null check.
		mchkPump.setChecked(bPump);

		Button btnHeater = (Button) mAct.findViewById(R.id.btnWaterHeater);
		int nResourceId = (nType == 0) ? R.drawable.btn_black_bk_hover
				: R.drawable.btn_blue_bk;
		btnHeater.setBackgroundResource(nResourceId);

		if (nType == 0) {
			btnHeater.setText("Water Heater");
			ControlPanel.sbHeaterState = false;
		} else {
			boolean bState = true;

			switch (nType) {
			case 1:
				btnHeater.setText("Water Heater (G)");
				break;
			case 2:
				btnHeater.setText("Water Heater (E)");
				break;
			case 3:
				btnHeater.setText("Water Heater (B)");
				break;
			}

			ControlPanel.sbHeaterState = bState;
		}

	}

	/**
	 * Applies a single switch update by item id: 0 is the pump, 1 to 3 the heater, 4 the interior
	 * light, 5 the exterior light and 6 the security light. Only byState 0x01 counts as on, and
	 * ids outside 0 to 6 are ignored.
	 */
	public void updateSwitchState(byte nItemID, byte byState) {
		boolean bState = (byState == 0x01);

		switch (nItemID) {
		case 0:
			CheckBox mchkPump = (CheckBox) mAct.findViewById(R.id.chkWaterPump);
			mchkPump.setChecked(bState);
			break;
		case 1:
		case 2:
		case 3:
			Button btnHeater = (Button) mAct.findViewById(R.id.btnWaterHeater);

			switch (nItemID) {
			case 1:
				btnHeater.setText("Water Heater (G)");
				break;
			case 2:
				btnHeater.setText("Water Heater (E)");
				break;
			case 3:
				btnHeater.setText("Water Heater (B)");
				break;
			}

			ControlPanel.sbHeaterState = bState;
			// When the heater is reported off, the text is reset to "Water Heater", replacing the
			// suffix set just above. For example, item 2 with state 0 ends up showing the plain
			// label.
			if (bState) {
				btnHeater.setBackgroundResource(R.drawable.btn_blue_bk);
			} else {
				btnHeater.setText("Water Heater");
				btnHeater.setBackgroundResource(R.drawable.btn_black_bk_hover);
			}

			break;
		case 4:
			CheckBox chkInterior = (CheckBox) mAct
					.findViewById(R.id.chkInteriorLight);
			chkInterior.setChecked(bState);
			break;
		case 5:
			CheckBox chkExterior = (CheckBox) mAct
					.findViewById(R.id.chkExteriorLight);
			if (chkExterior != null) {
				chkExterior.setChecked(bState);
			}
			break;
		case 6:
			CheckBox chkSecutity = (CheckBox) mAct
					.findViewById(R.id.chkSecurityLight);
			if (chkSecutity != null) {
				chkSecutity.setChecked(bState);
			}
			break;

		}
	}

	public void updateInteriorState(boolean bState) {
		CheckBox chkInterior = (CheckBox) mAct
				.findViewById(R.id.chkInteriorLight);
		chkInterior.setChecked(bState);
	}

	public void updateTankState(byte byTankId, byte nState) {
		// The small layout has no tank indicators
		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
			return;
		}

		// Tank ids 0 to 6 select the three indicator views txtFreshN1 to txtFreshN3, where N is
		// the id plus one; other ids change nothing.
		switch (byTankId) {
		case 0:
			TextView txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh11);
			TextView txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh12);
			TextView txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh13);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			break;
		case 1:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh21);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh22);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh23);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			break;
		case 2:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh31);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh32);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh33);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			break;
		case 3:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh41);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh42);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh43);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			break;
		case 4:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh51);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh52);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh53);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			break;
		case 5:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh61);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh62);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh63);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			break;
		case 6:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh71);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh72);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh73);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			break;
		}

	}

	/**
	 * Shows a level of 0 to 3 as that many filled indicators, counted from the first. For example,
	 * level 2 fills txt1 and txt2 and leaves txt3 empty.
	 */
	private void updateADCState(TextView txt1, TextView txt2, TextView txt3,
			byte byState) {
		Drawable drawEmpty = mAct.getResources().getDrawable(
				R.layout.circle);
		Drawable drawFill = mAct.getResources().getDrawable(
				R.layout.circlefill);

		// Values outside 0 to 3 match no case and leave the indicators as they were.
		switch (byState) {
		case 0:
			txt1.setBackgroundDrawable(drawEmpty);
			txt2.setBackgroundDrawable(drawEmpty);
			txt3.setBackgroundDrawable(drawEmpty);
			break;
		case 1:
			txt1.setBackgroundDrawable(drawFill);
			txt2.setBackgroundDrawable(drawEmpty);
			txt3.setBackgroundDrawable(drawEmpty);
			break;
		case 2:
			txt1.setBackgroundDrawable(drawFill);
			txt2.setBackgroundDrawable(drawFill);
			txt3.setBackgroundDrawable(drawEmpty);
			break;
		case 3:
			txt1.setBackgroundDrawable(drawFill);
			txt2.setBackgroundDrawable(drawFill);
			txt3.setBackgroundDrawable(drawFill);
			break;
		}

	}
}
