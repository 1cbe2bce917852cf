/*
 * Runs a maintenance screen that shows the app, floor plan, BCM and DC firmware versions and
 * offers app and BCM updates, data clearing and log export. Both updates scan the /udisk folder,
 * sort matching filenames and offer the last one in a confirm dialog built by showCustomDialog.
 * The BCM update switches the BCM to its bootloader and starts a BcmUpdateTask. mUpdateProg then
 * polls that task on mHandler every 5 seconds until it reports 100, and updateBCMFinish ends the
 * update. Log export writes logcat.txt to external storage and copies it and the log_ text files
 * to /udisk. onResume refreshes every label through checkState, and the activity registers itself
 * with SysgptSetup in onCreate and clears that in onDestroy.
 */
package com.elsalia.dc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.bt.BcmUpdateTask;
import com.elsalia.bt.DCControl;
import com.elsalia.bt.SysgptCommand;
import com.elsalia.bt.SystemLog;
import com.elsalia.function.PasscodeDlg;
import com.elsalia.function.SysgptSetup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This is the class to maintain APP and DC
 */
public class MaintainActivity extends BaseSetupActivity {
	// search the path in the flash in DC
	public static final String APPPATH = "/udisk";
	public static final String APPPATH2 = "mmt/udisk";

	private TextView mtxtVersion;

	private PasscodeDlg mdlgPasscode;

	/**
	 * Holds only the bare filename chosen in doAppUpdate; the OK handler builds the full path by
	 * prefixing APPPATH and a slash.
	 */
	private String mAppFileName;
	private String mBcmFileName;
	/**
	 * Stays null until a BCM update is confirmed; mUpdateProg polls it and updateBCMFinish reads
	 * its result, so it must be set before polling reaches 100.
	 */
	private BcmUpdateTask mUpdateTask = null;
	/**
	 * Created by onCreateDialog for id 1 when showDialog(1) runs; mUpdateProg writes progress 0 to
	 * 100 into it.
	 */
	private ProgressDialog mDialog = null;
	/**
	 * Kept in a field so the Dismiss button's listener can close the same alert that
	 * builder.show() returned.
	 */
	private AlertDialog mAlertDialog;

	private Button mbtnBcmSelect;
	private Button mbtnFloorPlan;
	private Button mbtnAppUpdate;
	private Button mbtnBcmUpdate;
	private Button mbtnDCUpdate;
	private Button mbtnExport;
	private Button mbtnAdmin;
	private TextView mtxtBcm;
	private TextView mtxtDCVersion;

	private Button mbtnClearData;

	/**
	 * Created in the BCM OK handler just before the first post; updateBCMFinish reuses it to
	 * schedule finishFirmware.
	 */
	private Handler mHandler;
	/**
	 * Wait dialog shown after a successful BCM update; finishFirmware closes it and resets the
	 * field.
	 */
	private ProgressDialog mProgDialog = null;;

	/**
	 * Each run either reschedules itself 5000 ms later or, once the task reports 100, calls
	 * updateBCMFinish and stops rescheduling. Example: progress 40 sets the bar to 40 and checks
	 * again 5 s later.
	 */
	private Runnable mUpdateProg = new Runnable() {
		@Override
		public void run() {
			// Until a task is assigned there is nothing to read, so the poll only reschedules
			// itself.
			if (mUpdateTask == null) {
				mHandler.postDelayed(mUpdateProg, 5000);
				return;
			}

			int nProgress = mUpdateTask.getProgress();
			if (nProgress == 100) {
				updateBCMFinish();
			} else {
				mDialog.setProgress(nProgress);
				mHandler.postDelayed(mUpdateProg, 5000);
			}
		}
	};

