/*
 * Turns decoded device notifications into screen updates on the main activity and into shared
 * state. Most status arrives through updateDeviceState, which unpacks one packet into battery
 * voltage, generator hours, switch bits, tank levels, warning flags and travel lock. It then
 * passes each group to the matching update method, in a fixed order. Those methods write to the
 * activity's views, to SysgptSetup's per-function state and disable flags, to the static
 * nvBtnState and nvADCState arrays, and to the WarningDialog from mAct.getWarningDialog(). They
 * also forward most changes to PasscodeActivity.sThis when that screen is open. setActivity must
 * run before any callback that touches views or dialogs, because mAct is static and has no null
 * check.
 */
package com.elsalia.listener;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elsalia.adapter.FunctionAdapter;
import com.elsalia.bt.SysgptCommand;
import com.elsalia.bt.SysgptCommandListener;
import com.elsalia.dc.BaseActivity;
import com.elsalia.dc.MainActivity;
import com.elsalia.dc.PasscodeActivity;
import com.elsalia.dc.R;
import com.elsalia.function.ControlPanel;
import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;
import com.elsalia.function.WarningDialog;

import java.util.ArrayList;

public class MainSysgptCommandListener implements SysgptCommandListener {
	/**
	 * Static, so every instance of this listener shares the last activity passed to setActivity.
	 */
	private static MainActivity mAct;
	/**
	 * Button state for other screens: index 0 pump, 1 water type or heater id, 2 interior light, 3
	 * exterior light, 4 security light, each 0 or 1 apart from index 1.
	 */
	public static int[] nvBtnState = new int[5];
	/**
	 * Last level (0 to 3) of tanks 0 to 6. Tanks 7 and 8 are shown on screen but never stored
	 * here.
	 */
	public static int[] nvADCState = new int[7];
	/**
	 * Latch that keeps the low-battery dialog from being reopened on every packet while the
	 * voltage stays under the threshold.
	 */
	private boolean mbLowBattery = false;
	/**
	 * Set once the BCM dialog has been shown and never cleared, so updateBcmstate shows that
	 * dialog at most once per listener instance.
	 */
	private boolean mbBcmDialogShown = false;
	/**
	 * Set only by updateSwitchState items 1 to 3, which give the heater id 1, 2 or 3 and whether
	 * it is on.
	 */
	public static int sWaterHeaterID = 0;
	public static int sWaterHeaterState = 0;

	/**
	 * Must be called before the first notification. A later call redirects all instances, because
	 * the field is static.
	 */
	public void setActivity(MainActivity act) {
		mAct = act;
	}

	@Override
	public void updateProtocolVersion(short sVersion) {
	}

	@Override
	public void updateFirmwareVersion(String strVersion) {
		// Stores the version string in SysgptSetup; nothing on screen changes here.
		SysgptSetup.setFirmwareVersion(strVersion);
	}

