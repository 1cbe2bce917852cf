/*
 * Builds the main-page list of functions and turns touches on each row into device commands sent
 * through SysgptCommand. getView chooses the controls by function: type 6 shows only a button that
 * opens SetupActivity, motor functions get In/Out (or Lower/Raise) buttons, and the rest get an
 * on/off check box or, for state 6, a trigger button. Holding a motor or trigger button calls
 * MotorMove, which sends the command once, after which runMotor resends it every 700 ms through
 * the handler. Releasing calls MotorStop, which waits until 200 ms have passed since the last send
 * and then sends the stop command. The static mbMotorStart flag guards both, so while one motor
 * runs, further presses send nothing.
 */
package com.elsalia.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elsalia.bt.SysgptCommand;
import com.elsalia.bt.SysgptCommandListener;
import com.elsalia.dc.MainActivity;
import com.elsalia.dc.R;
import com.elsalia.dc.SetupActivity;
import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;

import java.util.ArrayList;

/**
 * Main Page Functions list
 * 
 */
public class FunctionAdapter extends BaseAdapter {
	private ArrayList<Function> mlstFunction; // Function list
	private LayoutInflater mInflator; // Class representing a static layout file resources and object or view

	private SysgptCommand mCommand; // A device control communication Library
	private Activity mAct;

	//Repeats the motor command every 700 ms while the motor is running
	private final Runnable runMotor = new Runnable() {
		public void run() {
			// Once MotorStop clears the flag, a pending run sends nothing and does not post itself
			// again.
			if (mbMotorStart == true) {
				mCommand.TriggerMotorActivity(mbyMotor, mbyState);
				// Recording the send time lets MotorStop measure its 200 ms wait from this repeat
				// rather than from the first press.
				mlStopTime = System.currentTimeMillis();
				mHandler.postDelayed(runMotor, 700);
			}
		}
	};

	/**
	 * mbyMotor and mbyState hold the motor id and direction from the last MotorMove, and every
	 * repeat reuses them.
	 */
	private byte mbyMotor;
	private byte mbyState;

	private Handler mHandler;
	/**
	 * Being static, this flag is shared by every FunctionAdapter instance; it is true from the
	 * first motor command until MotorStop.
	 */
	public static boolean mbMotorStart;
	/**
	 * Time in milliseconds of the last motor command sent; it stays 0 until the first send.
	 */
	private long mlStopTime;
	/**
	 * Row index of the last pressed In or trigger button or touched Out button. ExtMotorStop uses
	 * it, and the In and Out release handlers use it to ignore events from another row.
	 */
	private int mMotorID;

	/**
	 * A constructor that initializes the object property
	 * @param act
	 * @param command
	 */
	public FunctionAdapter(Activity act, SysgptCommand command) {
		mAct = act;
		mCommand = command;
		mInflator = act.getLayoutInflater();
		//Handler for repeating motor commands
		mHandler = new Handler();
		mlStopTime = 0;
	}

	/**
	 * Source transfer, transfer mlstFunction Function list and save
	 * @param lstFunction
	 */
	public void setFunction(ArrayList<Function> lstFunction) {
		// The list is stored, not copied, and must be set before the list view asks for its count,
		// since getCount reads it directly.
		mlstFunction = lstFunction;
	}

	/**
	 * Returns the number of cells
	 */
	public int getCount() {
		return mlstFunction.size();
	}

	public Object getItem(int i) {
		return mlstFunction.get(i);
	}

	/**
	 * Return Zero
	 */
	public long getItemId(int i) {
		// All rows report id 0.
		return 0;
	}

