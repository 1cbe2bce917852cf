/*
 * A setup button that steps through labelled states on each click. Its type picks which states the
 * cycle holds, and its index ties it to the Function with that ID in the current function setting.
 * Each state change updates the label, the background and that Function's state, and a click then
 * notifies the hosting activity.
 */
package com.elsalia.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.elsalia.dc.R;
import com.elsalia.dc.SetupActivity;
import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;

import java.util.ArrayList;

public class FunctionButton extends Button {
	
	private Context context;
	private int index;
	private int type;
	private int state;
	
	public FunctionButton(Context context) {
		super(context);
		this.context= context;
	}
	
	/**
	 * Only this constructor installs the click listener, so buttons built with the other two
	 * ignore clicks.
	 */
	public FunctionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context= context;
		init();
	}
	
	public FunctionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context= context;
	}

	public void setIndex(int index)	{
		this.index= index;
	}
	
	public void setType(int type) {
		this.type= type;
	}
	
	/**
	 * States 0 and 10 show "No" on the hover background; other known states use the blue one.
	 * Values outside 0 to 10 keep the old label but are still stored.
	 */
	public void setState(int state) {
				
		this.state= state;
		
		final Drawable btn_bk= getResources().getDrawable(R.drawable.btn_blue_bk);
		final Drawable btn_bk_hover= getResources().getDrawable(R.drawable.btn_black_bk_hover);
		
		switch(this.state)	{
		case 0:
			setText("No");
			setBackground(btn_bk_hover);
			break;
		case 1:
			setText("Yes");
			setBackground(btn_bk);
			break;
		case 2:
			setText("Propane");
			setBackground(btn_bk);
			break;
		case 3:
			setText("Gasoline");
			setBackground(btn_bk);
			break;
		case 4:
			setText("Electric");
			setBackground(btn_bk);
			break;
		case 5:
			setText("Hydraulic");
			setBackground(btn_bk);
			break;
		case 6:
			setText("Momentary");
			setBackground(btn_bk);
			break;
		case 7:
			setText("Latch");
			setBackground(btn_bk);
			break;
		case 8:
			setText("Both");
			setBackground(btn_bk);
			break;
		case 9:
			setText("Yes");
			setBackground(btn_bk);
			break;
		case 10:
			setText("No");
			setBackground(btn_bk_hover);
		default:
			break;
		}
		
		/* Update the state of the FunctionSetting array. */
		 
		final ArrayList<Function> functionSettings= SysgptSetup.getCurrentFunctionSetting();
		
		// Only the first Function whose ID equals the index is updated; if none matches, nothing
		// changes.
		for(int i= 0; i < functionSettings.size(); i++) {
			final Function func= functionSettings.get(i);
			if(func.getID() == this.index) {
				func.setState(this.state);
				break;
			}
		}
		
	}
	
	private void init() {
		
		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				nextState();
				
				// The context must be a SetupActivity for this cast to succeed.
				final SetupActivity setup_activity= (SetupActivity) context;
				setup_activity.OnFunctionSettingChange();
			}			
		});
		
	}
	
	public void nextState() {
		
		// Each type lists its states in click order; unlisted types such as 6 give an empty list.
		final ArrayList<Integer> states= new ArrayList<Integer>();
		
		switch(type) {
		case Function.FUN_TYPE_BUTTON:
			states.add(Function.BUTTON_STATE_OFF);
			states.add(Function.BUTTON_STATE_ON);
			break;
		case Function.FUN_TYPE_GENERATOR:
			states.add(Function.BUTTON_STATE_OFF);
			states.add(Function.BUTTON_STATE_PROPANE);
			states.add(Function.BUTTON_STATE_GASOLINE);
			break;
		case Function.FUN_TYPE_SLIDE1:
			states.add(Function.BUTTON_STATE_OFF);
			states.add(Function.BUTTON_STATE_ELECTRIC);
			states.add(Function.BUTTON_STATE_HYDRAULIC);
			break;
		case Function.FUN_TYPE_ELECTRIC_BUTTON:
			states.add(Function.BUTTON_STATE_OFF);
			states.add(Function.BUTTON_STATE_ON);
			break;
		case Function.FUN_TYPE_TRIGGER:
			states.add(Function.BUTTON_STATE_OFF);
			states.add(Function.BUTTON_STATE_MOMENTARY);
			states.add(Function.BUTTON_STATE_LATCH);
			break;
		case Function.FUN_TYPE_WATERHEATER:
			states.add(Function.BUTTON_STATE_OFF);
			states.add(Function.BUTTON_STATE_PROPANE);
			states.add(Function.BUTTON_STATE_ELECTRIC);
			states.add(Function.BUTTON_STATE_WBOTH);
			break;
		case Function.FUN_TYPE_ALARM:
			states.add(Function.BUTTON_STATE_INPUT_ON);
			states.add(Function.BUTTON_STATE_INPUT_OFF);
			break;
		default:
			break;
		}
		
		int currentState= -1;
		for(int i= 0; i < states.size(); i++)
		{
			if(states.get(i) == this.state) {
				currentState= i;
				break;
			}
		}
		// A state missing from the list makes the click do nothing. For type 2 in state 3,
		// position 2 becomes 3, equals the size, wraps to 0, and the state becomes 0.
		if(currentState != -1) {
			currentState++;
			if(currentState >= states.size())	{
				currentState= 0;
			}
			final int nextState= states.get(currentState);
			setState(nextState);
		}
	}
}
