/*
 * Describes one configurable control: its name, ID, control type and current state, plus motor,
 * rename and setup flags and a link ID that starts at 0. Types come from the FUN_TYPE_ constants
 * and states from the BUTTON_STATE_ constants, stored as plain ints with no check against those
 * lists. After construction, only the state, name, edit flag, setup flag and link ID can change.
 */
package com.elsalia.function;

public class Function 
{	
	public static final int FUN_TYPE_BUTTON   	    = 	1;   
	public static final int FUN_TYPE_GENERATOR 	= 	2;   
	public static final int FUN_TYPE_SLIDE1   		= 	3;
	public static final int FUN_TYPE_ELECTRIC_BUTTON 	= 	4; 
	public static final int FUN_TYPE_TRIGGER       = 	5;
	public static final int FUN_TYPE_FUNCTION      = 	6;
	public static final int FUN_TYPE_WATERHEATER   = 	7;
	public static final int FUN_TYPE_ALARM         = 	8;
	
	public static final int BUTTON_STATE_OFF         = 	0; 
	public static final int BUTTON_STATE_ON       	 = 	1;
	public static final int BUTTON_STATE_PROPANE    = 	2; 
	public static final int BUTTON_STATE_GASOLINE   = 	3; 
	public static final int BUTTON_STATE_ELECTRIC   = 	4; 
	public static final int BUTTON_STATE_HYDRAULIC  = 	5; 	
	public static final int BUTTON_STATE_MOMENTARY  = 	6;
	public static final int BUTTON_STATE_LATCH      = 	7; 
	public static final int BUTTON_STATE_WBOTH      = 	8;
	public static final int BUTTON_STATE_INPUT_ON   = 	9; 
	public static final int BUTTON_STATE_INPUT_OFF  = 	10; 
	
	private String  mstrName;
	private int     mnId;
	private int     mnType;
	private int     mnState;
	private int     mLinkID;
	private boolean mbMotor;
	private boolean mbedit;
	private boolean mbSetup;
	/**
	 * The brename argument is stored as the edit flag that isEdit returns.
	 */
	public Function(String strName,           // Name of function
					int    nType,             // Type of control , check FUN_TYPE_. 
					int    nId,               // ID of function 
					boolean brename,
					int    nState,            // Default button state , check BUTTON_STATE_
					boolean bMotor,           // Motor function
					boolean bSetup)           // Setup function
	{
		mstrName = strName;
		mnType   = nType;
		mnId     = nId;
		mnState  = nState;		
		mbMotor  = bMotor;
		mbedit   = brename;
		mbSetup  = bSetup;
		mLinkID  = 0;
	}
	
	public int getType()
	{
		return mnType;
	}
	
	public String getName()
	{
		return mstrName;
	}
	
	public int getID()
	{
		return mnId;
	}
	
	public int getState()
	{
		return mnState;
	}
	
	/**
	 * Accepts any int; callers decide what the number means for this control's type.
	 */
	public void setState(int nState)
	{
		mnState = nState;
	}
	
	public boolean isEdit()
	{
		return mbedit;
	}
	
	public void setEdit(boolean bEdit)
	{
		mbedit = bEdit;
	}
	
	public void setName(String strName)
	{
		mstrName = strName;
	}
	
	public boolean isMotor()
	{
		return mbMotor;
	}
	
	public void setSetup(boolean bSetup)
	{
		mbSetup = bSetup;
	}
	
	public boolean isSetup()
	{
		return mbSetup;
	}
	
	public void setLinkID(int nID)
	{
		mLinkID = nID;
	}
	
	public int getLinkID()
	{
		return mLinkID;
	}
	
	/**
	 * True only for IDs 31 and 32, whatever the control type.
	 */
	public boolean isJacks()
	{
		return (mnId==31) || (mnId==32);
	}
}
