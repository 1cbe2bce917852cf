/*
 * Base for the setup screens. It adds a BUTTON_4 exit on hardware version 2 and, on that same
 * version, a row of tab buttons that each close the current screen and open another setup screen
 * without animation. Key handling then continues in BaseActivity, so BUTTON_1, BUTTON_2 and
 * BUTTON_3 behave there as on any screen.
 */
package com.elsalia.dc;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.elsalia.function.SysgptSetup;

public class BaseSetupActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On hardware version 2, BUTTON_4 resets the screen mode to 0 and closes this screen. The
		// key is still passed to BaseActivity afterwards.
		if (keyCode == KeyEvent.KEYCODE_BUTTON_4) {
			if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105){
				SysgptSetup.setScreenMode(SysgptSetup.SCREEN_MODE_MAIN);
				finish();
				overridePendingTransition(0,0);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Must be called after setContentView, because it looks up the tab views. On any hardware
	 * version other than 2 no buttons are wired. Each tab finishes the current screen before it
	 * starts the next, so tabs replace each other instead of stacking.
	 */
	protected void initSmallVersionBtn(){
		
		if (SysgptSetup.getHWVersion() == SysgptSetup.VERSION_JRVCS105){
			ImageButton chkList = (ImageButton) findViewById(R.id.chkList);
			chkList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(0,0);

					Intent newAct = new Intent();
					newAct.setClass(mAct, SetupActivity.class);
					newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
					mAct.startActivity(newAct);
				}
			});

			ImageButton chkConnect = (ImageButton) findViewById(R.id.chkConnect);
			chkConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(0,0);

					Intent newAct = new Intent();
					newAct.setClass(mAct, StatusActivity.class);
					newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
					mAct.startActivity(newAct);
				}
			});

			ImageButton chkBlueTooth = (ImageButton) findViewById(R.id.chkBlueTooth);
			chkBlueTooth.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(0,0);

					Intent newAct = new Intent();
					newAct.setClass(mAct, BtListActivity.class);
					newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
					mAct.startActivity(newAct);
				}
			});

			ImageButton chkPasscode = (ImageButton) findViewById(R.id.chkPasscode);
			chkPasscode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(0,0);

					// set passcode
					Bundle bundle = new Bundle();
					// "input" opens the passcode setup screen to enter the current passcode, while
					// the maintenance tab below sends "engineer" to the same activity.
					bundle.putString("type", "input");
					Intent newAct = new Intent();
					newAct.setClass(mAct, SetupPasscodeActivity.class);
					newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
					newAct.putExtras(bundle);

					mAct.startActivity(newAct);
				}
			});

			ImageButton chkMaintain = (ImageButton) findViewById(R.id.chkMaintain);
			chkMaintain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(0,0);

					// engineer passcode
					Bundle bundle = new Bundle();
					bundle.putString("type", "engineer");
					Intent newAct = new Intent();
					newAct.setClass(mAct, SetupPasscodeActivity.class);
					newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
					newAct.putExtras(bundle);

					mAct.startActivity(newAct);
				}
			});

			ImageButton chkInfo = (ImageButton) findViewById(R.id.chkInfo);
			chkInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(0,0);

					Intent newAct = new Intent();
					newAct.setClass(mAct, InfoActivity.class);
					newAct.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);			
					mAct.startActivity(newAct);
				}
			});
		}
	}
	
}
