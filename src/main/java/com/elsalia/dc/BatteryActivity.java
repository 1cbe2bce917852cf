/*
 * Shows the protection level read from the device's SysgptCommand link and lets the user edit and
 * save it. Each resume points the shared SysgptCommand at this screen's listener and sends a
 * query. The reply fills the text box and is remembered as the last read value. A hardware button
 * press starts the save path. If the text still matches the last read value, the screen just
 * closes. Otherwise a confirm dialog leads to a delayed Runnable that writes the new level.
 */
package com.elsalia.dc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elsalia.bt.SysgptCommand;
import com.elsalia.listener.MainSysgptCommandListener;

public class BatteryActivity extends BaseActivity{
	private EditText	medtValue;
	/**
	 * Set from the hardware button pressed; 1 makes toFinish reopen MainActivity and 2 only closes
	 * this screen.
	 */
	private int			mExitCode	= 0;
	private Handler		mHandler	= new Handler();
	/**
	 * Set once a save path starts, so later button presses fall through to the default key
	 * handling.
	 */
	private boolean		mbProg		= false;
	/**
	 * Text of the last level read from the device; it stays null until a reply arrives.
	 */
	private String		mstrLastValue;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.activity_batteryover);
		medtValue	= (EditText) findViewById(R.id.edtPower);
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();

		SysgptCommand	command	= SysgptCommand.getInstance();
		// The listener is attached again here because other screens may point the shared command
		// object at their own listener.
		command.setListener(mListener);
		getBatteryOverCurrent();
	}

	private void getBatteryOverCurrent()
	{
		SysgptCommand	command	= SysgptCommand.getInstance();
		command.setListener(mListener);
		command.QueryBatteryCurrentProtectLevel();
	}

	private class BatteryOverCommandListener extends MainSysgptCommandListener{

	};

	private BatteryOverCommandListener	mListener	= new BatteryOverCommandListener(){
		@Override
		public void updateOverBatteryLevel(byte byLevel)
		{
			// The device sends tenths, so byte 125 becomes 12.5 and shows as "12.5"; a negative
			// byte such as -6 shows as "-0.6".
			float	fLevel	= (float) byLevel / 10;
			String	strLevel	= String.format("%.1f", fLevel);
			medtValue.setText(strLevel);
			mstrLastValue	= strLevel;
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BUTTON_1 && !mbProg)
		{
			mExitCode	= 1;
			updateBattaryOverSetting();
		}
		else if (keyCode == KeyEvent.KEYCODE_BUTTON_2 && !mbProg)
		{
			mExitCode	= 2;
			updateBattaryOverSetting();
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	protected ProgressDialog	mProgSetting;

	private void updateBattaryOverSetting()
	{
		mbProg	= true;
		boolean	bChange	= true;
		// With no reply yet there is nothing to compare, so the value counts as changed and the
		// dialog is shown.
		if (mstrLastValue == null)
		{
			bChange	= true;
		}
		else
		{
			if (mstrLastValue.equals(medtValue.getText().toString()))
			{
				bChange	= false;
			}
		}
		if (bChange)
		{
			final Dialog	dialogBase	= showCustomDialog(R.layout.dialog_save);
			final Button	btnOK	= (Button) dialogBase.findViewById(R.id.btnSaveOK);
			final Button	btnCancel	= (Button) dialogBase.findViewById(R.id.btnSaveCancel);
			btnOK.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					dialogBase.dismiss();

					mProgSetting	= ProgressDialog.show(mAct, "Setting", "Setting ADC to BCM...");
					mProgSetting.show();
					// The 300 ms delay gives the progress dialog time to show before the write
					// runs on this same thread.
					mHandler.postDelayed(runSetting, 300);
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					dialogBase.dismiss();
					toFinish();
				}
			});
			dialogBase.show();
		}
		else
		{
			toFinish();
		}
	}

	private final Runnable	runSetting	= new Runnable(){
											@Override
											public void run()
											{
												SysgptCommand command = SysgptCommand.getInstance();
												try
												{
													String strValue		= medtValue.getText().toString();
													float fValue		= Float.parseFloat(strValue.replace(',', '.'));
													// This reverses the tenths scaling by truncating, so
													// "12.5" sends 125 and "3.99" sends 39.
													int nValue			= (int) (fValue * 10);
													command.AdjustBatteryCurrentProtectLevel(nValue);
												}
												catch (
														Exception
														e
														)
												{
													// Unparsable text is logged and reported, and the
													// dialog still closes and the screen exits without
													// sending anything.
													e.printStackTrace();
													Toast.makeText(mAct, "Invalid level, not saved.", Toast.LENGTH_SHORT).show();
												}

												mProgSetting.dismiss();

												toFinish();
											}
										};

	private void toFinish()
	{
		// The MainActivity start below runs after finish is called, and CLEAR_TOP reuses an
		// existing MainActivity and drops the screens above it.
		finish();
		if (mExitCode == 1)
		{
			Intent	newAct	= new Intent();
			newAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			newAct.setClass(mAct, MainActivity.class);
			mAct.startActivity(newAct);
		}
	}
}