	private Runnable finishFirmware = new Runnable() {
		@Override
		public void run() {
			// Close the wait dialog shown after a successful BCM update.
			if (mProgDialog != null) {
				mProgDialog.dismiss();
				mProgDialog = null;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// VERSION_JRVCS105 gets the small layout, and views looked up later may be absent from one
		// of the two layouts.
		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
			setContentView(R.layout.activity_maintain_small);
		} else {
			setContentView(R.layout.activity_maintain);
		}
		
		// Lets other code reach this activity through SysgptSetup while it exists; onDestroy sets
		// it back to null.
		SysgptSetup.setMaintainAct(this);

		mbtnBcmSelect = (Button) findViewById(R.id.btnBcmSelect);
		mbtnFloorPlan = (Button) findViewById(R.id.btnFloorPlan);
		mbtnAppUpdate = (Button) findViewById(R.id.btnAppUpdate);
		mbtnBcmUpdate = (Button) findViewById(R.id.btnBcmUpdate);
		mbtnDCUpdate = (Button) findViewById(R.id.btndcUpdate);
		mbtnExport = (Button) findViewById(R.id.btnExportLog);
		mbtnAdmin = (Button) findViewById(R.id.btnAdmin);
		
		ScrollView scroll = (ScrollView)findViewById(R.id.scrollAll);
		if (scroll != null) {
			scroll.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		}

		// The select button is null-checked because a layout may omit it; the buttons below are
		// used without a check, so both layouts need them.
		if (mbtnBcmSelect != null) {			
			mbtnBcmSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent newAct = new Intent();
					newAct.setClass(MaintainActivity.this, BcmListActivity.class);
					// Request code 0 is ignored later; onActivityResult reacts only to result code
					// 99.
					mAct.startActivityForResult(newAct, 0);
				}
			});
		}

		mbtnFloorPlan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DCControl dc = DCControl.getInstance();
				// The floor plan list needs a live BCM connection, otherwise only a toast appears.
				if (!dc.isBCMConnected()) {
					Toast.makeText(mAct,
							"Need BCM connected", Toast.LENGTH_LONG).show();
				} else {
					Intent newAct = new Intent();
					newAct.setClass(MaintainActivity.this,
							FloorPlanListActivity.class);
					startActivity(newAct);
				}
			}
		});		

		mbtnClearData = (Button) findViewById(R.id.btnMaintainTool);
		mbtnClearData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemLog.addLog(false, "DC", "Clear All data");
				doClearAllData();
			}
		});

		mbtnAppUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling blocks repeat taps while the flow runs; doAppUpdate re-enables it when
				// no file is found and in the dialog's OK and Cancel handlers.
				v.setEnabled(false);
				SystemLog.addLog(false, "DC", "App Update");
				doAppUpdate();
			}
		});

		mbtnBcmUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On a started update the button stays disabled until updateBCMFinish re-enables
				// it.
				v.setEnabled(false);
				SystemLog.addLog(false, "DC", "BCM Update");
				doBcmUpdate();
			}
		});

		mbtnDCUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PackageManager packageManager = getPackageManager();
				// Launches a separate firmware-update app by package name; if it is not installed,
				// the tap does nothing and nothing is logged.
				Intent LaunchIntent = packageManager
						.getLaunchIntentForPackage("com.android.fwupdate");
				if (LaunchIntent != null) {
					SystemLog.addLog(false, "DC", "DC Update");
					LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(LaunchIntent);
				}
			}
		});

		mbtnExport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExportLogfile();
			}
		});

		mbtnAdmin.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View v) {
				DCControl dc = DCControl.getInstance();
				// Admin setup needs the BCM. VERSION_JRVCS105 opens SetupPasscodeActivity with
				// extra type "admin", and other versions show a PasscodeDlg in admin mode.
				if (dc.isBCMConnected()) {
					if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
						Bundle bundle = new Bundle();
						bundle.putString("type", "admin");
						Intent newAct = new Intent();
						newAct.setClass(mAct, SetupPasscodeActivity.class);
						newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						newAct.putExtras(bundle);
						mAct.startActivity(newAct);
					} else {
						mdlgPasscode = new PasscodeDlg(mAct);
						mdlgPasscode.setMode("admin");
						mdlgPasscode.init();
					}
				} else {
					Toast.makeText(mAct, "Need BCM Connected", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105) {
			initSmallVersionBtn();
		}

		// VERSION_JRVCS2 hides the BCM device row entirely.
		if(SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS2) {
			LinearLayout layoutDevice = (LinearLayout)findViewById(R.id.layoutBcmDevice);
			layoutDevice.setVisibility(LinearLayout.GONE);
		}
	}
	
	@Override
	protected void initSmallVersionBtn() {
		super.initSmallVersionBtn();
		
		// Removes any click listener from the maintain button after base setup, so tapping it on
		// this screen triggers no action.
		ImageButton chkMaintain = (ImageButton)findViewById(R.id.chkMaintain);
		chkMaintain.setOnClickListener(null);
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Refreshing on every resume keeps the labels current after returning from child screens
		// or the system installer.
		checkState();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SysgptSetup.setMaintainAct(null);
	}

	/**
	 * Rewrites only the BCM label from the version SysgptSetup currently stores, without sending a
	 * new query as getBcmVersion does.
	 */
	public void update() {
		mtxtBcm = (TextView) findViewById(R.id.txtBcmVersion);
		String strBCM = SysgptSetup.getFirmwareVersion();
		String strFirmware = String.format("BCM Version:  %s", strBCM);
		mtxtBcm.setText(strFirmware);
	}

	private void checkState() {
		getBcmDevice();
		getAppVersion();
		getFloorPlanName();
		getBcmVersion();
		getDCVersion();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 99 is handled: this screen finishes, the exit flag is set and
		// MainActivity is brought forward with CLEAR_TOP. The request code is not checked.
		switch (resultCode) {
		case 99:
			finish();
			SysgptSetup.setExit(true);
			Intent intent = new Intent();
			intent.setClass(MaintainActivity.this,
					MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
	}

	private void getBcmDevice() {
		TextView txtDevice = (TextView)findViewById(R.id.txtBcmDevice);
		
		DCControl dc = DCControl.getInstance();
		String strAddress = dc.getBCMAddress();
		// With no address the label keeps whatever text the layout gave it.
		if (strAddress != null) {
			String strDevice = String.format("BCM Device: %s", strAddress);
			txtDevice.setText(strDevice);
		}
	}
	
	private void getAppVersion() {
		PackageInfo pInfo = null;
		try {
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String strVersion;
		if (pInfo != null) {
			strVersion = pInfo.versionName;
		} else {
			strVersion = "0.0";
		}

		mtxtVersion = (TextView) findViewById(R.id.txtAppVersion);
		String strVer = String.format("App Version:  %s", strVersion);
		mtxtVersion.setText(strVer);
	}

	private void getFloorPlanName() {
		String strFloorPlan;
		// Mode 0 is MODE_PRIVATE; "N/A" shows until a name is saved, and ClearAllData wipes this
		// same file.
		SharedPreferences mSetting = mAct.getSharedPreferences(
				"FloorPlanSetting", 0);
		strFloorPlan = mSetting.getString("FloorPlanName",
				"N/A");

		TextView txtFloorPlan = (TextView) findViewById(R.id.txtFloorPlan);
		String strText;
		strText = String.format("Floor Plan:  %s", strFloorPlan);
		txtFloorPlan.setText(strText);
	}

	private void getBcmVersion() {
		DCControl dc = DCControl.getInstance();
		// A version query is sent only while connected. The label is then filled from
		// SysgptSetup's stored value, not from a return value of this call.
		if (dc.isBCMConnected()) {
			SysgptCommand command = SysgptCommand.getInstance();
			if (command != null) {
				command.getFirmwareVersion();
			}
		}

		mtxtBcm = (TextView) findViewById(R.id.txtBcmVersion);
		String strBCM = SysgptSetup.getFirmwareVersion();
		String strFirmware = String.format("BCM Version:  %s", strBCM);
		mtxtBcm.setText(strFirmware);
	}
	
	private void getDCVersion() {
		mtxtDCVersion = (TextView) findViewById(R.id.txtdcfirmVersion);
		// Build.DISPLAY is the device's build display string.
		String strDC = Build.DISPLAY;
		String strFirmware = String.format("DC Version:  %s", strDC);
		mtxtDCVersion.setText(strFirmware);
	}

	private void doAppUpdate() {
		File fDir = new File(APPPATH);

		// listFiles returns null when the folder is missing or unreadable, which is treated the
		// same as no update file.
		File[] file = fDir.listFiles();
		if (file == null) {
			Toast.makeText(this, "Update file does not exist.",
					Toast.LENGTH_LONG).show();
			mbtnAppUpdate.setEnabled(true);
		} else {
			// Collect the app package filenames into the list.
			final ArrayList<String> lstFile = new ArrayList<String>();
			for (int i = 0; i < file.length; i++) {
				String strFilename = file[i].getName();
				// The name must start with JRVCS-AP and contain "apk" anywhere. Example:
				// "JRVCS-AP_2.apk" is taken, but "old_JRVCS-AP.apk" is not because indexOf returns
				// 4, not 0.
				if (strFilename.indexOf("JRVCS-AP") == 0) {
					if (strFilename.contains("apk")) {
						lstFile.add(strFilename);
					}
				}
			}

			if (lstFile.isEmpty()) {
				Toast.makeText(this, "Update file does not exist.",
						Toast.LENGTH_LONG).show();
				mbtnAppUpdate.setEnabled(true);
			} else {
				// Sort the list by filename so the last entry is the newest
				Collections.sort(lstFile, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return lhs.compareTo(rhs);
					}
				});

				// Show the dialog to update the APP
				final Dialog dialogBase = showCustomDialog(R.layout.dialog_save);

				// Get the handle of the controls in the dialog
				final TextView txtTitle = (TextView) dialogBase
						.findViewById(R.id.btnTitle);
				final Button btnOK = (Button) dialogBase
						.findViewById(R.id.btnSaveOK);
				final Button btnCancel = (Button) dialogBase
						.findViewById(R.id.btnSaveCancel);

				// The last entry after sorting is the one offered and installed.
				mAppFileName = lstFile.get(lstFile.size() - 1);
				String strMsg = String.format("Update %s ?", mAppFileName);
				txtTitle.setText(strMsg);

				btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogBase.dismiss();
						// The button is re-enabled before the install begins, since this handler
						// ends the flow either way.
						mbtnAppUpdate.setEnabled(true);

						try {
							PackageInfo packageInfo = getPackageManager()
									.getPackageInfo(getPackageName(), 0);
							// If the running app's versionName equals "99.99", the apk is
							// installed by a pm shell command with -r (replace) and -d (allow
							// downgrade). Otherwise the apk is handed to the system installer
							// through an ACTION_VIEW intent with the package-archive MIME type.
							if (packageInfo.versionName.equals("99.99")) {
								String strFilename = APPPATH + "/"
										+ mAppFileName;
								String[] strCommand = { "pm", "install", "-r",
										"-d", strFilename };
								Process process = Runtime.getRuntime().exec(
										strCommand);

								BufferedReader bufferedReader = new BufferedReader(
										new InputStreamReader(process
												.getInputStream()));
								BufferedReader bufferedReader2 = new BufferedReader(
										new InputStreamReader(process
												.getErrorStream()));

								String strLine;
								// Standard output is read to its end before standard error; each
								// line of both goes to the debug log.
								while ((strLine = bufferedReader
										.readLine()) != null) {
									Log.d("Shell Input", strLine);
								}
								while ((strLine = bufferedReader2
										.readLine()) != null) {
									Log.d("Shell Error", strLine);
								}

								// Finish the old activities and then start
								// the new activity.
								SysgptSetup.setExit(true);
								Intent intent = new Intent();
								intent.setClass(MaintainActivity.this,
										MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else {
								String strFilename = APPPATH + "/"
										+ mAppFileName;
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setDataAndType(
										Uri.fromFile(new File(strFilename)),
										"application/vnd.android.package-archive");
								startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogBase.dismiss();
						mbtnAppUpdate.setEnabled(true);
					}
				});
				dialogBase.show();
			}
		}
	}

	/**
	 * Asks for confirmation. OK clears all preferences, resets the BCM with Reset(0) when it is
	 * connected, sets the exit flag and returns to MainActivity.
	 */
	private void doClearAllData() {
		// Show the dialog to confirm clearing all data
		final Dialog dialogBase = showCustomDialog(R.layout.dialog_save);

		// Get the handle of the controls in the dialog
		final TextView txtTitle = (TextView) dialogBase
				.findViewById(R.id.btnTitle);
		final Button btnOK = (Button) dialogBase.findViewById(R.id.btnSaveOK);
		final Button btnCancel = (Button) dialogBase
				.findViewById(R.id.btnSaveCancel);

		String strMsg = String.format("Clear All Data?");
		txtTitle.setText(strMsg);

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogBase.dismiss();

				ClearAllData();
				// mDC is the base class's DCControl handle.
				if (mDC.isBCMConnected()) {
					SysgptCommand.getInstance().Reset((byte)0);
				}
				
				SysgptSetup.setExit(true);
				Intent intent = new Intent();
				intent.setClass(MaintainActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogBase.dismiss();
			}
		});
		dialogBase.show();
	}

	/**
	 * Clears five named preference files plus the default preferences. commit() writes
	 * synchronously, so the data is cleared before the caller starts MainActivity.
	 */
	private void ClearAllData() {
		// Clear the named preference files
		ClearItemData("FunctionSettingFile");
		ClearItemData("FunctionFloorPlan");
		ClearItemData("FloorPlanSetting");
		ClearItemData("DCSetting");
		ClearItemData("LOGFILE");

		// Clear the default preferences
		SharedPreferences defaultSP = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor1 = defaultSP.edit();
		editor1.clear();
		editor1.commit();
	}

	private void ClearItemData(String strItem) {
		// Mode 0 is MODE_PRIVATE; getSharedPreferences creates a missing file, so clearing a name
		// that was never used just leaves it empty.
		SharedPreferences settings = getSharedPreferences(strItem, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	private void doBcmUpdate() {
		File fDir = new File(APPPATH);

		File[] file = fDir.listFiles();
		DCControl dc = DCControl.getInstance();
		// The connection is checked before the folder, so a disconnected BCM reports that first
		// even when files exist.
		if (!dc.isBCMConnected()) {
			Toast.makeText(this, "Need to connect with BCM.",
					Toast.LENGTH_LONG).show();
			mbtnBcmUpdate.setEnabled(true);
		} else if (file == null) {
			Toast.makeText(this, "Update file does not exist.",
					Toast.LENGTH_LONG).show();
			mbtnBcmUpdate.setEnabled(true);
		} else {
			// Collect the BCM firmware filenames for this hardware into the list.
			final ArrayList<String> lstFile = new ArrayList<String>();
			// The filename tag follows the hardware version, so only firmware named for this
			// unit's version is offered.
			int nVersion = SysgptSetup.getHWVersion();
			String strVersionTag = null;
			switch(nVersion) {
				case SysgptSetup.VERSION_JRVCS1:
					strVersionTag = "JRVCS1-CM";
					break;
				case SysgptSetup.VERSION_JRVCS105:
					strVersionTag = "JRVCS105-CM";
					break;
				case SysgptSetup.VERSION_JRVCS2:
					strVersionTag = "JRVCS2-CM";
					break;
			}
			
			for (int i = 0; i < file.length; i++) {
				String strFilename = file[i].getName();
				// The name must contain the tag and "bin" anywhere in it, e.g. "JRVCS2-CM_3.bin"
				// on VERSION_JRVCS2.
				if (strFilename.contains(strVersionTag)) {
					if (strFilename.contains("bin")) {
						lstFile.add(strFilename);
					}
				}
			}
			if (lstFile.isEmpty()) {
				Toast.makeText(this, "Update file does not exist.",
						Toast.LENGTH_LONG).show();
				mbtnBcmUpdate.setEnabled(true);
			} else {
				// Sort the list by filename so the last entry is the newest
				Collections.sort(lstFile, new Comparator<String>() {
					@Override
					public int compare(String lhs, String rhs) {
						return lhs.compareTo(rhs);
					}
				});

				// Show the dialog to update the BCM
				final Dialog dialogBase = showCustomDialog(R.layout.dialog_save);

				// Get the handle of the controls in the dialog
				final TextView txtTitle = (TextView) dialogBase
						.findViewById(R.id.btnTitle);
				final Button btnOK = (Button) dialogBase
						.findViewById(R.id.btnSaveOK);
				final Button btnCancel = (Button) dialogBase
						.findViewById(R.id.btnSaveCancel);

				// The last name in sorted order is the one flashed; see the doAppUpdate sort for
				// how names order.
				mBcmFileName = lstFile.get(lstFile.size() - 1);
				String strMsg = String.format("Update %s ?", mBcmFileName);
				txtTitle.setText(strMsg);

				btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogBase.dismiss();

						String strFilename = APPPATH + "/" + mBcmFileName;
						File updatefile = new File(strFilename);
						// Accepted sizes run from 10240 to 30720 bytes inclusive. For example,
						// 20000 bytes passes and 9000 bytes is rejected. A missing file reports
						// length 0 and is rejected too.
						if (updatefile.length() < 10 * 1024
								|| updatefile.length() > 30 * 1024) {
							Toast.makeText(mAct, "Update file is incorrect",
									Toast.LENGTH_LONG).show();
							mbtnBcmUpdate.setEnabled(true);
						} else {
							// The screen-off timer and state refresh are paused for the whole
							// update and restored in updateBCMFinish. The BCM is switched to its
							// bootloader before the task starts sending the file.
							mAct.stopScreenOFFTimer(true);
							mAct.pauseReflashState(true);

							SysgptCommand command = SysgptCommand.getInstance();
							command.ChangeToBootloader();

							// showDialog calls onCreateDialog only the first time for an id, so
							// mDialog is built once and reused on later updates.
							showDialog(1);
							mUpdateTask = new BcmUpdateTask(
									SysgptCommand.getInstance());
							mUpdateTask.setFileName(strFilename);
							mUpdateTask.execute(0);
							mHandler = new Handler();
							// Polling starts 5 s after the task, matching the interval mUpdateProg
							// keeps.
							mHandler.postDelayed(mUpdateProg, 5000);
						}
					}
				});

				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogBase.dismiss();
						mbtnBcmUpdate.setEnabled(true);
					}
				});
				dialogBase.show();
			}
		}
	}

	/**
	 * Id 1 builds a horizontal progress dialog with a range of 0 to 100 that an outside tap cannot
	 * close. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			this.mDialog = new ProgressDialog(this);

			this.mDialog.setTitle("BCM Update");
			this.mDialog.setMessage("Progress ...");
			this.mDialog.setMax(100);
			this.mDialog.setCanceledOnTouchOutside(false);
			this.mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog = this.mDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Called from mUpdateProg when progress hits 100. It cancels the task if needed, closes the
	 * progress bar and restores the button, timer and refresh state.
	 */
	private void updateBCMFinish() {
		if (!mUpdateTask.isCancelled()) {
			mUpdateTask.cancel(true);
		}

		mDialog.dismiss();

		mbtnBcmUpdate.setEnabled(true);
		mAct.stopScreenOFFTimer(false);
		mAct.pauseReflashState(false);

		int nResult = mUpdateTask.getResult();
		// A result of 1 shows a failure alert. Any other result shows a wait dialog that
		// finishFirmware closes 20000 ms later.
		if (nResult == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					mAct);
			builder.setTitle("BCM Update Failed");
			builder.setMessage("Update Failed, Contact Support Staff.");
			builder.setPositiveButton("Dismiss",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							mAlertDialog.dismiss();
						}
					});
			mAlertDialog = builder.show();
		} else {
			mProgDialog = ProgressDialog.show(this,
					"BCM Update...", "Wait for firmware update.");
			mProgDialog.show();
			
			SystemLog.addLog(false, "DC", "BCM Update successed");
			mHandler.postDelayed(finishFirmware, 20000);
		}
	}

	@SuppressWarnings("deprecation")
	private void ExportLogfile() {
		// Flushing SystemLog first makes the log files on disk current before they are listed and
		// copied.
		SystemLog.allWrite();
		
		File fDir = Environment.getExternalStorageDirectory();
		File[] file = fDir.listFiles();
		if (file == null) {
			Toast.makeText(this, "log file does not exist.",
					Toast.LENGTH_LONG).show();
		} else {
			// Collect the log filenames into the list.
			final ArrayList<String> lstFile = new ArrayList<String>();
			for (int i = 0; i < file.length; i++) {
				String strFilename = file[i].getName();
				// Takes files in the external storage root whose names contain both "log_" and
				// "txt".
				if (strFilename.contains("log_")) {
					if (strFilename.contains("txt")) {
						lstFile.add(strFilename);
					}
				}
			}

			if (lstFile.isEmpty()) {
				Toast.makeText(this, "log file does not exist.",
						Toast.LENGTH_LONG).show();
			} else {
				// logcat.txt is written before the copy loop, so it exists by the time it is
				// copied at the end.
				exportLogcat();
				
				boolean bFinish = true;
				for (int i = 0; i < lstFile.size(); i++) {
					String strOldFile = Environment.getExternalStorageDirectory() + "/";
					strOldFile += lstFile.get(i);
					String strnewFile = APPPATH + "/" + lstFile.get(i);

					// A failed copy shows a toast but the loop continues with the rest. logcat.txt
					// is copied only if every log file copied.
					if (!copyFile(strOldFile, strnewFile)) {
						bFinish = false;
						Toast.makeText(this, "Export log file is error",
								Toast.LENGTH_SHORT).show();
					}
				}
				
				if (bFinish) {
					String strfilename = String.format("logcat.txt");
					String strFullname = Environment.getExternalStorageDirectory() + "/" + strfilename;
					String strnewFile = APPPATH + "/" + strfilename;

					copyFile(strFullname, strnewFile);
					
					Toast.makeText(this, "Export log file is finish",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Runs logcat with -d, which dumps the buffer and exits, and -v time for timestamps. The lines
	 * are joined with CRLF and overwrite logcat.txt in the external storage root.
	 */
	private void exportLogcat() {
		try
		{
			Process process = Runtime.getRuntime().exec("logcat -d -v time");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        StringBuilder log=new StringBuilder();
	        String line;
	        while ((line = bufferedReader.readLine()) != null) {
	          log.append(line+"\r\n");
	        }
	        
			String strfilename = String.format("logcat.txt");
			String strFullname = Environment.getExternalStorageDirectory() + "/" + strfilename;
	        FileWriter FWriter = null;
	        try {
	        	// Opening with append false truncates any earlier logcat.txt; if it cannot be
	        	// opened, nothing is written.
	        	FWriter = new FileWriter(strFullname, false); 
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	return;
	        }
	        BufferedWriter bw = new BufferedWriter(FWriter);
	        try {
	        	bw.write(log.toString());
	        } finally {
	        	try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Creates the destination's parent folders and the file if needed, then copies the whole
	 * source from position 0 through FileChannels. It returns false on a create failure, a missing
	 * source or any IO error.
	 */
	private boolean copyFile(String strOldFile, String strNewFile) {
		File srcFile = new File(strOldFile);
		File destFile = new File(strNewFile);
		
		if (!destFile.getParentFile().exists()) 
	    {
			destFile.getParentFile().mkdirs();
	    }
	    
		if (!destFile.exists())
	    {
	        try {
				destFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	    }
		
		// Try-with-resources closes both channels on every path. FileOutputStream truncates an
		// existing destination before the copy.
		try (FileChannel source = new FileInputStream(srcFile).getChannel();
		      FileChannel destination = new FileOutputStream(destFile).getChannel()) {
		      destination.transferFrom(source, 0, source.size());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