	/**
	 * Rendering pattern
	 * @return  convertView
	 */
	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	public View getView(int i, View convertView, ViewGroup parent) {
		//ViewHolder
		ViewHolder mHlder;
		// Get a function (such as lights, limit alarms)
		Function fun = mlstFunction.get(i);
		// General ListView Optimization methods,
		// Getting a control position in convertView and saved in viewHolder cache the viewHolder values
		if (convertView != null) {
			mHlder = (ViewHolder) convertView.getTag();
		} else {
			//Class representing a static layout file resources and object or view
			convertView = mInflator.inflate(com.elsalia.dc.R.layout.list_main, null);
			mHlder = new ViewHolder();
			//Functional names
			mHlder.txtName = (TextView) convertView.findViewById(com.elsalia.dc.R.id.txtfunctionname);
			//Setup button
			mHlder.btnFun = (ImageButton) convertView.findViewById(com.elsalia.dc.R.id.btnfunction);
			//On / Off switch
			mHlder.chkOn = (CheckBox) convertView.findViewById(com.elsalia.dc.R.id.chkFunOn);
			//Motor In / Out buttons
			mHlder.btnIn = (Button) convertView.findViewById(com.elsalia.dc.R.id.btnFunIn);
			mHlder.btnOut = (Button) convertView.findViewById(com.elsalia.dc.R.id.btnFunOut);
			//Trigger button
			mHlder.btnFunTouch = (ImageButton) convertView.findViewById(com.elsalia.dc.R.id.btnFunTouch);
			//Cache the holder in the view
			convertView.setTag(mHlder);
		}

		// Each control's view id is then replaced by the row index i, so the listeners below can
		// look up their Function with v.getId().
		mHlder.txtName.setText(fun.getName());
		//setup button serial number
		mHlder.btnFun.setId(i);
		//swith button serial number
		mHlder.chkOn.setId(i);
		//in button serial number
		mHlder.btnIn.setId(i);
		//out button serial number
		mHlder.btnOut.setId(i);
		//control button serial number
		mHlder.btnFunTouch.setId(i);

		/**
		 *  The setup entry shows only the setup button
		 */
		if (fun.getType() == Function.FUN_TYPE_FUNCTION) {
			//Set button
			mHlder.btnFun.setVisibility(View.VISIBLE);
			//switch button
			mHlder.chkOn.setVisibility(View.GONE);
			//IN button
			mHlder.btnIn.setVisibility(View.GONE);
			//OUT button
			mHlder.btnOut.setVisibility(View.GONE);

			// Type 6 rows hide the switch, motor and trigger controls and show only the button
			// that opens SetupActivity.
			mHlder.btnFunTouch.setVisibility(View.GONE);

		} else {
			//Set button
			mHlder.btnFun.setVisibility(View.GONE);

			// Motor functions replace the switch and trigger button with the two direction
			// buttons.
			if (fun.isMotor()) {
				mHlder.chkOn.setVisibility(View.GONE);

				mHlder.btnFunTouch.setVisibility(View.GONE);

				mHlder.btnIn.setVisibility(View.VISIBLE);
				mHlder.btnOut.setVisibility(View.VISIBLE);
				//Jacks
				if(fun.isJacks()){
					//Jacks use the "Lower" and "Raise" labels
					mHlder.btnIn.setText("Lower");
					mHlder.btnOut.setText("Raise");
				}else {
					mHlder.btnIn.setText("In");
					mHlder.btnOut.setText("Out");
				}
				//Check LowBattery,true for display warning
				MainActivity main = (MainActivity) mAct;
				// Low battery disables both buttons and labels them "Disable". Otherwise they are
				// re-enabled, which matters because a recycled row may still carry the disabled
				// state.
				if (main.isLowBattery() == true) {
					//Set on and under the enable button false
					mHlder.btnIn.setEnabled(false);
					mHlder.btnOut.setEnabled(false);
					
					mHlder.btnIn.setText("Disable");
					mHlder.btnOut.setText("Disable");
				} else {
					mHlder.btnIn.setEnabled(true);
					mHlder.btnOut.setEnabled(true);
				}
				//Check disable properties
				boolean bState = SysgptSetup.getDisableState(fun.getID());
				// This check runs after the battery check, so a disabled function stays off even
				// with a good battery; it also cancels any pending repeat of the motor command.
				if (bState == true) {
					mHlder.btnIn.setEnabled(false);
					mHlder.btnOut.setEnabled(false);
					mHlder.btnIn.setText("Disable");
					mHlder.btnOut.setText("Disable");
					//Stop repeating the motor command
					mHandler.removeCallbacks(runMotor);
				}
				//Motor control button, press down is on
				//IN button
				mHlder.btnIn.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					public boolean onTouch(View v, MotionEvent event) {
						boolean bRtn = false;
						int nID = v.getId();
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// In sends direction byte 0x00 and records this row as the active
							// motor.
							MotorMove(nID, SysgptCommand.STATE_IN);
							mMotorID = nID;
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_OUTSIDE:
						case MotionEvent.ACTION_CANCEL:
							// A release from a row other than the recorded one is consumed without
							// stopping the motor. Example: pressing In on row 2 sets mMotorID to
							// 2, so an UP from row 5's In button returns true and row 2 keeps
							// running.
							if (mMotorID != nID) { // Avoid triggering the function for the resumption of the two buttons Up
								bRtn = true;
								break;
							}
							MotorStop(nID);
							break;
						}
						return bRtn;
					}
				});
				//OUT button
				mHlder.btnOut.setOnTouchListener(new View.OnTouchListener() {
					@SuppressLint("ClickableViewAccessibility")
					public boolean onTouch(View v, MotionEvent event) {
						boolean bRtn = false;
						int nID = v.getId();
						// Unlike In, Out records its row on every event, not only on press, so a
						// release on Out always reaches MotorStop.
						mMotorID = nID;
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Out sends direction byte 0x01 for the same motor.
							MotorMove(nID, SysgptCommand.STATE_OUT);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_OUTSIDE:
						case MotionEvent.ACTION_CANCEL:
							if (mMotorID != nID) { // Avoid triggering the function for the resumption of the two buttons Up
								bRtn = true;
								break;
							}
							MotorStop(nID);
							break;
						}
						return bRtn;
					}
				});
			} else { // Non-motor controls
				// isNotTrigger is false only for state 6, and only those rows show the trigger
				// button instead of the switch.
				if (isNotTrigger(fun)) { // No trigger function
					mHlder.chkOn.setVisibility(View.VISIBLE);
					mHlder.btnFunTouch.setVisibility(View.GONE);

				} else { // Trigger function
					mHlder.chkOn.setVisibility(View.VISIBLE);
					mHlder.btnFunTouch.setVisibility(View.VISIBLE);
					// The last setVisibility call wins, so the switch ends up hidden on trigger
					// rows.
					mHlder.chkOn.setVisibility(View.GONE);
				}
				//IN button
				mHlder.btnIn.setVisibility(View.GONE);
				//OUT button
				mHlder.btnOut.setVisibility(View.GONE);
				// Show text on the check box
				mHlder.chkOn.setText("Off");
				// The switch shows the state saved in SysgptSetup for this function id, and its
				// label is set to match.
				mHlder.chkOn.setChecked(SysgptSetup.getState(fun.getID()));
				if (mHlder.chkOn.isChecked() == true) {
					mHlder.chkOn.setText("On");
				} else {
					mHlder.chkOn.setText("Off");
				}
				// If the status changes and switching state responsible for sending command
				mHlder.chkOn.setOnClickListener(new View.OnClickListener() {
					// onClick fires after the check box has toggled, so isChecked already holds
					// the new state.
					public void onClick(View v) {
						boolean bCheck = false;
						//Get the current state of switching
						bCheck = ((CheckBox) v).isChecked();
						//Get the current switch id
						int nID = v.getId();
						//State of each function, function list to obtain the mlstFunction
						Function fun = mlstFunction.get(nID);
						//Transfer switch state to BCM
						int nState;
						if (bCheck == true) {
							nState = 1;
						} else {
							nState = 0;
						}
						//Transfer switch status and change the state to the BCM
						byte byItemId = SysgptSetup.ToCommandID(fun.getID());
						// The new state is sent as 1 or 0 under the command id mapped from the
						// function id, then saved in SysgptSetup and reported to the command's
						// listener.
						mCommand.setSwitchStatus(byItemId, (byte) nState);
						//Update switch status of each component
						SysgptSetup.setState(fun.getID(), bCheck);
						SysgptCommandListener listner = mCommand.getListener();
						listner.updateSwitchState(byItemId, (byte) nState);
					}
				});

				// Trigger button shows icon
				mHlder.btnFunTouch.setImageResource(R.drawable.icon_action);
				// The button and the switch are re-enabled first, so a recycled row that was
				// disabled before shows them again when this function is not disabled.
				mHlder.btnFunTouch.setEnabled(true);
				mHlder.chkOn.setEnabled(true);
				mHlder.chkOn.setBackgroundColor(Color.TRANSPARENT);
				//Check disable properties
				boolean bState = SysgptSetup.getDisableState(fun.getID());
				if (bState == true) {
					mHlder.btnFunTouch.setEnabled(false);
					mHlder.chkOn.setEnabled(false);
					mHlder.chkOn.setText("Disable");
					mHlder.btnFunTouch.setImageResource(R.drawable.icon_action_disable);
					// Disabled non-motor rows get the disabled icon, a locked switch labelled
					// "Disable" and a fixed background colour.
					mHlder.chkOn.setBackgroundColor(Color.parseColor("#0A3F75"));
					//Stop repeating the motor command
					mHandler.removeCallbacks(runMotor);
				}
				
				// Trigger button touch and release an event
				mHlder.btnFunTouch.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						int nID = v.getId();
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Press the trigger button
							MotorMove(nID, (byte) 0x00);
							mMotorID = nID;
							break;
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_OUTSIDE:
							// Release the trigger button
							MotorStop(nID);
							break;
						case MotionEvent.ACTION_MOVE:
							break;
						}
						// Returning false leaves the button free to handle the touch itself.
						return false;
					}
				});
			}

		}

		// The listener is set on every row, although the button is visible only on type 6 rows.
		mHlder.btnFun.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent newAct = new Intent();
				newAct.setClass(mAct, SetupActivity.class);
				mAct.startActivity(newAct);
			}
		});

		// Keeps the label in step with the checked state, including when setChecked runs during a
		// later bind.
		mHlder.chkOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setText(isChecked ? "On" : "Off");
			}
		});

		return convertView;
	}

	/**
	 * Rendering pattern
	 */
	static class ViewHolder {
		TextView txtName;			//Functional names
		ImageButton btnFun;			//Setup button
		CheckBox chkOn;				//On / Off switch
		Button btnIn;				//Motor In / Out buttons
		Button btnOut;
		ImageButton btnFunTouch;	//Trigger button
	}

	/**
	 * Returns false only for state 6, which marks a trigger function.
	 */
	private boolean isNotTrigger(Function fun) {
		//State 6 marks a trigger function
		int nState = fun.getState();
		if (nState == Function.BUTTON_STATE_MOMENTARY) {
			return false;
		}
		return true;
	}
	//Motor mobile
	private void MotorMove(int nID, byte byState) {
		//Only when the motor is not running yet
		if (mbMotorStart == false) {
			//Activity application
			MainActivity act = (MainActivity) mAct;
			//Pop-up window prompts the battery power is low
			act.setLowBatteryWarning(true);
			//Reflash on the status bar is suspended 
			act.pauseReflashState(true);
			// The motor id comes from the function at row nID, mapped through
			// SysgptSetup.ToMotorCommandID.
			Function fun = mlstFunction.get(nID);
			byte byMotor = SysgptSetup.ToMotorCommandID(fun.getID());
			//Trigger
			mCommand.TriggerMotorActivity(byMotor, byState);
			//Time of the last motor command
			mlStopTime = System.currentTimeMillis();
			// The flag and the motor and direction bytes are stored before runMotor is posted, so
			// the first repeat, 700 ms later, can resend the same command.
			mbMotorStart = true;
			mbyMotor = byMotor;
			mbyState = byState;
			//Repeat the command while the button is held
			mHandler.postDelayed(runMotor, 700);
		}
	}
	//stop the motor 
	private void MotorStop(int nID) {
		//Only when the motor is running
		if (mbMotorStart == true) {
			//Activity application
			MainActivity act = (MainActivity) mAct;
			//Resume refreshing the status bar
			act.pauseReflashState(false);
			// Clearing the flag first lets a later MotorMove start a motor again.
			mbMotorStart = false;
			//Stop repeating the motor command
			mHandler.removeCallbacks(runMotor);
			//State of each function, function list to obtain the mlstFunction
			Function fun = mlstFunction.get(nID);
			byte byMotor = SysgptSetup.ToMotorCommandID(fun.getID());
			//Wait at least 200 ms after the last motor command before stopping
			while (true) {
				// Spins, yielding, until at least 200 ms have passed since the last send. Example:
				// a last send at t=1000 and a release at t=1050 wait until t=1200. This blocks the
				// calling thread for up to 200 ms.
				long lStopTime = System.currentTimeMillis();
				long lDifTime = lStopTime - mlStopTime;
				if (lDifTime >= 200) {
					break;
				}
				Thread.yield();
			}
			mCommand.StopMotorActivity(byMotor);
			//Pop-up window prompts the battery power is low
			act.setLowBatteryWarning(false);
		}
	}
	/**
	 * Stops the motor on whichever row was last recorded in mMotorID; it does nothing if no motor
	 * is running.
	 */
	public void ExtMotorStop(){
		MotorStop(mMotorID);
	}
}
