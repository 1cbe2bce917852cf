/*
 * Runs a four-digit passcode keypad in a modal dialog whose behaviour depends on a mode string
 * that must be set before init builds and shows the dialog. Each key press appends a digit and
 * refreshes four indicator circles. The fourth digit triggers inputFinish, which checks the code
 * against the stored passcode (input) or a fixed code (admin, setup), or runs a two-step
 * new/confirm flow that saves a new passcode. Mode, entered digits and the pending new code are
 * shared fields that change as the user moves through these steps.
 */
package com.elsalia.function;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalix.utility.ReadStoreManager;
import com.elsalia.dc.AdminActivity;
import com.elsalia.dc.MaintainActivity;
import com.elsalia.dc.R;
import com.elsalia.dc.SetupActivity;

public class PasscodeDlg {
	
	/**
	 * Indicator circles, filled from the left, one per digit entered so far.
	 */
	private int[] mnPasscodeId = {R.id.btnPasscode1, R.id.btnPasscode2, R.id.btnPasscode3, R.id.btnPasscode4};
	/**
	 * Digit keys; each key's tag must be a String holding its digit, because mKeyListener appends
	 * that tag.
	 */
	private int[] mnKeyId = {R.id.btnKey1,R.id.btnKey2,R.id.btnKey3,R.id.btnKey4,R.id.btnKey5,R.id.btnKey6,R.id.btnKey7,R.id.btnKey8,R.id.btnKey9,R.id.btnKey0};
	private Activity mAct;
	private TextView mPassLabel;	
	private String mPasscode = "";
	private String mMode = "";
	/**
	 * Holds the first entry of a new passcode until the confirm step compares against it.
	 */
	private String mNewcode;
	private Dialog mDialog;

	public PasscodeDlg(Activity act){
		mAct = act;
	}

	public void setMode(String strMode){
		mMode = strMode;
	}
	
