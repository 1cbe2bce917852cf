/*
 * Lists the .xml files found in the /udisk directory and, after the user confirms one in a custom
 * dialog, loads it through a background FloorPlanThread. While that thread runs, a progress dialog
 * is shown. The runSetting2 runnable then checks the thread's state every two seconds on the main
 * thread. When the thread has stopped, it closes the progress dialog and either shows an error
 * dialog or finishes the activity. The fields mFilename, mThread and mProgSetting carry state from
 * the click handlers to that polling runnable.
 */
package com.elsalia.dc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elsalia.Thread.FloorPlanThread;
import com.elsalia.adapter.PlanAdapter;
import com.elsalia.bt.SystemLog;

import java.io.File;

public class FloorPlanListActivity extends BaseActivity {
	private ListView mList = null;
	private PlanAdapter mAdpater;
	/**
	 * Created with no Looper argument, so it is bound to the main thread that builds the activity,
	 * which lets runSetting2 touch dialogs directly.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set when a row is tapped and read later by the OK button handler.
	 */
	private String mFilename;
	protected ProgressDialog mProgSetting;
	private FloorPlanThread mThread;
	
	private AlertDialog mDialog;
	
	public final static String PREFS_NAME = "FloorPlanSetting";
	public final static String FLOORPLANNAME = "FloorPlanName";
	public final static String APPPATH = "/udisk";
	
	/**
	 * Reposts itself every 2000 ms until the thread reports it is no longer running, so each load
	 * ends in exactly one dismiss of the progress dialog.
	 */
	private final Runnable runSetting2 = new Runnable() {
		@Override
		public void run() {
			if (mThread != null && mThread.isRunning() == false) {
				mProgSetting.dismiss();

				if (mThread.isError()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FloorPlanListActivity.this);
					builder.setTitle("Error");
					builder.setMessage("FloorPlan format Error");

					// Both dismissing the error and the success path end this screen, so the user
					// always returns to the previous activity.
					builder.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});

					mDialog = builder.create();
					mDialog.show();
				} else {
					finish();
				}
			} else {
				// For example, a load taking five seconds is checked at 2, 4 and 6 seconds and is
				// finished at the third check.
				mHandler.postDelayed(runSetting2, 2000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floorplan);

		mList = (ListView) findViewById(R.id.listFloorPlan);

		mAdpater = new PlanAdapter(this);
		mList.setAdapter(mAdpater);

		mList.setSelected(true);
		mList.setSelection(0);

		initPlan();
		initList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(runSetting2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	private void initPlan() {

		File fDir = new File(APPPATH);
		// listFiles returns null when the path is not a readable directory, and the list then
		// stays empty.
		File[] file = fDir.listFiles();
		if (file != null) {
			for (int i = 0; i < file.length; i++) {
				String strFilename = file[i].getName();
				// Matches ".xml" anywhere in the name, so "plan.xml.bak" is listed as well.
				if (strFilename.contains(".xml")) {
					mAdpater.addItem(strFilename);
				}
			}
			// Notified once after all files are added rather than once per item.
			mAdpater.notifyDataSetChanged();
		}
	}

	private void initList() {
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int nIndex, long id) {
				mFilename = (String) mAdpater.getItem(nIndex);

				final Dialog dialogBase = showCustomDialog(R.layout.dialog_save);
				TextView txtTitle = (TextView) dialogBase.findViewById(R.id.btnTitle);
				Button btnOK = (Button) dialogBase.findViewById(R.id.btnSaveOK);
				Button btnCancel = (Button) dialogBase.findViewById(R.id.btnSaveCancel);

				String strMsg = String.format("Load FloorPlan %s?", mFilename);
				txtTitle.setText(strMsg);

				btnOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogBase.dismiss();
						
						SystemLog.addLog(false,"DC","Load FloorPlan");

						// Shown before the thread starts so it is already visible when runSetting2
						// first checks the thread and dismisses it.
						mProgSetting = ProgressDialog.show(mAct, "Setting", "Setting FloorPlan...");
						mProgSetting.show();

						mThread = new FloorPlanThread(mAct, mFilename);
						mThread.start();
						mHandler.postDelayed(runSetting2, 2000);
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
		});
	}
}