	@Override
	public void updateDeviceState(byte[] revdata) {
		// Packets shorter than 16 bytes are ignored whole. Byte 16 is read only when present, and
		// bytes 17 and 18 only when the longer check below passes.
		if (revdata.length >= 16) {
			float fBattery;
			float fHour;
			boolean bPump;
			boolean bInterior;
			boolean bExterior;
			boolean bSecurity;
			boolean bGOn;
			boolean bOn1;
			boolean bOn2;
			boolean bOn3;
			boolean bOn4;
			boolean bOn5;

			int nWaterType;
			int nJackType;
			int nGType;
			int nTemp, nTmp1, nTmp2;
			int lHour;
			int nTempLock;
			int nTravelLock;

			boolean bDialog1 = false;
			boolean bDialog3 = false;
			boolean bDialog4 = false;
			int nOverId = 0, nGeneratorError = 0, nTmpId;

			// Whole volts are the signed byte 7, and byte 8 adds the fraction: bytes 12 and 6 give
			// 12.6.
			fBattery = revdata[7];
			fBattery += getDecimal(revdata[8]);

			// Bytes 9 to 11 form a 24-bit big-endian hour count, byte 9 highest. For example 0x00,
			// 0x01, 0x2C gives 300, and byte 12 = 5 then makes 300.5.
			nTemp = ByteToInt(revdata[11]);
			nTmp1 = ByteToInt(revdata[10]) << 8;
			nTmp2 = ByteToInt(revdata[9]) << 16;
			lHour = nTemp + nTmp1 + nTmp2;
			fHour = lHour + getDecimal(revdata[12]);

			// Byte 13 packs pump (bit 0), water type (bits 1 and 2, value 0 to 3), interior,
			// exterior and security lights (bits 3 to 5), generator on (bit 6) and generator type
			// (bit 7).
			bPump = (revdata[13] & 0x01) > 0 ? true : false;
			nWaterType = (revdata[13] & 0x06) >> 1;
			bInterior = (revdata[13] & 0x08) > 0 ? true : false;
			bExterior = (revdata[13] & 0x10) > 0 ? true : false;
			bSecurity = (revdata[13] & 0x20) > 0 ? true : false;
			bGOn = (revdata[13] & 0x40) > 0 ? true : false;
			nGType = (revdata[13] & 0x80) > 0 ? 1 : 0;

			// Byte 14 packs lights 1 to 4 (bits 0 to 3), jack type (bit 4), light 5 (bit 5) and
			// travel lock in bits 6 and 7.
			bOn1 = (revdata[14] & 0x01) > 0 ? true : false;
			bOn2 = (revdata[14] & 0x02) > 0 ? true : false;
			bOn3 = (revdata[14] & 0x04) > 0 ? true : false;
			bOn4 = (revdata[14] & 0x08) > 0 ? true : false;
			nJackType = (revdata[14] & 0x10) > 0 ? 1 : 0;
			bOn5 = (revdata[14] & 0x20) > 0 ? true : false;

			// Masked with 0xFF first so the sign of the byte does not leak into the shift. For
			// example 0x80 gives lock 2, and 0xC0 gives 3, which updateTravelLock has no case for.
			nTempLock = revdata[14] & 0xFF;
			nTravelLock = (nTempLock & 0xC0) >> 6;

			// add warning dialog information.
			if (revdata.length > 18) {
				bDialog1 = (revdata[17] & 0x01) > 0 ? true : false;
				bDialog3 = (revdata[17] & 0x04) > 0 ? true : false;
				bDialog4 = (revdata[17] & 0x08) > 0 ? true : false;
				nTmpId = revdata[17] & 0xFF;
				// The high nibble of byte 17 is a motor id plus one, where 0 means no overload.
				// Nibble 3 becomes id 2 below and opens the slide-motor dialog.
				nOverId = (nTmpId & 0xF0) >> 4;

				nGeneratorError = revdata[18] & 0xFF;
			}

			// The order matters. The battery update sets the update delay first. updateBaseLight
			// computes the interior checkbox from whatever SysgptSetup states are current before
			// updateLightState writes states 18 to 22 for this packet.
			updateBattaryState(fBattery);
			updateGeneratorUsageHour(fHour);
			updateWaterState(bPump, nWaterType);
			updateBaseLight(bInterior, bExterior, bSecurity);
			updateGenerator(bGOn, nGType);
			updateLightState(bOn1, bOn2, bOn3, bOn4, bOn5, nJackType);

			updateTrigger(revdata[15], revdata.length > 16 ? revdata[16] : 0);

			// Every packet restates each warning, so a cleared flag closes its dialog as well as a
			// set flag opening it. Type 2 is never driven from here.
			updateWarningDialog(SysgptCommand.WARNING_DIALOG_WATER_HEATER, bDialog1, 0);
			updateWarningDialog(SysgptCommand.WARNING_DIALOG_CHECKHOURMETER, bDialog3, 0);
			updateWarningDialog(SysgptCommand.WARNING_DIALOG_GENERATOR, bDialog4, 0);
			updateWarningDialog(SysgptCommand.WARNING_DIALOG_OVERCURRENT, nOverId != 0 ? true : false,
					nOverId - 1);
			updateWarningDialog(SysgptCommand.WARNING_DIALOG_GENERATORFAULT,
					nGeneratorError != 0 ? true : false, nGeneratorError);

			// Bytes 4 and 5 each hold four 2-bit tank levels and byte 6 holds two. Only three of
			// byte 5's fields are used, giving tanks 0 to 8 in order.
			String strTank1 = getTankString(revdata[4]);
			String strTank2 = getTankString(revdata[5]);
			String strFullTank = getFullTank(revdata[6]);

			// Each two-character field is a level 0 to 3 written as "00" to "03", so decimal
			// parsing reads the same value as the hex formatting wrote.
			byte nState1 = Byte.parseByte(strTank1.substring(0, 2));
			byte nState2 = Byte.parseByte(strTank1.substring(2, 4));
			byte nState3 = Byte.parseByte(strTank1.substring(4, 6));
			byte nState4 = Byte.parseByte(strTank1.substring(6, 8));

			byte nState5 = Byte.parseByte(strTank2.substring(0, 2));
			byte nState6 = Byte.parseByte(strTank2.substring(2, 4));
			byte nState7 = Byte.parseByte(strTank2.substring(4, 6));

			byte nState8 = Byte.parseByte(strFullTank.substring(0, 2));
			byte nState9 = Byte.parseByte(strFullTank.substring(2, 4));

			updateTankState((byte) 0, nState1);
			updateTankState((byte) 1, nState2);
			updateTankState((byte) 2, nState3);
			updateTankState((byte) 3, nState4);
			updateTankState((byte) 4, nState5);
			updateTankState((byte) 5, nState6);
			updateTankState((byte) 6, nState7);
			updateTankState((byte) 7, nState8);
			updateTankState((byte) 8, nState9);

			// Runs last, so lock handling can disable functions after the light and trigger states
			// above have been written.
			updateTravelLock(nTravelLock);
		}
	}

	/**
	 * Turns a byte into a fraction by dividing by ten until it drops below 1: 5 gives 0.5 and 25
	 * gives 0.25. A negative or zero byte is returned unchanged.
	 */
	private float getDecimal(byte byValue) {
		float fDecValue = byValue;

		while (fDecValue >= 1) {
			fDecValue /= 10.0f;
		}

		return fDecValue;
	}

	/**
	 * Takes the two low 2-bit fields, lowest first. 0x09 gives "0102", which means levels 1 and 2.
	 */
	private String getFullTank(byte byState) {
		byte by1 = (byte) (byState & 0x03);
		byte by2 = (byte) ((byState & 0x0C) >> 2);

		return String.format("%02x%02x", by1, by2);
	}

	/**
	 * Reads the byte as unsigned, so 0xFF gives 255 and not -1.
	 */
	private int ByteToInt(byte by) {
		int nByte = by;
		return (nByte & 0xFF);
	}

	/**
	 * Splits a byte into four 2-bit levels, least significant pair first. 0x1B (binary 00011011)
	 * gives "03020100", which means levels 3, 2, 1 and 0.
	 */
	private String getTankString(byte byState) {
		byte by1 = (byte) (byState & 0x03);
		byte by2 = (byte) ((byState & 0x0C) >> 2);
		byte by3 = (byte) ((byState & 0x30) >> 4);
		byte by4 = (byte) ((byState & 0xC0) >> 6);
		return String.format("%02x%02x%02x%02x", by1, by2, by3, by4);
	}