	/**
	 * Call setMode first, because both the Disable button and the label depend on mMode here.
	 */
	public void init(){

		mDialog = showCustomDialog(R.layout.dialog_enter_passcode_new);
		mPassLabel = (TextView)mDialog.findViewById(R.id.txtPassLabel);
		Button btnb = (Button)mDialog.findViewById(R.id.btnDelete);
		btnb.setOnTouchListener(mKeyTouchLisener);		
		btnb.setOnClickListener(mKeyDeleteListener);		
		Button btnC = (Button) mDialog.findViewById(R.id.btnCancel);
		btnC.setOnTouchListener(mKeyTouchLisener);
		btnC.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
		for(int i=0;i<mnKeyId.length;i++)
		{
			Button btn = (Button) mDialog.findViewById(mnKeyId[i]);			
			btn.setOnTouchListener(mKeyTouchLisener);
			btn.setOnClickListener(mKeyListener);			
		}
		
		// Only the new-passcode flow shows the toggle, labelled by the current switch state.
		if(mMode.equals("new")){
			Button btnD = (Button) mDialog.findViewById(R.id.btnDisable);
			ReadStoreManager rsm = ReadStoreManager.getInstance();
			if(rsm.getPasscodeSwitch())
				btnD.setText("Disable");
			else
				btnD.setText("Enable");
				
			btnD.setOnTouchListener(mKeyTouchLisener);
			btnD.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ReadStoreManager rsm = ReadStoreManager.getInstance();
					boolean bCurrntState = rsm.getPasscodeSwitch();					
					// Flips the passcode switch without touching the stored code, then closes the
					// dialog.
					rsm.setPasscodeSwitch(!bCurrntState);					
					mDialog.dismiss();					
				}
			});
			btnD.setVisibility(View.VISIBLE);
		}

		updateLabel();
		mDialog.show();
	}
	
	private View.OnTouchListener mKeyTouchLisener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {		
			switch (event.getAction())
			{			
				case  MotionEvent.ACTION_DOWN: // touch down code
					v.setBackgroundResource(R.drawable.rect_button_down);
					break;

				case  MotionEvent.ACTION_UP:   // lifting up code                    
				case  MotionEvent.ACTION_CANCEL:
				case  MotionEvent.ACTION_OUTSIDE:
					v.setBackgroundResource(R.drawable.rect_button);
					break;
			}
			// Returning false leaves the event unconsumed, so the click listener still fires after
			// the pressed-state background change.
			return false;
		}
	};
	
	private android.view.View.OnClickListener mKeyListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A fifth digit can't arrive normally, since the fourth already runs inputFinish,
			// which clears or dismisses.
			if(mPasscode.length() < 4)
			{
				String strNum = (String)v.getTag();
				mPasscode += strNum;
				updatePasscode();
			}
		}
	};
	
	private android.view.View.OnClickListener mKeyDeleteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int nLen = mPasscode.length();
			
			if(nLen != 0){
				// Drops the last digit, e.g. "123" becomes "12", and two circles stay filled.
				mPasscode = mPasscode.substring(0, mPasscode.length()-1);
				updatePasscode();
			}			
		}
	};
	
	private void inputFinish(){
		if(mMode.equals("input")){
			ReadStoreManager rsm = ReadStoreManager.getInstance();
			if(mPasscode.equals(rsm.getPasscodeChar())){
				mDialog.dismiss();				
				// Input mode assumes the host activity is a SetupActivity; any other activity
				// makes this cast throw.
				SetupActivity setup = (SetupActivity)mAct;				
				setup.acceptPasscode();
			}else{
				mPasscode = "";
				updateLabel();
				clearcode();
				Toast.makeText(mAct, "Passcode Missmatch", Toast.LENGTH_LONG).show();
			}				
		}
		// New mode stores the first entry and switches to confirm, e.g. entering 1234 sets
		// mNewcode to 1234 and clears the circles for a second entry.
		if(mMode.equals("new")){
			mMode = "confirm";
			mNewcode =mPasscode;
			mPasscode = "";
			updateLabel();
			clearcode();
		}else if(mMode.endsWith("confirm")){
			if(mNewcode.equals(mPasscode)){
				ReadStoreManager rsm = ReadStoreManager.getInstance();
				rsm.setPasscodeChar(mPasscode);
				rsm.setPasscodeSwitch(true);
				mDialog.dismiss();
			}else{
				mMode = "new";
				mNewcode = "";
				mPasscode = "";
				updateLabel();
				clearcode();
				Toast.makeText(mAct, "Passcode Missmatch", Toast.LENGTH_LONG).show();
			}
		}else{
			// Input mode also reaches this branch, but neither check below matches it, so nothing
			// more happens.
			if(mMode.equals("admin")){
				if(mPasscode.equals("4369")){
					mDialog.dismiss();
					Intent newAct = new Intent();
	    	        newAct.setClass (mAct, AdminActivity.class);
	    	        mAct.startActivity(newAct); 
				}else{
					mPasscode = "";
					updateLabel();
					clearcode();
					Toast.makeText(mAct, "Passcode Missmatch", Toast.LENGTH_LONG).show();
				}				
			}
			if(mMode.equals("setup")){
				if(mPasscode.equals("5391")){
					mDialog.dismiss();
					Intent newAct = new Intent();
	    	        newAct.setClass (mAct, MaintainActivity.class);
	    	        mAct.startActivity(newAct);
				}else{
					mPasscode = "";
					updateLabel();
					clearcode();
					Toast.makeText(mAct, "Passcode Missmatch", Toast.LENGTH_LONG).show();
				}					
			}				
		}
		
	}
	
	private void updateLabel(){
		mPassLabel.setText(stepString());
	}
	
	private void clearcode(){		
		for(int i=0;i< mnPasscodeId.length;i++)
		{
			ImageButton btn = (ImageButton) mDialog.findViewById(mnPasscodeId[i]);
			btn.setBackgroundResource(R.drawable.circle_button);
		}
	}
	
	/**
	 * Fills circles up to the entered length, e.g. length 2 fills the first two and clears the
	 * rest. Reaching four digits completes entry.
	 */
	private void updatePasscode () {
		int nLength = mPasscode.length();
		for(int i=0;i< mnPasscodeId.length;i++)
		{
			ImageButton btn = (ImageButton) mDialog.findViewById(mnPasscodeId[i]);
			if(i < nLength)
				btn.setBackgroundResource(R.drawable.circle_button_fill);
			else
				btn.setBackgroundResource(R.drawable.circle_button);
		}
		
		if(mPasscode.length() == 4){
			inputFinish();
		}
		
	}
	
	/**
	 * Any mode not listed yields null for the label text.
	 */
	private String stepString(){		
		return mMode.equals("new") ? "Enter New Passcode"
		: mMode.equals("confirm") ? "Confirm New Passcode"
		: mMode.equals("input") ? "Enter Passcode"
		: mMode.equals("engineer") ? "Enter Engineer Passcode"
		: mMode.equals("admin") ? "Enter Admin Passcode"
		: mMode.equals("setup") ? "Enter Engineer Passcode"
		: null;		
	}
	
	protected Dialog showCustomDialog(int bkResId) {
		 Dialog customDialog = new Dialog(mAct);
		  Window window = customDialog.getWindow();
		  window.setGravity(Gravity.CENTER);
		  // A window feature must be requested before setContentView, or the framework throws.
		  window.requestFeature(Window.FEATURE_NO_TITLE);
		  View verifyView = LayoutInflater.from(mAct)
		   .inflate(bkResId, null);
		  customDialog.setContentView(verifyView);
		  // Back and outside taps can't close it, so only Cancel, the toggle or a successful entry
		  // dismisses the dialog.
		  customDialog.setCancelable(false);

		  return customDialog;
	}
}
