/*
 * Shows and tracks modal alert dialogs for the controller, keeping at most one open dialog of each
 * kind. A non-null field means that dialog is currently open, and every show method returns early
 * while its field is set. A dialog closes either through its own dismiss button or through the
 * matching close method, and both paths clear the field. Many dismiss buttons send
 * OverCurentPowerOff with a byte code specific to that alert. Several alerts also pause the
 * activity's state refresh with pauseReflashState(true) while open and resume it on dismiss or
 * close. setActivity must be called first, because show methods do nothing while mAct is null.
 */
package com.elsalia.function;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.bt.DCControl;
import com.elsalia.bt.SysgptCommand;
import com.elsalia.dc.BaseActivity;
import com.elsalia.dc.MainActivity;
import com.elsalia.dc.R;

public class WarningDialog {
	/**
	 * Hosts every dialog and receives the pauseReflashState calls; until setActivity runs, each
	 * show method that checks it returns without building anything.
	 */
	private BaseActivity	mAct;
	// BCM connecting Dialog
	private Dialog	mProgDialog;
	/**
	 * Like every Dialog field here, this is non-null exactly while its show method has built the
	 * dialog and neither the button nor a close method has cleared it, which prevents duplicates
	 * stacking.
	 */
	private Dialog	mConnectDialog;
	// Low Power Dialog
	private Dialog	mLowPowerDialog;
	// Generator Dialog
	private Dialog	mGeneratorDialog;
	private Dialog	mGeneratorHourDialog;
	private Dialog	mGeneratorFaultDialog;
	/**
	 * Shared by showGeneratorFaultDialog2 and showGeneratorFaultDialog3, so only one of those two
	 * can be open at once, and closeGeneratorFaultDialog2 closes whichever it is.
	 */
	private Dialog	mGeneratorFaultDialog2;
	private Dialog	mBcmConnectDialog;

	private Dialog	mWaterAlertDialog;				///< 水加熱機アラート・ダイアログ
	private Dialog	mMotorAlertDialog;				///< モーター過電流アラート・ダイアログ
	/**
	 * Set to 1 by showMotorOverDialog(byte) and to 2 by showMotorSlideOverDialog, and read only
	 * when the button is clicked, so the most recent of those calls decides the code sent.
	 */
	private byte	mbyState;						///< 過電流解除コマンドに渡す状態値

	private Dialog	mMotorStopDialog;
	private Dialog	mSystemBusyDialog;
	private Dialog	mSystemOverCurrentDialog;
	/**
	 * One slot per input index, 0 to 7; any other index makes showInputAlertDialog and
	 * closeInputAlertDialog throw ArrayIndexOutOfBoundsException.
	 */
	private Dialog[]	mInputAlertDialog = new Dialog[8];
	/**
	 * Holds only the most recently opened input index; each click handler reads its index from the
	 * button tag instead, so later calls overwriting this field do not affect earlier dialogs.
	 */
	private int		mTmpNumber;

	private Dialog	mAutoGenerator;
	private Dialog	mAutoGeneratorWarningDialog;
	private Dialog	mAutoGeneratorError;