	@Override
	public void updateGenerator(boolean bOn, int nType) {
		// Passes the inverse of the on bit to the activity. updateWarningState cases 0 and 1 call
		// the same method with false and true. nType is not used.
		mAct.generatorStateChange(bOn ? false : true);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void updateGeneratorUsageHour(float fHour) {
		String strValue;
		int nHour;
		int nSec;
		// Does nothing when the view is not in the current layout.
		TextView txt = (TextView) mAct.findViewById(R.id.txtGeneratorHour);

		if (txt != null) {
			// Rounded to one decimal digit, padded to five whole digits: 300.5 shows as
			// "00300.5".
			nSec = Math.round(fHour * 10.0f);
			nHour = nSec / 10;
			nSec %= 10;

			strValue = String.format("%05d.%d", nHour, nSec);
			txt.setText(strValue);
		}
	}

	@Override
	public void updateBaseLight(boolean bInterior, boolean bExterior,
			boolean bSecurity) {
		CheckBox chkExterior;
		CheckBox chkSecutity;

		// Sets the interior checkbox from the linked function states and not from bInterior.
		// bInterior is only forwarded to the passcode screen.
		checkIntLight();

		chkExterior = (CheckBox) mAct.findViewById(R.id.chkExteriorLight);
		if (chkExterior != null) {
			chkExterior.setChecked(bExterior);
		}
		nvBtnState[3] = bExterior ? 1 : 0;

		chkSecutity = (CheckBox) mAct.findViewById(R.id.chkSecurityLight);
		if (chkSecutity != null) {
			chkSecutity.setChecked(bSecurity);
		}
		nvBtnState[4] = bSecurity ? 1 : 0;

		if (PasscodeActivity.sThis != null) {
			PasscodeActivity.sThis.updateBaseLight(bInterior, bExterior,
					bSecurity);
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void updateBattaryState(float fBattery) {
		String strValue;
		// Runs on every battery update before any view lookup.
		BaseActivity.setUpdateDelayTime(true);
		TextView txt = (TextView) mAct.findViewById(R.id.txtBatteryValue);

		strValue = String.format("%2.1f VDC", fBattery);
		txt.setText(strValue);

		// 10.8 V is the low mark, used here for the text color and below for the dialog.
		if (fBattery < 10.8f) {
			txt.setTextColor(Color.RED);
		} else {
			txt.setTextColor(Color.WHITE);
		}

		// The low-battery dialog is opened or closed only while the motor is stopped. While it
		// runs, only the text and color change.
		if (!mAct.isMotorRunning()) {

			if (fBattery < 10.8f) {
				// Already warned during this low period, so return at once, which also skips
				// updateListItem.
				if (mbLowBattery) {
					return;
				}

				mbLowBattery = true;
				WarningDialog dialog = mAct.getWarningDialog();
				dialog.showPowerWarningDialog();
			} else {
				// The dialog is closed only on the transition from low to normal, and not on every
				// normal reading.
				if (mbLowBattery) {
					WarningDialog dialog = mAct.getWarningDialog();
					dialog.closePowerWarningDialog();
				}

				mbLowBattery = false;
			}
			mAct.updateListItem();
		}
	}

	@Override
	public void updateWaterState(boolean bPump, int nType) {
		CheckBox mchkPump;

		mchkPump = (CheckBox) mAct.findViewById(R.id.chkWaterPump);
		mchkPump.setChecked(bPump);
		// The activity gets the 2-bit type. nvBtnState[1] below stores that type, which
		// updateSwitchState later overwrites with a heater id.
		mAct.updateWaterState(nType);

		if (PasscodeActivity.sThis != null) {
			PasscodeActivity.sThis.updateWaterState(bPump, nType);
		}

		nvBtnState[0] = bPump ? 1 : 0;
		nvBtnState[1] = nType;
	}

	// save current state to static int array.
	@Override
	public void updateSwitchState(byte nItemID, byte byState) {
		Button btnHeater;
		CheckBox chkInterior;
		CheckBox chkExterior;
		CheckBox chkSecutity;
		CheckBox mchkPump;
		// Only a state byte of exactly 1 counts as on. Any other value is treated as off, although
		// items 4 to 6 store the raw byte in nvBtnState.
		boolean bState = byState == 1 ? true : false;

		switch (nItemID) {
		case 0:
			mchkPump = (CheckBox) mAct.findViewById(R.id.chkWaterPump);
			mchkPump.setChecked(bState);
			nvBtnState[0] = bState ? 1 : 0;
			break;

		// Items 1 to 3 all drive one heater button and differ only in the id recorded and the
		// label suffix. Turning any of them off restores the plain label.
		case 1: // Water heater Gas
			sWaterHeaterID = 1;
			sWaterHeaterState = bState ? 1 : 0;
			btnHeater = (Button) mAct.findViewById(R.id.btnWaterHeater);
			if (bState) {
				btnHeater.setBackgroundResource(R.drawable.btn_blue_bk);
				btnHeater.setText("Water Heater (G)");
			} else {
				btnHeater.setBackgroundResource(R.drawable.btn_black_bk_hover);
				btnHeater.setText("Water Heater");
			}
			// set water heater state
			nvBtnState[1] = bState ? sWaterHeaterID : 0;
			break;

		case 2: // Water heater electric
			sWaterHeaterID = 2;
			sWaterHeaterState = bState ? 1 : 0;
			btnHeater = (Button) mAct.findViewById(R.id.btnWaterHeater);
			if (bState) {
				btnHeater.setBackgroundResource(R.drawable.btn_blue_bk);
				btnHeater.setText("Water Heater (E)");
			} else {
				btnHeater.setBackgroundResource(R.drawable.btn_black_bk_hover);
				btnHeater.setText("Water Heater");
			}
			// set water heater state
			nvBtnState[1] = bState ? sWaterHeaterID : 0;
			break;

		case 3:
			sWaterHeaterID = 3;
			sWaterHeaterState = bState ? 1 : 0;
			btnHeater = (Button) mAct.findViewById(R.id.btnWaterHeater);
			if (bState) {
				btnHeater.setBackgroundResource(R.drawable.btn_blue_bk);
				btnHeater.setText("Water Heater (B)");
			} else {
				btnHeater.setBackgroundResource(R.drawable.btn_black_bk_hover);
				btnHeater.setText("Water Heater");
			}
			// set water heater state
			nvBtnState[1] = bState ? sWaterHeaterID : 0;
			break;

		// The main interior switch sets all four linked lights (states 18 to 21) together.
		case 4:
			chkInterior = (CheckBox) mAct.findViewById(R.id.chkInteriorLight);
			chkInterior.setChecked(bState);

			SysgptSetup.setState(18, bState);
			SysgptSetup.setState(19, bState);
			SysgptSetup.setState(20, bState);
			SysgptSetup.setState(21, bState);

			nvBtnState[2] = byState;
			break;

		case 5:
			chkExterior = (CheckBox) mAct.findViewById(R.id.chkExteriorLight);
			if (chkExterior != null) {
				chkExterior.setChecked(bState);
			}

			nvBtnState[3] = byState;
			break;

		case 6:
			chkSecutity = (CheckBox) mAct.findViewById(R.id.chkSecurityLight);
			if (chkSecutity != null) {
				chkSecutity.setChecked(bState);
			}

			nvBtnState[4] = byState;
			break;

		// Item 7 is light 5 (state 22). It does not affect the interior checkbox, matching
		// updateLightState.
		case 7:
			SysgptSetup.setState(22, bState);
			break;

		// Items 8 to 11 are single lights. checkLightState may keep the interior checkbox on when
		// one light turns off while another is still on.
		case 8:
			SysgptSetup.setState(18, bState);
			checkLightState(bState);
			break;

		case 9:
			SysgptSetup.setState(19, bState);
			checkLightState(bState);
			break;

		case 10:
			SysgptSetup.setState(20, bState);
			checkLightState(bState);
			break;

		case 11:
			SysgptSetup.setState(21, bState);
			checkLightState(bState);
			break;

		// Items 12 to 19 map to states 23 to 30, the same ids that updateTrigger and
		// updateAlarmInput use.
		case 12:
			SysgptSetup.setState(23, bState);
			break;

		case 13:
			SysgptSetup.setState(24, bState);
			break;

		case 14:
			SysgptSetup.setState(25, bState);
			break;

		case 15:
			SysgptSetup.setState(26, bState);
			break;

		case 16:
			SysgptSetup.setState(27, bState);
			break;

		case 17:
			SysgptSetup.setState(28, bState);
			break;

		case 18:
			SysgptSetup.setState(29, bState);
			break;

		case 19:
			SysgptSetup.setState(30, bState);
			break;

		default:
			break;
		}

		// The list is refreshed and the passcode screen is told for every item, unknown ids
		// included.
		mAct.updateListItem();

		if (PasscodeActivity.sThis != null) {
			PasscodeActivity.sThis.updateSwitchState(nItemID, byState);
		}
	}

	@Override
	public void updateTankState(byte byTankId, byte nState) {
		// Each tank has three indicator views, filled according to its 0 to 3 level by
		// updateADCState.
		switch (byTankId) {
		case 0:
			TextView txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh11);
			TextView txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh12);
			TextView txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh13);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);

			nvADCState[0] = nState;
			break;

		case 1:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh21);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh22);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh23);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			nvADCState[1] = nState;
			break;

		case 2:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh31);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh32);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh33);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			nvADCState[2] = nState;
			break;

		case 3:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh41);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh42);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh43);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			nvADCState[3] = nState;
			break;

		case 4:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh51);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh52);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh53);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			nvADCState[4] = nState;
			break;

		case 5:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh61);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh62);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh63);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			nvADCState[5] = nState;
			break;

		case 6:
			txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh71);
			txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh72);
			txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh73);
			updateADCState(txtLight1, txtLight2, txtLight3, nState);
			nvADCState[6] = nState;
			break;
		case 7:
			// Tanks 7 and 8 are drawn only when the hardware version is not 2. They are never
			// stored in nvADCState.
			if (SysgptSetup.getHWVersion() != SysgptSetup.VERSION_JRVCS105) {
				txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh81);
				txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh82);
				txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh83);
				updateADCState(txtLight1, txtLight2, txtLight3, nState);
			}
			break;
		case 8:
			if (SysgptSetup.getHWVersion() != SysgptSetup.VERSION_JRVCS105) {
				txtLight1 = (TextView) mAct.findViewById(R.id.txtFresh91);
				txtLight2 = (TextView) mAct.findViewById(R.id.txtFresh92);
				txtLight3 = (TextView) mAct.findViewById(R.id.txtFresh93);
				updateADCState(txtLight1, txtLight2, txtLight3, nState);
			}
			break;
		}

		// Forwarded for every id, even when this screen skipped drawing it.
		if (PasscodeActivity.sThis != null) {
			PasscodeActivity.sThis.updateTankState(byTankId, nState);
		}
	}

	@Override
	public void updateTrigger(byte nON, byte nType) {
		// Bit i of nON sets state nID[i]: 0x05 turns states 23 and 25 on and 24 and 26 to 30 off.
		// nType is not used.
		int[] nID = { 23, 24, 25, 26, 27, 28, 29, 30 };
		int nTriggerON;
		int nState;

		for (int i = 0; i < nID.length; i++) {
			nTriggerON = nON & 0xFF;

			nState = (nTriggerON >> i) & 0x01;
			SysgptSetup.setState(nID[i], nState == 1 ? true : false);
		}

		mAct.updateListItem();
	}

	@Override
	public void updateLightState(boolean bOn1, boolean bOn2, boolean bOn3,
			boolean bOn4, boolean bOn5, int nJackType) {
		SysgptSetup.setState(18, bOn1);
		SysgptSetup.setState(19, bOn2);
		SysgptSetup.setState(20, bOn3);
		SysgptSetup.setState(21, bOn4);
		SysgptSetup.setState(22, bOn5);

		// Only lights 1 to 4 decide the interior checkbox. Light 5 and nJackType have no effect on
		// it.
		if (!(bOn1 || bOn2 || bOn3 || bOn4)) {
			checkLightState(false);
		} else {
			checkLightState(true);
		}

		mAct.updateListItem();
	}

	@Override
	public void updateAwingMotorState(byte[] byData) {
		// Byte 4 is the motor id and byte 5 the state. Only state 1 opens the dialog, and any
		// other value closes it.
		if (byData.length >= 6) {
			WarningDialog dialog;
			byte byId = byData[4];
			byte byState = byData[5];

			dialog = mAct.getWarningDialog();
			if (byState == 1) {
				dialog.showMotorOverDialog(byId);
			} else {
				dialog.closeMotorOverDialog();
			}
		}
	}

	@Override
	public void updateSlideMotorStatus(byte[] byData) {
		if (byData.length >= 6) {
			WarningDialog dialog;
			byte byId = byData[4];
			byte byState = byData[5];

			dialog = mAct.getWarningDialog();
			if (byState == 1) {
				dialog.showMotorSlideOverDialog(byId);
			} else {
				// Uses the same close call as the awning motor, so either message closes whichever
				// over-load dialog is open.
				dialog.closeMotorOverDialog();
			}
		}
	}

	private void updateADCState(TextView txt1, TextView txt2, TextView txt3,
			byte byState) {
		Drawable drawEmpty;
		Drawable drawFill;

		// Returns without drawing when any of the three views is missing from the current layout.
		if (txt1 == null || txt2 == null || txt3 == null) {
			return;
		}

		drawEmpty = mAct.getResources().getDrawable(R.layout.circle);
		drawFill = mAct.getResources().getDrawable(R.layout.circlefill);

		// The level is the number of filled circles, from left to right. Values outside 0 to 3
		// leave the backgrounds as they were.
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

	@Override
	public void updateWarningState(byte byState) {
		WarningDialog dialog;

		// Codes not listed, such as 4, 5, 9 and 10, are ignored.
		switch (byState) {
		case SysgptCommand.WARNING_TYPE_GENERATOR_STOP:
			mAct.generatorStateChange(false);
			break;

		case SysgptCommand.WARNING_TYPE_GENERATOR_START:
			mAct.generatorStateChange(true);
			break;

		case SysgptCommand.WARNING_TYPE_HOUR_METER:
			dialog = mAct.getWarningDialog();
			dialog.showGeneratorHourMeterDialog();
			break;

		case SysgptCommand.WARNING_TYPE_GENERATOR:
			dialog = mAct.getWarningDialog();
			dialog.showGeneratorDialog();
			break;

		case SysgptCommand.WARNING_TYPE_WATER_HEATER:
			dialog = mAct.getWarningDialog();
			dialog.showWaterHeaterDialog();
			break;

		case SysgptCommand.WARNING_TYPE_LOCK_OFF:
			// Code 7 maps to lock mode 2, which offers the unlock button, and code 8 to mode 1.
			updateTravelLock(2);
			break;

		case SysgptCommand.WARNING_TYPE_LOCK_ON:
			updateTravelLock(1);
			break;

		// Code 11 marks auto generator as on before showing its dialog. Code 13 turns it off
		// without a dialog, and code 12 only closes the dialog.
		case SysgptCommand.WARNING_TYPE_Check_Auto_Generator_working:
			updateAutoGeneratorState((byte) 1);
			dialog = mAct.getWarningDialog();
			dialog.showAutoGeneratorDialog();
			break;

		case SysgptCommand.WARNING_TYPE_Check_Auto_Generator_stop_working:
			dialog = mAct.getWarningDialog();
			dialog.closeAutoGeneratorDialog();
			break;

		case SysgptCommand.WARNING_TYPE_Check_Auto_Generator_turn_off:
			updateAutoGeneratorState((byte) 0);
			break;

		case SysgptCommand.WARNING_TYPE_Check_Auto_Generator_Check_Generator:
			dialog = mAct.getWarningDialog();
			dialog.showAutoGeneratorErrorDialog();
			break;
		}
	}

	@Override
	public void updateMotorState(byte byState) {
		// Switch
		SysgptSetup.setDisableState(10, true);
		SysgptSetup.setDisableState(11, true);
		SysgptSetup.setDisableState(12, true);
		SysgptSetup.setDisableState(13, true);
		SysgptSetup.setDisableState(14, true);
		SysgptSetup.setDisableState(15, true);
		SysgptSetup.setDisableState(16, true);
		SysgptSetup.setDisableState(17, true);

		// Slide-Motor
		SysgptSetup.setDisableState(31, true);
		SysgptSetup.setDisableState(32, true);

		// Trigger
		checkTriggerState(23, true);
		checkTriggerState(24, true);
		checkTriggerState(25, true);
		checkTriggerState(26, true);
		checkTriggerState(27, true);
		checkTriggerState(28, true);
		checkTriggerState(29, true);
		checkTriggerState(30, true);

		mAct.updateListItem();
	}

	@Override
	public void updateStopMotorState() {
		// Switch
		SysgptSetup.setDisableState(10, false);
		SysgptSetup.setDisableState(11, false);
		SysgptSetup.setDisableState(12, false);
		SysgptSetup.setDisableState(13, false);
		SysgptSetup.setDisableState(14, false);
		SysgptSetup.setDisableState(15, false);
		SysgptSetup.setDisableState(16, false);
		SysgptSetup.setDisableState(17, false);

		// Slide-Motor
		SysgptSetup.setDisableState(31, false);
		SysgptSetup.setDisableState(32, false);

		// Trigger
		checkTriggerState(23, false);
		checkTriggerState(24, false);
		checkTriggerState(25, false);
		checkTriggerState(26, false);
		checkTriggerState(27, false);
		checkTriggerState(28, false);
		checkTriggerState(29, false);
		checkTriggerState(30, false);

		mAct.updateListItem();
	}

	/**
	 * Only forwards to SysgptSetup.setDisableState.
	 */
	private void checkTriggerState(int nTriggerID, boolean bState) {
		SysgptSetup.setDisableState(nTriggerID, bState);
	}

	@Override
	public void updateTriggerErrorMsg(int nTriggerID) {
	}

	@Override
	public void updateOverBatteryLevel(byte byLevel) {
	}

	public boolean isLowBattery() {
		return mbLowBattery;
	}

	private void checkIntLight() {
		// The interior checkbox is on if any function linked to id 35 is on. An empty link list
		// gives off.
		ArrayList<Function> ary = SysgptSetup.getLinkState(SysgptSetup.ID_INTERIOR_LIGHT);
		boolean bSetting = false;

		for (int i = 0; i < ary.size(); i++) {
			if (SysgptSetup.getState(ary.get(i).getID())) {
				bSetting = true;
			}
		}

		CheckBox chkInterior = (CheckBox) mAct
				.findViewById(R.id.chkInteriorLight);

		chkInterior.setChecked(bSetting);
		nvBtnState[2] = bSetting ? 1 : 0;

		if (PasscodeActivity.sThis != null) {
			PasscodeActivity.sThis.updateInteriorState(bSetting);
		}
	}

	private void checkLightState(boolean bState) {
		int i;
		ArrayList<Function> ary;
		CheckBox chkInterior;

		// Turning on always checks the box. Turning off clears it only when no linked function is
		// still on.
		if (bState == true) {
			chkInterior = (CheckBox) mAct.findViewById(R.id.chkInteriorLight);
			chkInterior.setChecked(bState);

			if (PasscodeActivity.sThis != null) {
				PasscodeActivity.sThis.updateInteriorState(bState);
			}
		} else {
			ary = SysgptSetup.getLinkState(SysgptSetup.ID_INTERIOR_LIGHT);
			boolean bSetting = false;

			for (i = 0; i < ary.size(); i++) {
				if (SysgptSetup.getState(ary.get(i).getID())) {
					bSetting = true;
				}
			}

			if (!bSetting) {
				chkInterior = (CheckBox) mAct
						.findViewById(R.id.chkInteriorLight);
				chkInterior.setChecked(bState);

				if (PasscodeActivity.sThis != null) {
					PasscodeActivity.sThis.updateInteriorState(bState);
				}
			}
		}
	}

	@Override
	public void updateTravelLockOff() {
	}

	@Override
	public void updateTravelLock(int nLock) {
		switch (nLock) {
		// Mode 0 means unlocked: hide the warning and unlock button and re-enable the functions
		// disabled by a lock.
		case 0: {
			TextView txtWarning = (TextView) mAct
					.findViewById(R.id.txtWarning);
			if (txtWarning != null) {
				txtWarning.setVisibility(View.INVISIBLE);
			}

			Button btnOnLock = (Button) mAct.findViewById(R.id.btnUnlock);
			btnOnLock.setVisibility(View.INVISIBLE);
			updateStopMotorState();
			break;
		}

		case 1:
			// Mode 1 means locked. Hardware version 2 shows a red "Travel Lock" button, and other
			// versions show the warning text with the button hidden.
			if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
				Button btnOnLock = (Button) mAct.findViewById(R.id.btnUnlock);
				btnOnLock.setText("Travel Lock");
				btnOnLock.setVisibility(View.VISIBLE);
				btnOnLock.setBackgroundResource(R.drawable.btnstyle_bk_red);
			} else {
				TextView txtWarning = (TextView) mAct
						.findViewById(R.id.txtWarning);
				if (txtWarning != null) {
					txtWarning.setVisibility(View.VISIBLE);
				}

				Button btnOnLock = (Button) mAct.findViewById(R.id.btnUnlock);
				btnOnLock.setVisibility(View.INVISIBLE);
			}

			// A motor running when the lock arrives is stopped and the stop dialog shown, before
			// the functions are disabled.
			if (FunctionAdapter.mbMotorStart) {
				final WarningDialog dialog = mAct.getWarningDialog();
				dialog.showMotorStopDialog();
				mAct.ExtMotorStop();
			}
			updateMotorState((byte) 0x00);
			break;

		case 2:
			Button btnOnLock = null;

			// Mode 2 means unlock is allowed. On version 2 this only relabels the button and does
			// not change its visibility, so it stays as earlier code left it.
			if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
				btnOnLock = (Button) mAct.findViewById(R.id.btnUnlock);
				btnOnLock.setText("UnLock");
				btnOnLock.setBackgroundResource(R.drawable.btnstyle_bk_blue);
			} else {
				TextView txtWarning = (TextView) mAct
						.findViewById(R.id.txtWarning);
				if (txtWarning != null) {
					txtWarning.setVisibility(View.VISIBLE);
				}

				btnOnLock = (Button) mAct.findViewById(R.id.btnUnlock);
				btnOnLock.setVisibility(View.VISIBLE);
			}

			// The click listener is replaced on each mode-2 update. It acts only when the label is
			// exactly "UnLock", so a button still labelled "Travel Lock" does nothing.
			btnOnLock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button btn = (Button) v;
					String strText = btn.getText().toString();

					if (strText.equals("UnLock")) {
						SysgptCommand command = SysgptCommand.getInstance();
						// Sends the unlock command, then re-enables functions at once without
						// waiting for a mode-0 update. It hides the views with GONE, whereas mode
						// 0 uses INVISIBLE.
						command.LockOff();

						updateStopMotorState();
						v.setVisibility(View.GONE);
						TextView txtWarning = (TextView) mAct
								.findViewById(R.id.txtWarning);
						if (txtWarning != null) {
							txtWarning.setVisibility(View.GONE);
						}
					}
				}
			});

			updateMotorState((byte) 0x00);
			break;
		}
	}

	@Override
	public void updateBcmstate() {
		if (mbBcmDialogShown == false) {
			WarningDialog dialog = mAct.getWarningDialog();
			dialog.showBcmNotConnectDialog();
			mbBcmDialogShown = true;
		}
	}

	@Override
	public void updateAutoGeneratorState(byte byState) {
		Button btnGeneratorAuto = (Button) mAct
				.findViewById(R.id.btnGeneratorAuto);

		if (btnGeneratorAuto != null) {
			// The static auto flag is updated only when the button exists in the current layout.
			// Otherwise the state is dropped.
			ControlPanel.sbGeneratorAuto = byState == 1 ? true : false;
			btnGeneratorAuto
					.setBackgroundResource(ControlPanel.sbGeneratorAuto ? R.drawable.btn_blue_bk
							: R.drawable.btn_black_bk_hover);
		}
	}

	@Override
	public void updateSystemBusy() {
		WarningDialog dialog = mAct.getWarningDialog();
		dialog.showSystemBusyDialog();
	}

	@Override
	public void updateTankAdj(byte[] byData) {
	}

	@Override
	public void updateGeneratorFault1(byte byItem) {
		int nErrorId;

		// Only items 2 to 4 have their own message. Any other value shows the generic generator
		// error.
		switch (byItem) {
		case 2:
			nErrorId = R.string.GeneratorMsg1;
			break;

		case 3:
			nErrorId = R.string.GeneratorMsg2;
			break;

		case 4:
			nErrorId = R.string.GeneratorMsg3;
			break;

		default:
			nErrorId = R.string.GeneratorError0;
			break;
		}

		WarningDialog dialog = mAct.getWarningDialog();
		dialog.showGeneratorFaultDialog(nErrorId);
	}

	@Override
	public void updateGeneratorFault2(byte byItem) {
		int nErrorId;

		// Each resource name ends in the decimal form of the hex code, so 0x0C maps to
		// Generator2Error12. Unlisted codes fall back to the generic error.
		switch (byItem) {
		case 0x02:
			nErrorId = R.string.Generator2Error2;
			break;
		case 0x03:
			nErrorId = R.string.Generator2Error3;
			break;
		case 0x04:
			nErrorId = R.string.Generator2Error4;
			break;
		case 0x0C:
			nErrorId = R.string.Generator2Error12;
			break;
		case 0x0D:
			nErrorId = R.string.Generator2Error13;
			break;
		case 0x0E:
			nErrorId = R.string.Generator2Error14;
			break;
		case 0x0F:
			nErrorId = R.string.Generator2Error15;
			break;
		case 0x13:
			nErrorId = R.string.Generator2Error19;
			break;
		case 0x16:
			nErrorId = R.string.Generator2Error22;
			break;
		case 0x17:
			nErrorId = R.string.Generator2Error23;
			break;
		case 0x1B:
			nErrorId = R.string.Generator2Error27;
			break;
		case 0x1D:
			nErrorId = R.string.Generator2Error29;
			break;
		case 0x1F:
			nErrorId = R.string.Generator2Error31;
			break;
		case 0x20:
			nErrorId = R.string.Generator2Error32;
			break;
		case 0x23:
			nErrorId = R.string.Generator2Error35;
			break;
		case 0x24:
			nErrorId = R.string.Generator2Error36;
			break;
		case 0x25:
			nErrorId = R.string.Generator2Error37;
			break;
		case 0x26:
			nErrorId = R.string.Generator2Error38;
			break;
		case 0x29:
			nErrorId = R.string.Generator2Error41;
			break;
		case 0x2A:
			nErrorId = R.string.Generator2Error42;
			break;
		case 0x2B:
			nErrorId = R.string.Generator2Error43;
			break;
		case 0x2D:
			nErrorId = R.string.Generator2Error45;
			break;
		case 0x2F:
			nErrorId = R.string.Generator2Error47;
			break;
		case 0x30:
			nErrorId = R.string.Generator2Error48;
			break;
		case 0x33:
			nErrorId = R.string.Generator2Error51;
			break;
		case 0x34:
			nErrorId = R.string.Generator2Error52;
			break;
		case 0x36:
			nErrorId = R.string.Generator2Error54;
			break;
		case 0x38:
			nErrorId = R.string.Generator2Error56;
			break;
		case 0x39:
			nErrorId = R.string.Generator2Error57;
			break;
		case 0x3A:
			nErrorId = R.string.Generator2Error58;
			break;
		case 0x51:
			nErrorId = R.string.Generator2Error81;
			break;
		case 0x52:
			nErrorId = R.string.Generator2Error82;
			break;

		default:
			nErrorId = R.string.GeneratorError0;
			break;
		}

		WarningDialog dialog = mAct.getWarningDialog();
		dialog.showGeneratorFaultDialog2(nErrorId);
	}

	@Override
	public void updateWarningDialog(byte byType, boolean bState, int byArg) {
		// byType chooses the dialog and bState opens or closes it. byArg is used only by types 5
		// and 6.
		WarningDialog dialog = mAct.getWarningDialog();

		switch (byType) {
		case SysgptCommand.WARNING_DIALOG_WATER_HEATER:
			if (bState) {
				dialog.showWaterHeaterDialog();
			} else {
				dialog.closeWaterHeaterDialog();
			}
			break;

		case SysgptCommand.WARNING_DIALOG_MOTOR_STOP:
			if (bState) {
				dialog.showMotorStopDialog();
			} else {
				dialog.closeMotorStopDialog();
			}
			break;

		case SysgptCommand.WARNING_DIALOG_CHECKHOURMETER:
			if (bState) {
				dialog.showGeneratorHourMeterDialog();
			} else {
				dialog.closeGeneratorHourMeterDialog();
			}
			break;

		case SysgptCommand.WARNING_DIALOG_GENERATOR:
			if (bState) {
				dialog.showGeneratorDialog();
			} else {
				dialog.closeGeneratorDialog();
			}
			break;

		case SysgptCommand.WARNING_DIALOG_OVERCURRENT:
			byte byId;

			if (bState) {
				byId = (byte) byArg;

				// Ids 0 and 1 are overload dialogs for the ordinary motors, and 2 and above use
				// the slide-motor dialog.
				if (byId < 2) {
					dialog.showMotorOverDialog(byId);
				} else {
					dialog.showMotorSlideOverDialog(byId);
				}
			} else {
				dialog.closeMotorOverDialog();
			}
			break;

		case SysgptCommand.WARNING_DIALOG_GENERATORFAULT:
			if (bState) {
				// Fault codes 2 to 4 use the first generator fault dialog and all others the
				// second. Both are closed on clear, because either may be open.
				switch (byArg) {
				case 0x02:
				case 0x03:
				case 0x04:
					updateGeneratorFault1((byte) byArg);
					break;
				default:
					updateGeneratorFault2((byte) byArg);
					break;
				}
			} else {
				dialog.closeGeneratorFaultDialog();
				dialog.closeGeneratorFaultDialog2();
			}
			break;
		}
	}

	@Override
	public void updateOverBatteryCurrentMessage(byte byItem) {
		// A non-zero item stops the motor before the over-current dialog is shown. Zero does
		// nothing.
		if (byItem != 0) {
			mAct.ExtMotorStop();
			WarningDialog dialog = mAct.getWarningDialog();
			dialog.showSystemOverCurrentDialog();
		}
	}

	@Override
	public void updateOverCurrentState(byte[] byData) {
	}

	@Override
	public void updateFloorPlan(byte[] byData) {
	}

	@Override
	public void uppdateUnMessage(byte byItem) {
		WarningDialog dialog = mAct.getWarningDialog();

		// Each item closes one dialog. Items 1 and 2 both close the motor over-load dialog, and
		// unlisted items do nothing.
		switch (byItem) {
		case 1:
		case 2:
			dialog.closeMotorOverDialog();
			break;
		case 3:
			dialog.closeWaterHeaterDialog();
			break;
		case 4:
			dialog.closeMotorStopDialog();
			break;
		case 5:
			dialog.closeGeneratorHourMeterDialog();
			break;
		case 6:
			dialog.closeGeneratorDialog();
			break;
		case 7:
			dialog.closeGeneratorFaultDialog();
			dialog.closeGeneratorFaultDialog2();
			break;
		case 8:
			dialog.closePowerWarningDialog();
			break;
		case 0x0A:
			dialog.closeAutoGeneratorDialog();
			break;
		case 0x0B:
			dialog.closeAutoGeneratorErrorDialog();
			break;

		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
			// Items 32 to 39 close input alerts 0 to 7, the same index updateAlarmInput uses for
			// bit i.
			dialog.closeInputAlertDialog(byItem - 32);
			break;
		}
	}

	@Override
	public void updateAlarmInput(byte byState) {
		int nInputRes[] = { 23, 24, 25, 26, 27, 28, 29, 30 };
		boolean bInput;
		String strMessage;
		WarningDialog dialog = mAct.getWarningDialog();
		Function fun;
		int nStartIndex;

		for (int i = 0; i < 8; i++) {
			// Bit i means input i is active. Only the low eight bits are read, so the sign
			// extension from the shift does not matter.
			bInput = ((byState >> i) & 0x01) == 1 ? true : false;

			if (bInput) {
				fun = SysgptSetup.getFunction(nInputRes[i]);

				// An alert is shown only for a function whose state value is 9. Its message is the
				// part of the name after the "1Aa1" marker.
				if (fun != null && fun.getState() == Function.BUTTON_STATE_INPUT_ON) {
					strMessage = fun.getName();
					nStartIndex = strMessage.indexOf("1Aa1");
					nStartIndex += 4; // delete "1Aa1"
					strMessage = strMessage.substring(nStartIndex);
					dialog.showInputAlertDialog(i, strMessage);
				}
			}
		}
	}

	@Override
	public void updateExtDeviceInformat(byte[] revdata) {
		// Byte 4 is the alarm input bits, byte 5 the auto-generator flag and byte 6 the
		// auto-generator notice. The packet is ignored when shorter than 7 bytes.
		if (revdata.length >= 7) {
			updateAlarmInput(revdata[4]);
			updateAutoGeneratorState(revdata[5]);

			WarningDialog dialog = mAct.getWarningDialog();
			// Notice 1 shows the auto-generator dialog and 2 its error dialog. Other values leave
			// the dialogs as they are.
			switch (revdata[6]) {
			case 1:
				dialog.showAutoGeneratorDialog();
				break;

			case 2:
				dialog.showAutoGeneratorErrorDialog();
				break;
			}
		}
	}
}
