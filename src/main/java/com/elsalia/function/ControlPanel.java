/*
 * Connects the panel activity's switch, heater and generator buttons to SysgptCommand calls, and
 * keeps the resulting button state in static fields. getInstance returns one shared object. init
 * must store the activity before any setup or update method runs, because each of them looks up
 * its views through that activity. Check boxes send a switch number with 1 or 0, and the heater
 * button either turns switches 1 and 2 off or picks a heater type. The generator buttons send an
 * active command on touch down, repeat it every 700 ms through a handler while held, and send the
 * release command when lifted.
 */
package com.elsalia.function;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.elsalia.bt.SysgptCommand;
import com.elsalia.dc.PanelActivity;
import com.elsalia.dc.R;

public class ControlPanel 
{
	/**
	 * True while the heater button shows an active heater; it is set by WaterHeaterClick and
	 * updateWaterState and cleared by the off branch of the heater click.
	 */
	public static boolean sbHeaterState = false;
	/**
	 * Heater type last chosen or reported: 1 gives the (G) label, 2 gives (E) and 3 gives (B),
	 * while 0 means off in updateWaterState.
	 */
	public static int 	  snHeaterType  = 0;
	
	private static ControlPanel sThis   = null;
	private static PanelActivity sAct    = null;

	/**
	 * Stops a second ACTION_DOWN on the prime button, before its release, from starting a second
	 * repeat loop.
	 */
	private static boolean sbAction = false;
	
	/**
	 * Heater choice dialog, kept so WaterHeaterClick can close it; it is null when no dialog is
	 * open.
	 */
	private static Dialog sWaterDialog;
	
	/**
	 * Nothing in this class assigns it, so prime commands always send 0 as their first byte.
	 */
	private static boolean sbGeneratorPrime = false;  
	/**
	 * State last passed to generatorStateChange: true makes a press send command 2 and shows green
	 * Start, false sends 3 and shows red Stop.
	 */
	private static boolean sbGenerator      = true;  // stop 
	/**
	 * Copy of sbGenerator taken at touch down, so the repeat loop keeps sending the same command
	 * and generatorStateChange can detect a real change.
	 */
	private static boolean sbOldGenerator   = false;
	/**
	 * Set when, during a press, the reported generator state differs from the state captured at
	 * touch down; the release then skips its 0 command and clears this flag.
	 */
	private static boolean sbChangegeneratorState = false;
	
	public static boolean sbGeneratorAuto  = false;
	/**
	 * A no-argument Handler binds to the looper of the thread that loads this class; it runs both
	 * repeat runnables.
	 */
	private static Handler sGeneratorHandler   = new Handler();
	/**
	 * True between generator touch down and release; runGenerator stops rescheduling itself once
	 * this is false.
	 */
	private static boolean sbGeneratorStart    = false; 
	/**
	 * Command byte sent at touch down and reused on release, so the release matches the press even
	 * if sbGenerator changed in between.
	 */
	private static byte    sTouchState;
	
	/**
	 * Creates the shared instance on the first call and returns the same object on every later
	 * call.
	 */
	public static ControlPanel getInstance()
	{
		if (sThis==null)
		{
			sThis = new ControlPanel();
		}
		return sThis;
	}
	
	/**
	 * Stored in a static field, so every instance and listener uses the activity passed in most
	 * recently.
	 */
	public void init(PanelActivity act)
	{
		sAct = act;		
	}
	
