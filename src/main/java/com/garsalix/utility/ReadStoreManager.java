/*
 * Reads and writes a passcode, its time interval and an on/off switch in the app's default shared
 * preferences. The preferences object is static and is set only by initContext, so initContext
 * must run before any getter or setter. Every method uses that object, and getInstance only
 * creates the holder.
 */
package com.garsalix.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ReadStoreManager
{
	private final static String PASSCODE_CHAR = "PASSCODE_CHAR";
	private final static String PASSCODE_TIME = "PASSCODE_TIME";
	private final static String PASSCODE_SWITCH = "PASSCODE_SWITCH";
	
	private static SharedPreferences mPASSCODEPrefs = null;
	private static ReadStoreManager instance = null;
	
	public static synchronized ReadStoreManager getInstance() 
	{
		if(instance == null)
		{
			instance = new ReadStoreManager();
		}
		return instance;
	}
	
	public static void initContext(Context context) 
	{
		mPASSCODEPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public String getPasscodeChar() 
	{
		// Returns null when no passcode has ever been stored, which differs from the empty string
		// that setPasscodeDefault writes.
		return mPASSCODEPrefs.getString(PASSCODE_CHAR, null);
	}
	
	public int getPasscodeTime() 
	{
		// Gives 1 while the key is absent, the same value setPasscodeTimeDefault writes.
		return mPASSCODEPrefs.getInt(PASSCODE_TIME, 1);
	}
	
	public boolean getPasscodeSwitch() 
	{
		// The switch counts as on until a value has been stored.
		return mPASSCODEPrefs.getBoolean(PASSCODE_SWITCH, true);
	}
	
	public void setPasscodeChar(String code) 
	{
		SharedPreferences.Editor editorPasscode = mPASSCODEPrefs.edit();
		editorPasscode.putString(PASSCODE_CHAR, code);
		// commit writes synchronously before returning, so a read right after it sees the new
		// value.
		editorPasscode.commit();
	}
	
	public void setPasscodeDefault() 
	{
		SharedPreferences.Editor editorPasscode = mPASSCODEPrefs.edit();
		editorPasscode.putString(PASSCODE_CHAR, "");
		editorPasscode.commit();
	}
	
	public void setPasscodeTime(int TimeIntervalMinutes) 
	{
		SharedPreferences.Editor editorPasscode = mPASSCODEPrefs.edit();
		editorPasscode.putInt(PASSCODE_TIME, TimeIntervalMinutes);
		editorPasscode.commit();
	}
	
	public void setPasscodeTimeDefault() 
	{
		SharedPreferences.Editor editorPasscode = mPASSCODEPrefs.edit();
		editorPasscode.putInt(PASSCODE_TIME, 1);
		editorPasscode.commit();
	}
	
	public void setPasscodeSwitch(boolean Switch) 
	{
		SharedPreferences.Editor editorPasscode = mPASSCODEPrefs.edit();
		editorPasscode.putBoolean(PASSCODE_SWITCH, Switch);
		editorPasscode.commit();
	}
}