	public void setActivity(BaseActivity act) {
		mAct = act;
	}
	@SuppressLint("InflateParams")
	public void showConnectProgress() {
		// Builds the progress dialog only when none is open, shows it, and only then starts the
		// BCM scan; a second call while it is open neither rebuilds it nor restarts the scan.
		if (mAct != null && mProgDialog == null) {
			mProgDialog = new Dialog(mAct, R.style.MyDialog);
			Window window = mProgDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.requestFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = LayoutInflater.from(mAct);
			View verifyView = inflater.
					inflate(R.layout.dialog_progress, null);
			mProgDialog.setContentView(verifyView);
			
			DCControl dc = DCControl.getInstance();
			TextView txtTitle = (TextView) mProgDialog.findViewById(
					R.id.txtProgressTitle);
			txtTitle.setText("Connecting to BCM");
			Button btnDismiss = (Button) mProgDialog.findViewById(R.id.btnDismiss);
			// Dismissing by hand stops the scan and clears BaseActivity.sbConnecting as well as
			// dropping the dialog, so the connecting state does not outlive the dialog.
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DCControl dc = DCControl.getInstance();
					dc.scanBCM(false);
					BaseActivity.sbConnecting = false;
					mProgDialog.dismiss();
					mProgDialog = null;
				}
			});
			if (mProgDialog != null) {
				mProgDialog.setCanceledOnTouchOutside(false);
				mProgDialog.show();
			}
			// The scan starts after show, so the progress dialog is already visible when scanning
			// begins.
			dc.scanBCM(true);
		}
	}

	/**
	 * Stops the scan even when no dialog exists; the dialog is dismissed and its field cleared
	 * only while it is showing.
	 */
	public void closeConnectProgress() {
		DCControl.getInstance().scanBCM(false);
		if (mProgDialog != null && mProgDialog.isShowing()) {
			mProgDialog.dismiss();
			mProgDialog = null;
		}
	}
	
	public void showNotConnectWarningDialog(boolean bFirst) {
		if (mAct != null && mConnectDialog == null) {
			// Plain notice: its button only closes it, and no command is sent and refresh is not
			// paused.
			mConnectDialog = showAlertDialog(R.string.NoBCMSelected);;
	
			Button btnDismiss = (Button) mConnectDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mConnectDialog.dismiss();
					mConnectDialog = null;
				}
			});
			mConnectDialog.show();
		}
	}

	public void showPowerWarningDialog() {
		if (mAct != null && mLowPowerDialog == null) {
			mLowPowerDialog = showAlertDialog(R.string.BatteryVoltageTooLow);;
	
			Button btnDismiss = (Button) mLowPowerDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The isShowing guard means a repeat click after dismissal sends no second
					// power-off command (code 8).
					if (mLowPowerDialog != null && mLowPowerDialog.isShowing()) {
						SysgptCommand command = SysgptCommand.getInstance();
						command.OverCurentPowerOff((byte) 8);
						mLowPowerDialog.dismiss();
						mLowPowerDialog = null;
					}
				}
			});
			mLowPowerDialog.show();
		}
	}

	public void closePowerWarningDialog() {
		if (mLowPowerDialog != null && mLowPowerDialog.isShowing()) {
			mLowPowerDialog.dismiss();
			mLowPowerDialog = null;
		}
	}
	
	public void showGeneratorDialog() {
		if (mAct != null && mGeneratorDialog == null) {
			// If mAct is a MainActivity, generator control is stopped first; for any other
			// activity the cast throws, the exception is swallowed, and the dialog still appears.
			try {
				MainActivity act = (MainActivity) mAct;
				if (act != null) {
					act.stopGeneratorControl();
				}
			} catch (Exception e) {
			}

			mGeneratorDialog = showAlertDialog(R.string.CheckGenerator);;
	
			Button btnDismiss = (Button) mGeneratorDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SysgptCommand command = SysgptCommand.getInstance();
					command.OverCurentPowerOff((byte) 6);
					mGeneratorDialog.dismiss();
					mGeneratorDialog = null;
					mAct.pauseReflashState(false);
				}
			});
			// Refresh is paused before the dialog appears and resumed only by the button (after
			// sending code 6) or by closeGeneratorDialog.
			mAct.pauseReflashState(true);
			mGeneratorDialog.show();
		}
	}

	public void closeGeneratorDialog() {
		if (mGeneratorDialog != null && mGeneratorDialog.isShowing()) {
			mGeneratorDialog.dismiss();
			mGeneratorDialog = null;
			mAct.pauseReflashState(false);
		}
	}

	public void showGeneratorHourMeterDialog() {
		if (mAct != null && mGeneratorHourDialog == null) {
			try {
				MainActivity act = (MainActivity) mAct;
				if (act != null) {
					act.stopGeneratorControl();
				}
			} catch (Exception e) {
			}

			mGeneratorHourDialog = showAlertDialog(R.string.CheckHourlyMeterInput);;

			Button btnDismiss = (Button) mGeneratorHourDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SysgptCommand command = SysgptCommand.getInstance();
					// Hour-meter alerts send code 5 on dismiss.
					command.OverCurentPowerOff((byte) 5);
					mGeneratorHourDialog.dismiss();
					mGeneratorHourDialog = null;
					mAct.pauseReflashState(false);
				}
			});
			mAct.pauseReflashState(true);
			mGeneratorHourDialog.show();
		}
	}

	public void closeGeneratorHourMeterDialog() {
		// Unlike the other generator close methods, this one does not require the dialog to be
		// showing, only non-null.
		if (mGeneratorHourDialog != null) {
			mGeneratorHourDialog.dismiss();
			mGeneratorHourDialog = null;
			mAct.pauseReflashState(false);
		}
	}
	
	/**
	 * Shows a caller-chosen string resource; its dismiss sends code 7 and resumes refresh.
	 */
	public void showGeneratorFaultDialog(int nMsgRID) {
		if (mAct != null && mGeneratorFaultDialog == null) {
			mGeneratorFaultDialog = showAlertDialog(nMsgRID);;

			Button btnDismiss = (Button) mGeneratorFaultDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SysgptCommand command = SysgptCommand.getInstance();
					command.OverCurentPowerOff((byte) 7);
					mGeneratorFaultDialog.dismiss();
					mGeneratorFaultDialog = null;
					mAct.pauseReflashState(false);
				}
			});
			mAct.pauseReflashState(true);
			mGeneratorFaultDialog.show();
		}
	}

	public void closeGeneratorFaultDialog() {
		if (mGeneratorFaultDialog != null && mGeneratorFaultDialog.isShowing()) {
			mGeneratorFaultDialog.dismiss();
			mGeneratorFaultDialog = null;
			mAct.pauseReflashState(false);
		}
	}
	
	public void showGeneratorFaultDialog2(int nMsgRID) {
		if (mAct != null && mGeneratorFaultDialog2 == null) {
			// Same behaviour and code 7 as the first fault dialog, but it has its own field, so
			// both fault dialogs can be open together.
			mGeneratorFaultDialog2 = showAlertDialog(nMsgRID);;

			Button btnDismiss = (Button) mGeneratorFaultDialog2.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SysgptCommand command = SysgptCommand.getInstance();
					command.OverCurentPowerOff((byte) 7);
					mGeneratorFaultDialog2.dismiss();
					mGeneratorFaultDialog2 = null;
					mAct.pauseReflashState(false);
				}
			});
			mAct.pauseReflashState(true);
			mGeneratorFaultDialog2.show();
		}
	}

	public void showGeneratorFaultDialog3(int nErrorId) {
		if (mAct != null && mGeneratorFaultDialog2 == null) {
			// Builds text through the String overload, e.g. nErrorId 42 gives "Error Code = 42",
			// and otherwise behaves like showGeneratorFaultDialog2.
			String strMsg = String.format("Error Code = %d", nErrorId);
			mGeneratorFaultDialog2 = showAlertDialog(strMsg);

			Button btnDismiss = (Button) mGeneratorFaultDialog2.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SysgptCommand command = SysgptCommand.getInstance();
					command.OverCurentPowerOff((byte) 7);
					mGeneratorFaultDialog2.dismiss();
					mGeneratorFaultDialog2 = null;
					mAct.pauseReflashState(false);
				}
			});
			mAct.pauseReflashState(true);
			mGeneratorFaultDialog2.show();
		}
	}
	public void closeGeneratorFaultDialog2() {
		if (mGeneratorFaultDialog2 != null && mGeneratorFaultDialog2.isShowing()) {
			mGeneratorFaultDialog2.dismiss();
			mGeneratorFaultDialog2 = null;
			mAct.pauseReflashState(false);
		}
	}
	public void showBcmNotConnectDialog() {
		if (mAct != null && mBcmConnectDialog == null) {
			// Plain notice with no command and no refresh pause.
			mBcmConnectDialog = showAlertDialog(R.string.BCMnotConnected);;
	
			Button btnDismiss = (Button) mBcmConnectDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mBcmConnectDialog.dismiss();
					mBcmConnectDialog = null;
				}
			});
			mBcmConnectDialog.show();
		}
	}

	/**
	 * 水加熱機アラート・ダイアログを表示する。
	 */
	public void showWaterHeaterDialog() {
		if (mAct != null && mWaterAlertDialog == null) {
			// Dismiss sends code 3, restores the heater button background, clears
			// ControlPanel.sbHeaterState, waits 100 ms, calls MainActivity.updateState, and then
			// resumes refresh.
			mWaterAlertDialog = showAlertDialog(R.string.CheckWaterHeater);
	
			Button btnDismiss = (Button) mWaterAlertDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mWaterAlertDialog != null) {
						mWaterAlertDialog.dismiss();
						mWaterAlertDialog = null;
					}

					SysgptCommand command = SysgptCommand.getInstance();
					command.OverCurentPowerOff((byte) 3);
					// 水加熱機のボタンを検索する。
					Button btnHeater = (Button) mAct.findViewById(R.id.btnWaterHeater);
					// The heater button is looked up in the current activity and may be absent
					// there, so it is only restyled when found.
					if (btnHeater != null) {
						// ボタンの背景を変更する。
						btnHeater.setBackgroundResource(R.drawable.btn_black_bk_hover);
					}
					// スイッチ・フラグを UNCHECK に変更する。
					ControlPanel.sbHeaterState = false;
					
					try {
						Thread.sleep(100);
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// ステータスを反映させる。
					MainActivity.updateState();
					
					mAct.pauseReflashState(false);
				}
			});
			mAct.pauseReflashState(true);
			mWaterAlertDialog.show();
		}
	}

	/**
	 * 水加熱機アラート・ダイアログを閉じる。
	 */
	public void closeWaterHeaterDialog() {
		if (mWaterAlertDialog != null) {
			mWaterAlertDialog.dismiss();
			mWaterAlertDialog = null;
			mAct.pauseReflashState(false);
		}
	}

	public void showMotorOverDialog(byte byId) {
		// No mAct check here; the String overload performs it. Id 0 maps to setup function 10 and
		// id 1 maps to 11; any other id looks up function 0.
		if (mMotorAlertDialog == null) {
			int nSetupId = 0;
			switch (byId) {
			case 0:
				nSetupId = SysgptSetup.ID_AWNING1;
				break;
				
			case 1:
				nSetupId = SysgptSetup.ID_AWNING2;
				break;

			default:
				break;
			}
			Function fun = SysgptSetup.getFunction(nSetupId);
			// The state is set even when no function is found, so a failed lookup shows nothing
			// but still changes the code a later dismiss sends.
			mbyState = 1;
			if (fun != null) {
				showMotorOverDialog(fun.getName());
			}
		}
	}

	public void showMotorSlideOverDialog(byte byId) {
		if (mMotorAlertDialog == null) {
			// Ids 2 and 3 map to 32 and 31, and ids 4 to 8 map to 13 to 17; for example, byId 5
			// looks up function 14. Unknown ids look up function 0.
			int nSetupId = 0;
			switch (byId) {
			case 2:
				nSetupId = SysgptSetup.ID_REAR_LANDING_JACK;
				break;
			case 3:
				nSetupId = SysgptSetup.ID_FRONT_LANDING_JACK;
				break;
			case 4:
				nSetupId = SysgptSetup.ID_ELECTRIC_SLIDE1;
				break;
			case 5:
				nSetupId = SysgptSetup.ID_SLIDE2;
				break;
			case 6:
				nSetupId = SysgptSetup.ID_SLIDE3;
				break;
			case 7:
				nSetupId = SysgptSetup.ID_SLIDE4;
				break;
			case 8:
				nSetupId = SysgptSetup.ID_SLIDE5;
				break;
			default:
				break;
			}
			Function fun = SysgptSetup.getFunction(nSetupId);
			mbyState = 2;
			if (fun != null) {
				showMotorOverDialog(fun.getName());
			}
		}
	}

	public void showMotorOverDialog(String strID) {
		if (mAct != null && mMotorAlertDialog == null) {
			// The dialog is built with the water-heater text and then retitled, so the user sees
			// the function name, a newline, and the OverCurrent text, e.g. "<name>\n<over-current
			// message>".
			mMotorAlertDialog = showAlertDialog(R.string.CheckWaterHeater);
			
			String strMsg = mAct.getResources().getString(R.string.OverCurrent);
			String strTitle = strID + "\n" + strMsg;
			
			TextView txtTitle = (TextView) mMotorAlertDialog.findViewById(R.id.txtAlertTitle);
			txtTitle.setText(strTitle);
	
			Button btnDismiss = (Button) mMotorAlertDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SysgptCommand command = SysgptCommand.getInstance();
					// Sends whatever mbyState holds at click time (1 or 2), not the value it had
					// when the dialog opened.
					command.OverCurentPowerOff(mbyState);
					mMotorAlertDialog.dismiss();
					mMotorAlertDialog = null;
					mAct.pauseReflashState(false);
				}
			});
			mAct.pauseReflashState(true);
			mMotorAlertDialog.show();
		}
	}

	public void closeMotorOverDialog() {
		// Closes on a non-null field alone, then resumes refresh.
		if (mMotorAlertDialog != null) {
			mMotorAlertDialog.dismiss();
			mMotorAlertDialog = null;
			mAct.pauseReflashState(false);
		}
	}

	public void showMotorStopDialog() {
		if (mAct != null && mMotorStopDialog == null) {
			mMotorStopDialog = showAlertDialog(R.string.MotorStop);
	
			Button btnDismiss = (Button) mMotorStopDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SysgptCommand command = SysgptCommand.getInstance();
					// Motor-stop alerts send code 4 on dismiss and pause refresh while open.
					command.OverCurentPowerOff((byte) 4);
					mMotorStopDialog.dismiss();
					mMotorStopDialog = null;
					mAct.pauseReflashState(false);
				}
			});
			mAct.pauseReflashState(true);
			mMotorStopDialog.show();
		}
	}

	public void closeMotorStopDialog() {
		if (mMotorStopDialog != null) {
			mMotorStopDialog.dismiss();
			mMotorStopDialog = null;
			mAct.pauseReflashState(false);
		}
	}

	public void showSystemBusyDialog() {
		if (mAct != null && mSystemBusyDialog == null) {
			// Plain notice, with no command and no refresh pause; it has no close method, so only
			// its button clears it.
			mSystemBusyDialog = showAlertDialog(R.string.SystemBusy);
	
			Button btnDismiss = (Button) mSystemBusyDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSystemBusyDialog.dismiss();
					mSystemBusyDialog = null;
				}
			});
			mSystemBusyDialog.show();
		}
	}

	public void showSystemOverCurrentDialog() {
		if (mAct != null && mSystemOverCurrentDialog == null) {
			// Also a plain notice: no command is sent and refresh is not paused.
			mSystemOverCurrentDialog = showAlertDialog(R.string.SystemOverCurrent);
	
			Button btnDismiss = (Button) mSystemOverCurrentDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mSystemOverCurrentDialog.dismiss();
					mSystemOverCurrentDialog = null;
				}
			});
			mSystemOverCurrentDialog.show();
		}
	}

	public void showInputAlertDialog(int nNumber, String strMsg) {
		// Each index from 0 to 7 can hold its own open dialog, so several input alerts can be
		// shown at once.
		if (mAct != null && mInputAlertDialog[nNumber] == null) {
			mTmpNumber = nNumber;
			mInputAlertDialog[mTmpNumber] = showAlertDialog(strMsg);
	
			Button btnDismiss = (Button) mInputAlertDialog[mTmpNumber].findViewById(R.id.btnDismiss);
			// The index is stored on the button itself so the shared listener code knows which
			// slot to dismiss.
			btnDismiss.setTag(mTmpNumber);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer nNumber = (Integer) v.getTag();
					mInputAlertDialog[nNumber].dismiss();
					mInputAlertDialog[nNumber] = null;
					SysgptCommand command = SysgptCommand.getInstance();
					// The code sent is the index plus 32, e.g. index 3 sends 35; refresh is never
					// paused for input alerts.
					command.OverCurentPowerOff((byte)(nNumber + 32));
				}
			});
			mInputAlertDialog[mTmpNumber].show();
		}
	}

	public void closeInputAlertDialog(int nNumber) {
		if (mInputAlertDialog[nNumber] != null) {
			mInputAlertDialog[nNumber].dismiss();
			mInputAlertDialog[nNumber] = null;
		}
	}

	public void showAutoGeneratorDialog() {
		if (mAct != null && mAutoGenerator == null) {
			// Dismissing sends code 10 after clearing the field; showing does not pause refresh,
			// though closeAutoGeneratorDialog calls pauseReflashState(false).
			mAutoGenerator = showAlertDialog(R.string.AutoGenStart);
	
			Button btnDismiss = (Button) mAutoGenerator.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mAutoGenerator.dismiss();
					mAutoGenerator = null;
					SysgptCommand command = SysgptCommand.getInstance();
					command.OverCurentPowerOff((byte) 10);
				}
			});
			mAutoGenerator.show();
		}
	}
	public void closeAutoGeneratorDialog() {
		if (mAutoGenerator != null) {
			mAutoGenerator.dismiss();
			mAutoGenerator = null;
			mAct.pauseReflashState(false);
		}
	}
	public void showAutoGeneratorWarningDialog() {
		if (mAct != null && mAutoGeneratorWarningDialog == null) {
			// Plain notice with no command, no refresh pause and no close method.
			mAutoGeneratorWarningDialog = showAlertDialog(R.string.AutoGeneratorWarning);
	
			Button btnDismiss = (Button) mAutoGeneratorWarningDialog.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mAutoGeneratorWarningDialog.dismiss();
					mAutoGeneratorWarningDialog = null;
				}
			});
			mAutoGeneratorWarningDialog.show();
		}
	}

	public void showAutoGeneratorErrorDialog() {
		if (mAct != null && mAutoGeneratorError == null) {
			// Same generator stop and CheckGenerator text as showGeneratorDialog, but it uses a
			// separate field and sends code 11 on dismiss.
			try {
				MainActivity act = (MainActivity) mAct;
				if (act != null) {
					act.stopGeneratorControl();
				}
			} catch (Exception e) {
			}

			mAutoGeneratorError = showAlertDialog(R.string.CheckGenerator);

			Button btnDismiss = (Button) mAutoGeneratorError.findViewById(R.id.btnDismiss);
			btnDismiss.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SysgptCommand command = SysgptCommand.getInstance();
					command.OverCurentPowerOff((byte) 11);
					mAutoGeneratorError.dismiss();
					mAutoGeneratorError = null;
					mAct.pauseReflashState(false);
				}
			});
			mAct.pauseReflashState(true);
			mAutoGeneratorError.show();
		}
	}

	public void closeAutoGeneratorErrorDialog() {
		// Only a showing dialog is closed and cleared; refresh resumes only in that case.
		if (mAutoGeneratorError != null && mAutoGeneratorError.isShowing()) {
			mAutoGeneratorError.dismiss();
			mAutoGeneratorError = null;
			mAct.pauseReflashState(false);
		}
	}
	@SuppressLint("InflateParams")
	protected Dialog showAlertDialog(int nMsgId) {
		Dialog CustomDialog = new Dialog(mAct, R.style.MyDialog);
		Window window = CustomDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		// Android requires requestFeature before setContentView, so this call must stay above the
		// layout being set.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(mAct);
		View verifyView = null;
		// レイアウトはハードウェア・バージョンによって切り替える。
		switch(SysgptSetup.getHWVersion()) {
		case SysgptSetup.VERSION_JRVCS1:
		case SysgptSetup.VERSION_JRVCS2:
			verifyView = inflater.
					inflate(R.layout.dialog_alert, null);
			break;
		case SysgptSetup.VERSION_JRVCS105:
			verifyView = inflater.
					inflate(R.layout.dialog_alert_105, null);
			break;
		default:
			break;
		}
		CustomDialog.setContentView(verifyView);

		TextView txtTitle = (TextView) CustomDialog.findViewById(R.id.txtAlertTitle);
		txtTitle.setText(nMsgId);
		// Making the dialog non-cancelable blocks the back key and outside touches, leaving the
		// dismiss button and the close methods as the only ways to close it, so each field is
		// cleared correctly.
		CustomDialog.setCancelable(false);
		CustomDialog.setCanceledOnTouchOutside(false);
		return CustomDialog;
	}

	@SuppressLint("InflateParams")
	protected Dialog showAlertDialog(String strMsgId) {
		Dialog CustomDialog = new Dialog(mAct, R.style.MyDialog);
		Window window = CustomDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(mAct);
		View verifyView = null;
		switch(SysgptSetup.getHWVersion()) {
		case SysgptSetup.VERSION_JRVCS1:
		case SysgptSetup.VERSION_JRVCS2:
			verifyView = inflater.
					inflate(R.layout.dialog_alert, null);
			break;
		case SysgptSetup.VERSION_JRVCS105:
			verifyView = inflater.
					inflate(R.layout.dialog_alert_105, null);
			break;
		default:
			break;
		}
		CustomDialog.setContentView(verifyView);

		TextView txtTitle = (TextView) verifyView.findViewById(R.id.txtAlertTitle);
		txtTitle.setText(strMsgId);
		CustomDialog.setCancelable(false);
		CustomDialog.setCanceledOnTouchOutside(false);
		return CustomDialog;
	}
}