	/**
	 * The exterior and security check boxes can be absent from the layout and are skipped when
	 * null; the pump, interior and heater views are used without a null check.
	 */
	public void basicButtonInit()
	{
		CheckBox mchkPump = (CheckBox)sAct.findViewById(R.id.chkWaterPump);
		mchkPump.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{		 
				// The pump uses switch number 0.
				SwitchButtonClcik(v,SysgptCommand.WaterPump);
			}
		});
		
		final Button btnHeater = (Button)sAct.findViewById(R.id.btnWaterHeater);
	    btnHeater.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@SuppressLint("ClickableViewAccessibility") 
			public void onClick(View v) {
				// Turning the heater off sends switch 1 and then switch 2, each with 0, then
				// restores the idle background and the plain label.
				if(sbHeaterState==true)
				{
					SysgptCommand command = SysgptCommand.getInstance();
					command.setSwitchStatus((byte)1, (byte)0);
					btnHeater.setBackgroundResource(R.drawable.btn_black_bk_hover);
					command.setSwitchStatus((byte)2, (byte)0);
					sbHeaterState = false;
					((Button)v).setText("Water Heater");
				}
				else
				{	
					// Get water auto mode.
					int nState = SysgptSetup.getSettingState(SysgptSetup.ID_WATERHEATER);
					// A stored setting of 2 selects type 1 (G) directly and 4 selects type 2 (E);
					// any other value opens a dialog to choose.
					if(nState==Function.BUTTON_STATE_PROPANE)
					{
						WaterHeaterClick(1);
					}
					else if(nState==Function.BUTTON_STATE_ELECTRIC)
					{
						WaterHeaterClick(2);
					}
					else
					{								
						// Each dialog button calls WaterHeaterClick, which also cancels this
						// dialog and clears the field.
						sWaterDialog = new Dialog(sAct,R.style.MyDialog);								                                                      
						sWaterDialog.setContentView(R.layout.waterheaterlayout);

						Window window = sWaterDialog.getWindow();
						window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
						window.setGravity(Gravity.CENTER);							   
						window.setBackgroundDrawable(new ColorDrawable());
						Button btnElectric = (Button)sWaterDialog.findViewById(R.id.dialog_btn_electric);
						// The shared touch listener only swaps in the blue border on press and
						// returns false, so the click listener still fires.
						btnElectric.setOnTouchListener(mWaterTouchListener);
						btnElectric.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								WaterHeaterClick(2);										
							}
						});
						
						Button btnPropane = (Button)sWaterDialog.findViewById(R.id.dialog_btn_propane);
						btnPropane.setOnTouchListener(mWaterTouchListener);
						btnPropane.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								WaterHeaterClick(1);										
							}
						});
						Button btnBoth = (Button)sWaterDialog.findViewById(R.id.dialog_btn_both);
						btnBoth.setOnTouchListener(mWaterTouchListener);
						btnBoth.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								WaterHeaterClick(3);										
							}
						});
												
						sWaterDialog.show();
					}
				}							
			}
		});
	    
	    final CheckBox chkInterior = (CheckBox)sAct.findViewById(R.id.chkInteriorLight);
	    chkInterior.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the new checked state, sends switch 4, copies the state into settings 18
				// to 21, and then asks the activity to refresh its light items.
				CheckBox chkbox = (CheckBox)v;	
				boolean bCheck = chkbox.isChecked();
				SwitchButtonClcik(v,SysgptCommand.InteriorLights);		   

				SysgptSetup.setState(SysgptSetup.ID_LIGHT_GROUP1, bCheck);
				SysgptSetup.setState(SysgptSetup.ID_LIGHT_GROUP2, bCheck);
				SysgptSetup.setState(SysgptSetup.ID_LIGHT_GROUP3, bCheck);
				SysgptSetup.setState(SysgptSetup.ID_LIGHT_GROUP4, bCheck);
				sAct.updateLightItem();
			}
		});
	    
	    final CheckBox chkExterior = (CheckBox)sAct.findViewById(R.id.chkExteriorLight);
	    if(chkExterior != null)
	    chkExterior.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchButtonClcik(v,SysgptCommand.ExteriorLights);								
			}
		});
	    
	    final CheckBox chkSecutity = (CheckBox)sAct.findViewById(R.id.chkSecurityLight);
	    if(chkSecutity != null)
	    	chkSecutity.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SwitchButtonClcik(v,SysgptCommand.SecurityLights);								
				}
			});
	}
	
	/**
	 * Returns without wiring anything unless both the prime and generator buttons exist; the auto
	 * button is optional.
	 */
	public void generatorButtonInit()
	{
		Button btnGeneratorPrime = (Button)sAct.findViewById(R.id.btnGeneratorPrime);
	    Button btnGenerator      = (Button)sAct.findViewById(R.id.btnGenerator);
	    if (btnGeneratorPrime==null || btnGenerator==null)
	    {
	    	return;
	    }
	    
		btnGeneratorPrime.setOnTouchListener(new View.OnTouchListener() {			
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			SysgptCommand command = SysgptCommand.getInstance();
			// Computed for each event from sbGeneratorPrime, so the down and up events send the
			// same first byte.
			byte byCommand = (byte) (sbGeneratorPrime?1:0);
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (!sbAction)
					{
						// Pauses the activity's state refresh while the button is held; every
						// release path resumes it.
						sAct.pauseReflashState(true);
						sbAction = true;
						sbPrimeStart = true;
						command.TriggerGeneratorActivity(byCommand, (byte) 1);
						// The first repeat fires after 700 ms; runPrime then reschedules itself
						// for as long as sbPrimeStart stays true.
						sGeneratorHandler.postDelayed(runPrime, 700);
					}
					break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP: 
					// Cancel, outside and up all end the press the same way: they stop the repeat,
					// send second byte 0 and allow a new press.
					sAct.pauseReflashState(false);
					sbPrimeStart = false;
					sGeneratorHandler.removeCallbacks(runPrime);
					command.TriggerGeneratorActivity(byCommand, (byte) 0);
					sbAction = false;
					break;
			}
			return false;
		}
		});
			    
	    btnGenerator.setOnTouchListener(new View.OnTouchListener() {			
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			SysgptCommand command = SysgptCommand.getInstance();
			// Example: with sbGenerator true, a press sends 2 with 1 and the release sends 2 with
			// 0.
			byte byCommand = sbGenerator?SysgptCommand.GENERATOR_START:SysgptCommand.GENERATOR_STOP;  // Send Command !!
			Button btn = (Button)v;
			int nResColor = 0;
			
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					// Set Button picture to 50%
					nResColor = (sbGenerator )?R.drawable.btn_green_bk_50:R.drawable.btn_red_bk_50;
					btn.setBackgroundResource(nResColor);
					sAct.pauseReflashState(true);
					
					sbGeneratorStart = true;	
					// This snapshot is used by runGenerator and by the comparison in
					// generatorStateChange.
					sbOldGenerator = sbGenerator;
					command.TriggerGeneratorActivity(byCommand, (byte) 1);
					sGeneratorHandler.postDelayed(runGenerator, 700);
					sTouchState = byCommand;
				}
				break;

				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_UP: 
				{
					// Set Button picture to 100%
					nResColor = (sbGenerator )?R.drawable.btn_green_bk:R.drawable.btn_red_bk;					
					btn.setBackgroundResource(nResColor);
					sbGeneratorStart = false;					
					sGeneratorHandler.removeCallbacks(runGenerator);
					// If generatorStateChange saw the state flip during this press, the release
					// command is skipped; the flag is reset either way, ready for the next press.
					if(sbChangegeneratorState==false)
						command.TriggerGeneratorActivity(sTouchState, (byte) 0);
					sbChangegeneratorState = false;
					sAct.pauseReflashState(false);					
				}
				break;
			}
			return false;
		}
		});
	    
	    Button btnGeneratorAuto = (Button)sAct.findViewById(R.id.btnGeneratorAuto);
	    if (btnGeneratorAuto != null)
	    {
	    	btnGeneratorAuto.setOnClickListener(new View.OnClickListener() 
	    	{
	    		@Override
				public void onClick(View v) 
	    		{
					// Toggles auto mode, shows it with the blue or idle background and sends the
					// new value; the warning dialog appears only when auto mode turns on.
					sbGeneratorAuto = !sbGeneratorAuto;
					
					int nBackground = (sbGeneratorAuto)?R.drawable.btn_blue_bk:
						R.drawable.btn_black_bk_hover;
					Button btn = (Button)v;
					btn.setBackgroundResource(nBackground);	
					
					SysgptCommand command = SysgptCommand.getInstance();
					command.AutoGenerator(sbGeneratorAuto);					
					if(sbGeneratorAuto==true)
					{						
						WarningDialog dialog = sAct.getWarningDialog();
						dialog.showAutoGeneratorWarningDialog();						
					}
	    		}
			});
	    }
	    
	}
	
	/**
	 * Repeats the prime command with second byte 1 every 700 ms; the flag check ends the chain
	 * even when a callback was already queued at release.
	 */
	private final Runnable runPrime = new Runnable() {
		@Override
		public void run() {
			if (sbPrimeStart) {
				SysgptCommand command = SysgptCommand.getInstance();
				command.TriggerGeneratorActivity((byte)(sbGeneratorPrime?1:0), (byte) 1);
				sGeneratorHandler.postDelayed(runPrime, 700);
			}

		}
	};

	/**
	 * Same repeat pattern for the generator, but it uses the state captured at press time rather
	 * than the current sbGenerator.
	 */
	private final Runnable runGenerator = new Runnable() {
		@Override
		public void run() {
			if (sbGeneratorStart) {
				SysgptCommand command = SysgptCommand.getInstance();
				command.TriggerGeneratorActivity(sbOldGenerator?SysgptCommand.GENERATOR_START:SysgptCommand.GENERATOR_STOP, (byte) 1);
				sGeneratorHandler.postDelayed(runGenerator, 700);								
			}

		}
	};

	private static boolean sbPrimeStart = false;

	
	/**
	 * An instance field rather than a static one, so it exists only after construction; all three
	 * heater dialog buttons share it.
	 */
	private View.OnTouchListener mWaterTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
			{
				v.setBackgroundResource(R.drawable.btn_blue_border_bk);
			}
			break;

			}
			return false;
		}
	};
	
	/**
	 * Maps the checked state to 1 or 0 and sends it with the given switch number; v must be a
	 * CheckBox or the cast throws.
	 */
	private void SwitchButtonClcik(View v,byte byType)
	{
		CheckBox chkbox = (CheckBox)v;	
		boolean bCheck = chkbox.isChecked();
		int    nValue = 1;
		
		if(bCheck==false)
			nValue = 0;		
		   SysgptCommand command = SysgptCommand.getInstance();
		   command.setSwitchStatus(byType, (byte) nValue);
	}
			
	/**
	 * Records the type, sends that type number as a switch with value 1, closes any open dialog
	 * and marks the button active; only types 1 to 3 change the label.
	 */
	private void WaterHeaterClick(int nType)
	{		
		snHeaterType = nType;
		SysgptCommand command = SysgptCommand.getInstance();
		command.setSwitchStatus((byte)snHeaterType, (byte) 1);
		if(sWaterDialog!=null)
		{
			sWaterDialog.cancel();
			sWaterDialog = null;
		}
				
		final Button btnHeater = (Button)sAct.findViewById(R.id.btnWaterHeater);
		btnHeater.setBackgroundResource(R.drawable.btn_blue_bk);
		sbHeaterState = true;
		switch(snHeaterType)
		{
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
	}
	
	/**
	 * Applies a heater type reported from elsewhere without sending any command: 0 shows off and 1
	 * to 3 get their labels, while any other nonzero value turns the button blue but keeps its old
	 * text.
	 */
	public void updateWaterState(int nHaterType)
	{		
		sbHeaterState = (nHaterType==0)?false:true;	
		snHeaterType = nHaterType;
		
		final Button btnHeater = (Button)sAct.findViewById(R.id.btnWaterHeater);
		int nResourceId = (sbHeaterState==true)?R.drawable.btn_blue_bk:R.drawable.btn_black_bk_hover;
						 		
		btnHeater.setBackgroundResource(nResourceId);
		if(sbHeaterState==false)
		{
			btnHeater.setText("Water Heater");
		}
		else
		{
			switch(snHeaterType)
			{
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
			
		}		
	}
	
	/**
	 * Updates sbGenerator and, if the button exists, its look. Example: the button is pressed
	 * while stopped, so the old value is true; a report of false while it is still held then sets
	 * the skip flag and cancels the repeat.
	 */
	public void generatorStateChange(boolean bStart)
	{
		sbGenerator = bStart;
		Button btnGenerator = (Button)sAct.findViewById(R.id.btnGenerator);
		if(btnGenerator!=null)
		{		
			String strText = "";
			if(bStart==true)
			{
				strText = "Start";
				btnGenerator.setText(strText);
				btnGenerator.setBackgroundResource(R.drawable.btn_green_bk);
			}
			else
			{
				strText = "Stop";
				btnGenerator.setText(strText);			
				btnGenerator.setBackgroundResource(R.drawable.btn_red_bk);
			}
			if(	sbGeneratorStart && sbGenerator!=sbOldGenerator)
			{				
				sbChangegeneratorState = true;	
				sGeneratorHandler.removeCallbacks(runGenerator);
			}	
		
		}
	}	

	/**
	 * Cancels only the generator repeat; the prime repeat ends through its own release handling.
	 */
	public void stopGeneratorControl()
	{
		sGeneratorHandler.removeCallbacks(runGenerator);
	}
	
	// if visable = true show water heater, else hide water heater
	public void visableWaterHeater(boolean bVisable)
	{
		// GONE removes the heater button from the layout instead of leaving an empty space.
		final Button btnHeater = (Button)sAct.findViewById(R.id.btnWaterHeater);
		if(bVisable==true)
			btnHeater.setVisibility(View.VISIBLE);
		else
			btnHeater.setVisibility(View.GONE);			
	}
}
