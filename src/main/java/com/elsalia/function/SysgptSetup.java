/*
 * Holds one static function list for the whole app, the current list, plus a staged plan list and
 * two ID/value lists, and translates between floor-plan strings, numeric function IDs and command
 * bytes. The current list is filled in one of three ways: from the PREFS_NAME preferences, which
 * store it under indexed keys, from an XML floor plan in the assets chosen by the hardware
 * version, or by copying the staged plan list. setHWMode must run first, because it sets both the
 * hardware version and the activity used to open assets. init must run next, because it sets the
 * context and creates the ID/value lists. Only after both can anything be read, parsed or saved.
 * Readers fall back in order: the cached list, then saved preferences, then the asset defaults.
 */
package com.elsalia.function;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

import com.elsalia.dc.MaintainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SysgptSetup
{
	public final static int ID_UNKNOW = 0;
	public final static int ID_GENERATOR = 1;
	public final static int ID_FUEL_STATION = 2;
	public final static int ID_FRESH_WATER_TANK1 = 3;
	public final static int ID_FRESH_WATER_TANK2 = 4;
	public final static int ID_BLACK_WATER_TANK1 = 5;
	public final static int ID_BLACK_WATER_TANK2 = 6;
	public final static int ID_GRAY_WATER_TANK1 = 7;
	public final static int ID_GRAY_WATER_TANK2 = 8;
	public final static int ID_GRAY_WATER_TANK3 = 9;
	public final static int ID_AWNING1 = 10;
	public final static int ID_AWNING2 = 11;
	public final static int ID_HYDRAULIC_SLIDE1 = 12;
	public final static int ID_ELECTRIC_SLIDE1 = 13;
	public final static int ID_SLIDE2 = 14;
	public final static int ID_SLIDE3 = 15;
	public final static int ID_SLIDE4 = 16;
	public final static int ID_SLIDE5 = 17;
	public final static int ID_LIGHT_GROUP1 = 18;
	public final static int ID_LIGHT_GROUP2 = 19;
	public final static int ID_LIGHT_GROUP3 = 20;
	public final static int ID_LIGHT_GROUP4 = 21;
	public final static int ID_AWNING_LIGHT = 22;
	public final static int ID_TRIGGER1 = 23;
	public final static int ID_TRIGGER2 = 24;
	public final static int ID_TRIGGER3 = 25;
	public final static int ID_TRIGGER4 = 26;
	public final static int ID_TRIGGER5 = 27;
	public final static int ID_TRIGGER6 = 28;
	public final static int ID_TRIGGER7 = 29;
	public final static int ID_TRIGGER8 = 30;
	public final static int ID_FRONT_LANDING_JACK = 31;
	public final static int ID_REAR_LANDING_JACK = 32;
	public final static int ID_WATERHEATER = 33;
	public final static int ID_WATER_PUMP = 34;
	public final static int ID_INTERIOR_LIGHT = 35;
	public final static int ID_EXTERIOR_LIGHT = 36;
	public final static int ID_SECURITY_LIGHT = 37;
	public final static int ID_AUTO_GENERATOR = 38;
	public final static int ID_SETUP = 99;

	public static final int SCREEN_MODE_MAIN = 0;
	public static final int SCREEN_MODE_FUNCTION = 1;
	public static final int SCREEN_MODE_SETUP = 2;
	
	public static final int VERSION_JRVCS1 = 1;
	public static final int VERSION_JRVCS105 = 2;
	public static final int VERSION_JRVCS2 = 3;	

	/**
	 * Flags indexed directly by function ID (0 to 99, so ID_SETUP fits); an index outside that
	 * range throws.
	 */
	private static boolean[] sbState = new boolean[100];
	private static boolean[] sbDisabState = new boolean[100];

	public final static String PREFS_NAME = "FunctionSettingFile";
	public final static String PREFS_PLAN = "FunctionFloorPlan";

	/**
	 * Plan entries staged by addSettingPlan; changeSetting copies them into the current list. Null
	 * until the first plan entry is added.
	 */
	private static ArrayList<Function> slstPlan;
	/**
	 * ADC entries as ID/value pairs, stored in PREFS_PLAN under ADCSize plus indexed
	 * ADCID/ADCValue keys. Created in init, so init must precede any add, load or save.
	 */
	private static ArrayList<FSetting> slstADC;
	private static ArrayList<FSetting> slstOverCurrent;
	
	/**
	 * The live function list that most lookups scan. Null until it is loaded from preferences,
	 * built from an asset, or started by addSetting.
	 */
	private static ArrayList<Function> slstCurrent;

	private static Context sContext;
	/**
	 * Activity used to open floor-plan assets and the FloorPlanSetting preferences; set only by
	 * setHWMode.
	 */
	private static Activity mAct;
	private static MaintainActivity mMaintainAct;

	private static boolean sbLicense = false;
	public static int sScreenMode = SCREEN_MODE_MAIN;
	private static boolean sbExit;
	private static int sHWVersion;
	private static String mstrBcmVer;
	public static int getHWVersion()
	{
		return sHWVersion;
	}

	/**
	 * Chooses the hardware version from the build product name, using the screen size only for one
	 * board. Example: product "sabresd_6dq" at 480x272 gives VERSION_JRVCS105, while the same
	 * board at any other size gives VERSION_JRVCS1. Any unknown product also falls back to
	 * VERSION_JRVCS1.
	 */
	public static void setHWMode(Activity act)
	{
		Display display = act.getWindowManager().getDefaultDisplay();
		Point size = new Point();
	    display.getSize(size);
	    int width = size.x;
	    int height = size.y;

	    // Stored before the version test because loadFloorPlan and checkFloorPlanGUID read assets
	    // and preferences through this activity.
	    mAct = act;
	    
	    if (Build.PRODUCT.equals("sabresd_6dq"))
	    {
	    	if (width == 480 && height == 272)
	    	{
	    		sHWVersion = SysgptSetup.VERSION_JRVCS105; 
	    	}
	    	else
	    	{
	    		sHWVersion = SysgptSetup.VERSION_JRVCS1; 
	    	}
	    }
	    else if (Build.PRODUCT.equals("jrvcs105"))
	    {
			sHWVersion = SysgptSetup.VERSION_JRVCS105;
	    }
	    else if (Build.PRODUCT.equals("jrvcs2"))
	    {
			sHWVersion = SysgptSetup.VERSION_JRVCS2;
	    }
	    else
	    {
	    	sHWVersion = SysgptSetup.VERSION_JRVCS1;
	    }
	}
	
	public static int getScreenMode()
	{
		return sScreenMode;
	}
	
	public static void setScreenMode(int nMode)
	{
		sScreenMode = nMode;
	}
	
	/**
	 * Rebuilds the current list from the version's XML asset. As a side effect, loadFloorPlan also
	 * overwrites the PREFS_NAME and ADC/over-current preferences. If the version was never set
	 * (0), no case matches and null is returned. If parsing fails, whatever entries were added
	 * before the error are returned.
	 */
	public static ArrayList<Function> getDefaultFunction()
	{
		// The list is dropped first so that addSetting, called during parsing, starts a fresh list
		// instead of appending to the old one.
		if (slstCurrent != null)	slstCurrent = null;
	    switch(getHWVersion())
	    {
	    	case SysgptSetup.VERSION_JRVCS1:
	    	{
	    		loadFloorPlan("JRVCS1.xml");
	    		break;
	    	}
	    	case SysgptSetup.VERSION_JRVCS105:
	    	{
	    		loadFloorPlan("JRVCS105.xml");
	    		break;
	    	}
	    	case SysgptSetup.VERSION_JRVCS2:
	    	{
	    		loadFloorPlan("JRVCS2.xml");
	    		break;
	    	}
	    }
		return slstCurrent;
	}
	
	public static void setMaintainAct(MaintainActivity act)
	{
		mMaintainAct = act;
	}
	
	/**
	 * Also refreshes the maintenance screen, if one was registered, so that it shows the new
	 * firmware string immediately.
	 */
	public static void setFirmwareVersion(String strVersion)
	{
		mstrBcmVer = strVersion;
		if (mMaintainAct != null)
		{
			mMaintainAct.update();
		}
	}
	
	public static String getFirmwareVersion()
	{
		return (mstrBcmVer == null) ? "Unknown" : mstrBcmVer;
	}
	
	/**
	 * The license flag is read before the lists exist. The lists must be created before
	 * loadOtherSetting, which fills them from saved preferences.
	 */
	public static void init(Context context)
	{
		sContext = context;
		LoadLicense();
		slstADC = new ArrayList<FSetting>();
		slstOverCurrent = new ArrayList<FSetting>();
		loadOtherSetting();
	}

	public static void currentSettingToDefault()
	{
		slstCurrent = getDefaultFunction();
	}
	
	/**
	 * Lazy lookup in three steps: return the cached list if present; otherwise load from
	 * PREFS_NAME, which leaves the list null when FunctionCount is 0; if it is still null, rebuild
	 * from the hardware asset.
	 */
	public static ArrayList<Function> getCurrentFunctionSetting()
	{
		if (slstCurrent != null)
		{
			return slstCurrent;
		}
		
		if (slstCurrent == null)
		{
			loadFunctionSetting(PREFS_NAME);
		}
		
		if (slstCurrent == null)
		{
			slstCurrent = getDefaultFunction();
		}		
		return slstCurrent;
	}

	public static void clearFunctionSetting()
	{
		slstCurrent.clear();
	}
	
	/**
	 * A floor plan counts as present only when PREFS_PLAN holds a non-zero FunctionCount.
	 */
	public static boolean isFloorPlan()
	{
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_PLAN, Activity.MODE_PRIVATE);
		int nCount = settings.getInt("FunctionCount", 0);		
		
		if (nCount != 0)	return true;
		
		return false;
	}
	
	/**
	 * Rebuilds the current list from indexed keys such as FunName0, FunType0 and so on, up to
	 * FunctionCount-1. A count of 0 leaves the current list untouched, which is how
	 * getCurrentFunctionSetting knows to fall back to defaults.
	 */
	public static void loadFunctionSetting(String strLoadName)
	{
		SharedPreferences settings = sContext.getSharedPreferences(strLoadName, Activity.MODE_PRIVATE);

		int nCount = settings.getInt("FunctionCount", 0);
		if (nCount != 0)
		{
			String[] strTag = new String[8];
			strTag[0] = "FunName";
			strTag[1] = "FunType";
			strTag[2] = "FunId";
			strTag[3] = "FunRename";
			strTag[4] = "FunState";
			strTag[5] = "FunMotor";
			strTag[6] = "FunSetup"; 
			strTag[7] = "FunLinkID";
			
			slstCurrent = new ArrayList<Function>();
			
			boolean bNewData = false;
			
			for (int i = 0; i < nCount; ++i)
			{
				String strName = settings.getString(strTag[0] + i, "");
				int nType = settings.getInt(strTag[1] + i, 0);
				int nId = settings.getInt(strTag[2] + i, 0);
				boolean bRename = settings.getBoolean(strTag[3] + i, false);
				int nState = settings.getInt(strTag[4] + i, 0);
				boolean bMotor =settings.getBoolean(strTag[5] + i, false);
				boolean bSetup =settings.getBoolean(strTag[6] + i, false);									
				int nLinkID = settings.getInt(strTag[7] + i, 0);
				
				// If any entry has its setup flag set, the data is taken to be in the newer
				// format. Only when no entry has it is the migration below applied.
				if (bSetup)
				{
					bNewData = true;
				}
				
				Function fun = new Function(strName, nType, nId, bRename, nState, bMotor, bSetup);
				fun.setLinkID(nLinkID);
				slstCurrent.add(fun);
			}		
			
			if (!bNewData)
			{
				//from old data to update set
				updateOldDataToNew(slstCurrent);
			}
		}
	}
	
	/**
	 * Migrates a list saved without setup flags. Every entry except the water heater and tank 1 of
	 * fresh, black and gray becomes setup-visible. Light groups 1 to 4 are linked to
	 * ID_INTERIOR_LIGHT. Tanks, generator and fuel station are made non-editable. Missing tank-1
	 * entries and the water heater are appended. The water pump and the three light-category
	 * entries are always appended, with no check for duplicates.
	 */
	public static void updateOldDataToNew(ArrayList<Function> setting)
	{
		boolean bHaveWaterHeater = false;
		Function fresh1 = null, black1 = null, gray1 = null;
		for (int i = 0; i < setting.size(); ++i)
		{
			if (setting.get(i).getID() != ID_WATERHEATER)
			{
				if (setting.get(i).getID() == ID_FRESH_WATER_TANK1 ||
					setting.get(i).getID() == ID_BLACK_WATER_TANK1 ||
					setting.get(i).getID() == ID_GRAY_WATER_TANK1)
				{
					setting.get(i).setSetup(false);
					if (setting.get(i).getID() == ID_FRESH_WATER_TANK1)	fresh1 = setting.get(i);
					if (setting.get(i).getID() == ID_BLACK_WATER_TANK1)	black1 = setting.get(i);
					if (setting.get(i).getID() == ID_GRAY_WATER_TANK1)	gray1 = setting.get(i);
				}
				else
				{
					setting.get(i).setSetup(true);
				}
				//link
				if (setting.get(i).getID() == ID_LIGHT_GROUP1 ||
					setting.get(i).getID() == ID_LIGHT_GROUP2 ||
					setting.get(i).getID() == ID_LIGHT_GROUP3 ||
					setting.get(i).getID() == ID_LIGHT_GROUP4)
				{
					setting.get(i).setLinkID(ID_INTERIOR_LIGHT);
				}				
			}
			else
			{
				bHaveWaterHeater = true;
			}
			
			//enable rename
			if (setting.get(i).getID() != ID_GENERATOR &&
				setting.get(i).getID() != ID_FUEL_STATION && 
				setting.get(i).getID() != ID_FRESH_WATER_TANK1 &&
				setting.get(i).getID() != ID_FRESH_WATER_TANK2 &&
				setting.get(i).getID() != ID_BLACK_WATER_TANK1 &&
				setting.get(i).getID() != ID_BLACK_WATER_TANK2 &&
				setting.get(i).getID() != ID_GRAY_WATER_TANK1 &&
				setting.get(i).getID() != ID_GRAY_WATER_TANK2 &&
				setting.get(i).getID() != ID_GRAY_WATER_TANK3)
			{
				setting.get(i).setEdit(true);
			}
			else
			{
				setting.get(i).setEdit(false);				
			}			
		}
		
		// Presence was noted in the loop above, from the list passed in.
		if (fresh1 == null)
		{
			Function funFresh1 = new Function("Fresh 1", 1, ID_FRESH_WATER_TANK1, false, 1, false, false);
			setting.add(funFresh1);
		}

		if (black1 == null)
		{
			Function funBlack1 = new Function("Black 1", 1, ID_BLACK_WATER_TANK1, false, 1, false, false);
			setting.add(funBlack1);
		}
		
		if (gray1 == null)
		{
			Function funGray1 = new Function("Gray 1", 1, ID_GRAY_WATER_TANK1, false, 1, false, false);
			setting.add(funGray1);
		}
		
		if (!bHaveWaterHeater)
		{
			// Type 7 and state 8 match what FunctionTypeFormID gives ID_WATERHEATER and what
			// FunctionStateformString gives "Both".
			Function funWaterHeater = new Function("Water Heater", 7, ID_WATERHEATER, false, 8, false, false);
			setting.add(funWaterHeater);
		}
		
		Function funWaterPump = new Function("Water Pump", 1, ID_WATER_PUMP, false, 1, false, false);
		Function funIntLight = new Function("Interior Lights", 1, ID_INTERIOR_LIGHT, false, 1, false, false);
		Function funExtLight = new Function("Exterior Lights", 1, ID_EXTERIOR_LIGHT, false, 1, false, false);
		Function funSecLight = new Function("Security Lights", 1, ID_SECURITY_LIGHT, false, 1, false, false);
		setting.add(funWaterPump);
		setting.add(funIntLight);
		setting.add(funExtLight);
		setting.add(funSecLight);
	}
	
	/**
	 * Each list is cleared only when its own count is non-zero, so a zero count keeps whatever the
	 * list already holds.
	 */
	public static void loadOtherSetting()
	{
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_PLAN, Activity.MODE_PRIVATE);
		int nCount = settings.getInt("ADCSize", 0);
		
		if (nCount != 0)
		{
			slstADC.clear();
			String[] strTag = { "ADCID", "ADCValue" };
			for (int i = 0; i < nCount; ++i)
			{
				FSetting adc = new FSetting();
				adc.mID = settings.getInt(strTag[0] + i, 0);
				adc.mValue = settings.getInt(strTag[1] + i, 0);
			
				slstADC.add(adc);
			}
		}
		
		int nCount2 = settings.getInt("OverCurrentSize", 0);
		if (nCount2 != 0)
		{
			slstOverCurrent.clear();
			String[] strTag2 = { "OverCurrentID", "OverCurrentValue" };
			
			for (int i = 0; i < nCount2; ++i)
			{
				FSetting overcurrent = new FSetting();
				overcurrent.mID = settings.getInt(strTag2[0] + i, 0);
				overcurrent.mValue = settings.getInt(strTag2[1] + i, 0);
				
				slstOverCurrent.add(overcurrent);					
			}
		}
	}

	/**
	 * Works like loadFunctionSetting, but reads from PREFS_PLAN into a new list and leaves the
	 * current list alone. It returns null when FunctionCount is 0.
	 */
	public static ArrayList<Function> getFloorPlanSetting()
	{
		ArrayList<Function> avSetting = new ArrayList<Function>();
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_PLAN, Activity.MODE_PRIVATE);
		int nCount = settings.getInt("FunctionCount", 0);
		
		if (nCount == 0)
		{
			avSetting = null;
		}
		else
		{
			String[] strTag = new String[8];
			strTag[0] = "FunName";
			strTag[1] = "FunType";
			strTag[2] = "FunId";
			strTag[3] = "FunRename";
			strTag[4] = "FunState";
			strTag[5] = "FunMotor";
			strTag[6] = "FunSetup"; 
			strTag[7] = "FunLinkID";
			
			boolean bNewData = false;
			
			for (int i = 0; i < nCount; ++i)
			{
				String strName = settings.getString(strTag[0] + i, "");
				int nType = settings.getInt(strTag[1] + i, 0);
				int nId = settings.getInt(strTag[2] + i, 0);
				boolean bRename = settings.getBoolean(strTag[3] + i, false);
				int nState = settings.getInt(strTag[4] + i, 0);
				boolean bMotor =settings.getBoolean(strTag[5] + i, false);
				boolean bSetup =settings.getBoolean(strTag[6] + i, false);
				int nLinkID = settings.getInt(strTag[7] + i, 0);
				
				Function fun = new Function(strName, nType, nId, bRename, nState, bMotor, bSetup);
				fun.setLinkID(nLinkID);
				avSetting.add(fun);
				
				if (bSetup)
				{
					bNewData = true;
				}
			}
			
			if (!bNewData)
			{
				//from old data to update set
				updateOldDataToNew(avSetting);
			}
		}
		
		return avSetting;
	}
	
	public static void saveFloorPlanInfo(String strAppVersion, String strGuid, String strHWModel, String strProduct, String strModel, String strProgramname, String strversion)
	{
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_PLAN, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("FloorPlan_AppVersion", strAppVersion);
		editor.putString("FloorPlan_GUID", strGuid);
		editor.putString("FloorPlan_HWModel", strHWModel);
		editor.putString("FloorPlan_Product", strProduct);
		editor.putString("FloorPlan_Model", strModel);
		editor.putString("FloorPlan_Programname", strProgramname);
		editor.putString("FloorPlan_AppVersion", strAppVersion);
		editor.putString("FloorPlan_version", strversion);
		editor.commit();
	}
	
	/**
	 * Writes each entry under its tag plus its index, then writes the count. Keys left over from a
	 * longer earlier list stay in the file but are never read, because readers stop at
	 * FunctionCount. The current list must be non-null.
	 */
	public static void saveFunctionSetting(String strSaveName)
	{
		SharedPreferences settings = sContext.getSharedPreferences(strSaveName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
		String[] strTag = { "FunName", "FunType", "FunId", "FunRename", "FunState", "FunMotor", "FunSetup", "FunLinkID" };

		for (int i = 0; i < slstCurrent.size(); ++i)
		{
			Function fun = slstCurrent.get(i);
			editor.putString(strTag[0] + i, fun.getName());		
			editor.putInt(strTag[1] + i, fun.getType());
			editor.putInt(strTag[2] + i, fun.getID());
			// The rename slot stores the edit flag, so the rename flag passed to the Function
			// constructor on load round-trips as isEdit.
			editor.putBoolean(strTag[3] + i, fun.isEdit());
			editor.putInt(strTag[4] + i, fun.getState());
			editor.putBoolean(strTag[5] + i, fun.isMotor());
			editor.putBoolean(strTag[6] + i, fun.isSetup());
			editor.putInt(strTag[7] + i, fun.getLinkID());
		}
		
		editor.putInt("FunctionCount", slstCurrent.size());		
		editor.commit();
	}
	
	public static void saveOtherSetting()
	{
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_PLAN, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		String[] strTag = { "ADCID", "ADCValue" };
		for (int i = 0; i < slstADC.size(); ++i)
		{
			FSetting adc = slstADC.get(i);
			
			editor.putInt(strTag[0] + i, adc.mID);
			editor.putInt(strTag[1] + i, adc.mValue);
		}
		
		// This first commit saves the ADC data. The same editor is then reused, so the second
		// commit writes the over-current keys.
		editor.putInt("ADCSize", slstADC.size());
		editor.commit();
		
		String[] strTag2 = { "OverCurrentID", "OverCurrentValue" };
		for (int i = 0; i < slstOverCurrent.size(); ++i)
		{
			FSetting adc = slstOverCurrent.get(i);
			
			editor.putInt(strTag2[0] + i, adc.mID);
			editor.putInt(strTag2[1] + i, adc.mValue);
		}
		
		editor.putInt("OverCurrentSize", slstOverCurrent.size());
		editor.commit();
	}

	/**
	 * The current list is captured first, because getDefaultFunction replaces the current list and
	 * rewrites PREFS_NAME; both are put back before comparing. Entries are compared in order with
	 * Function.equals, so the same items in a different order count as not default.
	 */
	public static boolean isDefaultSetting()
	{
		ArrayList<Function> lstSetting = getCurrentFunctionSetting();
		ArrayList<Function> lstDefault = getDefaultFunction();
		slstCurrent = lstSetting;
		saveFunctionSetting(PREFS_NAME);
		if (lstSetting.size() == lstDefault.size())
		{
			for (int i = 0; i < lstSetting.size(); ++i)
			{
				if (!lstSetting.get(i).equals(lstDefault.get(i)))
				{
					return false;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns entries with a non-zero state, leaving out the IDs that isNotItem filters. The first
	 * call makes sure the current list is loaded.
	 */
	public static ArrayList<Function> getFunctionOnSetting()
	{
		getCurrentFunctionSetting();
		ArrayList<Function> lstOn = new ArrayList<Function>();
		
		for (int i = 0; i < slstCurrent.size(); ++i)
		{
			if (slstCurrent.get(i).getState() != 0 && !isNotItem(slstCurrent.get(i).getID()))
			{
				lstOn.add(slstCurrent.get(i));
			}
		}
		
		return lstOn;
	}
	
	/**
	 * True for tanks, generator, fuel station, water heater, pump, the light categories and auto
	 * generator. It is also true for a trigger whose stored state is 9 or 10, which
	 * FunctionStateformString assigns to "InputON" and "InputOFF". For triggers, getFunction must
	 * find the entry in the current list.
	 */
	public static boolean isNotItem(int nID)
	{
		boolean bResult = false;
		
		if (nID == ID_TRIGGER1 || 
			nID == ID_TRIGGER2 || 
			nID == ID_TRIGGER3 || 
			nID == ID_TRIGGER4 || 
			nID == ID_TRIGGER5 || 
			nID == ID_TRIGGER6 || 
			nID == ID_TRIGGER7 || 
			nID == ID_TRIGGER8)
		{
			Function fun = getFunction(nID);
			
			// triggers configured as inputs (InputON / InputOFF)
			if (fun.getState() == Function.BUTTON_STATE_INPUT_ON ||
				fun.getState() == Function.BUTTON_STATE_INPUT_OFF)
			{
				bResult = true;
			}
		}
		else 
		{
			if (nID == ID_GENERATOR || 
				nID == ID_FUEL_STATION || 
				nID == ID_FRESH_WATER_TANK1 || 
				nID == ID_FRESH_WATER_TANK2 ||
				nID == ID_BLACK_WATER_TANK1 || 
				nID == ID_BLACK_WATER_TANK2 || 
				nID == ID_GRAY_WATER_TANK1 ||
				nID == ID_GRAY_WATER_TANK2 || 
				nID == ID_GRAY_WATER_TANK3 ||
				nID == ID_WATERHEATER ||
				nID == ID_WATER_PUMP ||
				nID == ID_INTERIOR_LIGHT ||
				nID == ID_EXTERIOR_LIGHT ||
				nID == ID_SECURITY_LIGHT ||
				nID == ID_AUTO_GENERATOR)
			{
				bResult = true;
			}
		}
		return bResult;
	}
	
	public static boolean getState(int nIndex)
	{
		return sbState[nIndex];
	}

	public static void setState(int nIndex,boolean bState)
	{
		sbState[nIndex] = bState;
	}
	
	/**
	 * Resets the staged plan and both ID/value lists, but not the current list or the saved
	 * preferences.
	 */
	public static void clearFloorSetting()
	{
		if (slstPlan != null)	slstPlan.clear();
		slstADC.clear();
		slstOverCurrent.clear();		
	}
	
	/**
	 * Strings that FunctionIDformString does not recognise map to ID_UNKNOW and are dropped
	 * silently. Type, state and motor flag are all derived here from the ID and state strings, so
	 * the caller supplies only the label and the two flags.
	 */
	public static void addSetting(String strID, String strState, String strLabel, boolean bSetup, boolean bEdit)
	{
		int nID = FunctionIDformString(strID);
		if (nID != ID_UNKNOW)
		{
			if (slstCurrent == null)
			{
				slstCurrent = new ArrayList<Function>();	
			}		
			
			int nType = FunctionTypeFormID(nID, strState);
			int nState = FunctionStateformString(strState);
			boolean bMotor = getMotorformID(nID);
			
			Function fun = new Function(strLabel, nType, nID, bEdit, nState, bMotor, bSetup);
			slstCurrent.add(fun);			
		}		
	}
	
	/**
	 * Same conversion as addSetting, but appends to the staged plan list instead of the current
	 * list.
	 */
	public static void addSettingPlan(String strID, String strState, String strLabel, boolean bSetup, boolean bEdit)
	{
		int nID = FunctionIDformString(strID);
		if (nID != ID_UNKNOW)
		{
			if (slstPlan == null)	slstPlan = new ArrayList<Function>();
			
			int nType = FunctionTypeFormID(nID, strState);
			int nState = FunctionStateformString(strState);
			boolean bMotor = getMotorformID(nID);
			
			Function fun = new Function(strLabel, nType, nID, bEdit, nState, bMotor, bSetup);
			slstPlan.add(fun);
		}
	}

	public static void addADCSetting(int nID, int nValue)
	{
		FSetting adc = new FSetting();
		adc.mID = nID;
		adc.mValue = nValue;
		
		slstADC.add(adc);
	}

	public static void addOverCurrentSetting(int nID, int nValue)
	{
		FSetting overcurrent = new FSetting();
		overcurrent.mID = nID;
		overcurrent.mValue = nValue;
		slstOverCurrent.add(overcurrent);
	}
	
	/**
	 * Replaces the current list's contents with the plan's Function objects by reference, so later
	 * edits to one list are visible in the other. Both lists must already exist.
	 */
	public static void changeSetting()
	{
	    	slstCurrent.clear();
	    	for (int i = 0; i < slstPlan.size(); ++i)
	    	{
	    		slstCurrent.add(slstPlan.get(i));
	    	}
	}
	
	public static void clearSetting()
	{
		slstCurrent.clear();
	}
	
	public static void addSetupItem(Function fun)
	{
	    slstCurrent.add(fun);
	}
	
	/**
	 * Maps a function ID to its command byte. Example: ID_TRIGGER3 (25) gives 14, and
	 * ToSetupID(14) returns ID_TRIGGER3. IDs with no case, and a front jack whose state is neither
	 * 4 nor 5, fall through to 0, the same value as ID_AWNING1.
	 */
	public static byte ToCommandID(int nSetupID)
	{
		byte tByte = 0;
	    switch (nSetupID)
	    {
	    	case ID_AWNING1: 
	    	{
	    		tByte = 0;
	    		break;
	    	}
	    	case ID_AWNING2: 
	    	{
	    		tByte = 1;
	    		break;
	    	}
	    	case ID_HYDRAULIC_SLIDE1: 
	    	{
	    		tByte = 2;
	    		break;
	    	}
	    	case ID_ELECTRIC_SLIDE1: 
	    	{
	    		tByte = 3;
	    		break;
	    	}
	    	case ID_SLIDE2: 
	    	{
	    		tByte = 4;
	    		break;
	    	}
	    	case ID_SLIDE3: 
	    	{
	    		tByte = 5;
	    		break;
	    	}
	    	case ID_SLIDE4: 
	    	{
	    		tByte = 6;
	    		break;
	    	}
	    	case ID_SLIDE5: 
	    	{
	    		tByte = 7;
	    		break;
	    	}
	    	case ID_LIGHT_GROUP1: 
	    	{
	    		tByte = 8;
	    		break;
	    	}
	    	case ID_LIGHT_GROUP2: 
	    	{
	    		tByte = 9;
	    		break;
	    	}
	    	case ID_LIGHT_GROUP3: 
	    	{
	    		tByte = 10;
	    		break;
	    	}
	    	case ID_LIGHT_GROUP4: 
	    	{
	    		tByte = 11;
	    		break;
	    	}
	    	case ID_AWNING_LIGHT: 
	    	{
	    		tByte = 7;
	    		break;
	    	}
	    	case ID_TRIGGER1: 
	    	{
	    		tByte = 12;
	    		break;
	    	}
	    	case ID_TRIGGER2: 
	    	{
	    		tByte = 13;
	    		break;
	    	}
	    	case ID_TRIGGER3: 
	    	{
	    		tByte = 14;
	    		break;
	    	}
	    	case ID_TRIGGER4: 
	    	{
	    		tByte = 15;
	    		break;
	    	}
	    	case ID_TRIGGER5: 
	    	{
	    		tByte = 16;
	    		break;
	    	}
	    	case ID_TRIGGER6: 
	    	{
	    		tByte = 17;
	    		break;
	    	}
	    	case ID_TRIGGER7: 
	    	{
	    		tByte = 18;
	    		break;
	    	}
	    	case ID_TRIGGER8: 
	    	{
	    		tByte = 19;
	    		break;
	    	}
	    	case ID_FRONT_LANDING_JACK:
	    	{
	    		// The front jack's byte depends on its configured state ("Hydraulic" is 5,
	    		// "Electric" is 4), read from the current list.
	    		int nState = SysgptSetup.getSettingState(ID_FRONT_LANDING_JACK);
	    		if (nState == Function.BUTTON_STATE_HYDRAULIC)	// hydraulic
	    		{
	    			tByte = 8;
	    		}
	    		else if (nState == Function.BUTTON_STATE_ELECTRIC)	// electric
	    		{
	    			tByte = 9;
	    		}
	    		break;	    		
	    	}
	    	case ID_REAR_LANDING_JACK:
	    	{
	    		tByte = 10; 
	    		break;
	    	}
	    }
	    return tByte;
	}
	
	/**
	 * Motor variant of ToCommandID. Triggers sit one lower here (ID_TRIGGER1 gives 11 instead of
	 * 12), and there are no entries for ID_AWNING1 or the lights, so those give 0.
	 */
	public static byte ToMotorCommandID(int nSetupID)
	{
		byte tByte = 0;
	    switch (nSetupID)
	    {
	    	case ID_AWNING2: 
	    	{
	    		tByte = 1;
	    		break;
	    	}
	    	case ID_HYDRAULIC_SLIDE1: 
	    	{
	    		tByte = 2;
	    		break;
	    	}
	    	case ID_ELECTRIC_SLIDE1: 
	    	{
	    		tByte = 3;
	    		break;
	    	}
	    	case ID_SLIDE2: 
	    	{
	    		tByte = 4;
	    		break;
	    	}
	    	case ID_SLIDE3: 
	    	{
	    		tByte = 5;
	    		break;
	    	}
	    	case ID_SLIDE4: 
	    	{
	    		tByte = 6;
	    		break;
	    	}
	    	case ID_SLIDE5:
	    	{
	    		tByte = 7;
	    		break;	    		
	    	}
	    	case ID_TRIGGER1: 
	    	{
	    		tByte = 11;
	    		break;
	    	}
	    	case ID_TRIGGER2: 
	    	{
	    		tByte = 12;
	    		break;
	    	}
	    	case ID_TRIGGER3: 
	    	{
	    		tByte = 13;
	    		break;
	    	}
	    	case ID_TRIGGER4: 
	    	{
	    		tByte = 14;
	    		break;
	    	}
	    	case ID_TRIGGER5: 
	    	{
	    		tByte = 15;
	    		break;
	    	}
	    	case ID_TRIGGER6: 
	    	{
	    		tByte = 16;
	    		break;
	    	}
	    	case ID_TRIGGER7: 
	    	{
	    		tByte = 17;
	    		break;
	    	}
	    	case ID_TRIGGER8: 
	    	{
	    		tByte = 18;
	    		break;
	    	}
	    	case ID_FRONT_LANDING_JACK:
	    	{
	    		int nState = SysgptSetup.getSettingState(ID_FRONT_LANDING_JACK);
	    		if (nState == Function.BUTTON_STATE_HYDRAULIC)	// hydraulic
	    		{
	    			tByte = 8;
	    		}
	    		else if (nState == Function.BUTTON_STATE_ELECTRIC)	// electric
	    		{
	    			tByte = 9;
	    		}
	    		break;	    		
	    	}
	    	case ID_REAR_LANDING_JACK:
	    	{
	    		tByte = 10; 
	    		break;
	    	}
	    }
	    return tByte;
	}

	/**
	 * Inverse of ToCommandID, but only for trigger bytes 12 to 19; every other byte returns -1.
	 */
	public static int ToSetupID(int nCommandID)
	{		
		int nSetup = -1;

	    switch (nCommandID)
	    {
	    	case 12:
	    	{
	    		nSetup = ID_TRIGGER1;
	    		break;
	    	}
	    	case 13:
	    	{
	    		nSetup = ID_TRIGGER2;
	    		break;
	    	}
	    	case 14:
	    	{
	    		nSetup = ID_TRIGGER3;
	    		break;
	    	}
	    	case 15:
	    	{
	    		nSetup = ID_TRIGGER4;
	    		break;
	    	}
	    	case 16:
	    	{
	    		nSetup = ID_TRIGGER5;
	    		break;
	    	}
	    	case 17:
	    	{
	    		nSetup = ID_TRIGGER6;
	    		break;
	    	}
	    	case 18:
	    	{
	    		nSetup = ID_TRIGGER7;
	    		break;
	    	}
	    	case 19:
	    	{
	    		nSetup = ID_TRIGGER8;
	    		break;
	    	}
	    }
	   	
		return nSetup;
	}

	/**
	 * Inverse of ToMotorCommandID for trigger bytes 11 to 18; others return -1. Example: 11 gives
	 * ID_TRIGGER1.
	 */
	public static int ToMotorSetupID(int nCommandID)
	{		
		int nSetup = -1;

	    switch (nCommandID)
	    {
	    	case 11:
	    	{
	    		nSetup = ID_TRIGGER1;
	    		break;
	    	}
	    	case 12:
	    	{
	    		nSetup = ID_TRIGGER2;
	    		break;
	    	}
	    	case 13:
	    	{
	    		nSetup = ID_TRIGGER3;
	    		break;
	    	}
	    	case 14:
	    	{
	    		nSetup = ID_TRIGGER4;
	    		break;
	    	}
	    	case 15:
	    	{
	    		nSetup = ID_TRIGGER5;
	    		break;
	    	}
	    	case 16:
	    	{
	    		nSetup = ID_TRIGGER6;
	    		break;
	    	}
	    	case 17:
	    	{
	    		nSetup = ID_TRIGGER7;
	    		break;
	    	}
	    	case 18:
	    	{
	    		nSetup = ID_TRIGGER8;
	    		break;
	    	}
	    }
	   	
		return nSetup;
	}
	
	/**
	 * Maps floor-plan labels to IDs by exact, case-sensitive match. Any other text, including a
	 * light-group link name not listed here, returns ID_UNKNOW (0).
	 */
	public static int FunctionIDformString(String strID)
	{
		int nID = 0;

		if (strID.equals("Generator"))
			nID = ID_GENERATOR;
		else if (strID.equals("Fuel Station"))
			nID = ID_FUEL_STATION;
		else if (strID.equals("Fresh 1"))
			nID = ID_FRESH_WATER_TANK1;
		else if (strID.equals("Fresh 2"))
			nID = ID_FRESH_WATER_TANK2;
		else if (strID.equals("Black 1"))
			nID = ID_BLACK_WATER_TANK1;
		else if (strID.equals("Black 2"))
			nID = ID_BLACK_WATER_TANK2;
		else if (strID.equals("Gray 1"))
			nID = ID_GRAY_WATER_TANK1;
		else if (strID.equals("Gray 2"))
			nID = ID_GRAY_WATER_TANK2;
		else if (strID.equals("Gray 3"))
			nID = ID_GRAY_WATER_TANK3;
		else if (strID.equals("Water Heater"))
			nID = ID_WATERHEATER;		
		else if (strID.equals("Light Group 1"))
			nID = ID_LIGHT_GROUP1;
		else if (strID.equals("Light Group 2"))
			nID = ID_LIGHT_GROUP2;
		else if (strID.equals("Light Group 3"))
			nID = ID_LIGHT_GROUP3;
		else if (strID.equals("Light Group 4"))
			nID = ID_LIGHT_GROUP4;
		else if (strID.equals("Awning Light"))
			nID = ID_AWNING_LIGHT;
		else if (strID.equals("Hydraulic Slide Rooms"))
			nID = ID_HYDRAULIC_SLIDE1;
		else if (strID.equals("Electric Slide 1"))
			nID = ID_ELECTRIC_SLIDE1;
		else if (strID.equals("Electric Slide 2"))
			nID = ID_SLIDE2;
		else if (strID.equals("Electric Slide 3"))
			nID = ID_SLIDE3;
		else if (strID.equals("Electric Slide 4"))
			nID = ID_SLIDE4;
		else if (strID.equals("Electric Slide 5"))
			nID = ID_SLIDE5;
		else if (strID.equals("Trigger 1"))
			nID = ID_TRIGGER1;
		else if (strID.equals("Trigger 2"))
			nID = ID_TRIGGER2;
		else if (strID.equals("Trigger 3"))
			nID = ID_TRIGGER3;
		else if (strID.equals("Trigger 4"))
			nID = ID_TRIGGER4;
		else if (strID.equals("Trigger 5"))
			nID = ID_TRIGGER5;
		else if (strID.equals("Trigger 6"))
			nID = ID_TRIGGER6;
		else if (strID.equals("Trigger 7"))
			nID = ID_TRIGGER7;
		else if (strID.equals("Trigger 8"))
			nID = ID_TRIGGER8;
		else if (strID.equals("Awning 1"))
			nID = ID_AWNING1;
		else if (strID.equals("Awning 2"))
			nID = ID_AWNING2;
		else if (strID.equals("Hitch"))
		{
			nID = ID_FRONT_LANDING_JACK;
		}
		else if (strID.equals("Electric Rear Jacks"))
		{
			nID = ID_REAR_LANDING_JACK;
		}
		else if (strID.equals("Water Pump"))
		{
			nID = ID_WATER_PUMP;
		}
		else if (strID.equals("Interior Lights"))
		{
			nID = ID_INTERIOR_LIGHT;
		}
		else if (strID.equals("Exterior Lights"))
		{
			nID = ID_EXTERIOR_LIGHT;
		}
		else if (strID.equals("Security Lights"))
		{
			nID = ID_SECURITY_LIGHT;
		}
		else if (strID.equals("Auto Generator"))
		{
			nID = ID_AUTO_GENERATOR;
		}
		return nID;
	}
	
	public static boolean getMotorformID(int nID)
	{
		boolean bResult = false;
		
		switch (nID)
		{
			case ID_AWNING1:
			case ID_AWNING2:
			case ID_HYDRAULIC_SLIDE1:
			case ID_ELECTRIC_SLIDE1:
			case ID_SLIDE2:
			case ID_SLIDE3:
			case ID_SLIDE4:
			case ID_SLIDE5:
				bResult = true;
				break;
				
			case ID_FRONT_LANDING_JACK:
			case ID_REAR_LANDING_JACK:
				bResult = true;
				break;
		}
		
		return bResult;
	}
	
	/**
	 * Derives the type code from the ID. Most IDs get 1; a trigger gets 8 when its state string is
	 * "InputON" or "InputOFF", and 5 otherwise. Example: a trigger row built from "Input" plus
	 * default "ON" gives type 8.
	 */
	public static int FunctionTypeFormID(int nID, String strState)
	{
		int nType = 1;

		switch (nID)
		{
			case SysgptSetup.ID_GENERATOR:
				nType = 2;
				break;
			case SysgptSetup.ID_TRIGGER1:
			case SysgptSetup.ID_TRIGGER2:
			case SysgptSetup.ID_TRIGGER3:
			case SysgptSetup.ID_TRIGGER4:
			case SysgptSetup.ID_TRIGGER5:
			case SysgptSetup.ID_TRIGGER6:
			case SysgptSetup.ID_TRIGGER7:
			case SysgptSetup.ID_TRIGGER8:
			{
				if (strState.equals("InputON") || strState.equals("InputOFF"))
				{
					nType = 8;
				}
				else
				{
					nType = 5;
				}				
				break;
			}
			case ID_FRONT_LANDING_JACK:
			{
				nType = 3;
				break;
			} 	
			case ID_REAR_LANDING_JACK:
			{
				nType = 4;
				break;
			} 	
			case ID_WATERHEATER:
			{
				nType = 7;
				break;				
			}
		}		
		return nType;
	}

	public static boolean FunctionRenameFormID(int nID)
	{
		boolean bResult = false;
		
		switch (nID)
		{
			case ID_AWNING1:
			case ID_AWNING2:
			case ID_HYDRAULIC_SLIDE1:
			case ID_ELECTRIC_SLIDE1:
			case ID_SLIDE2:
			case ID_SLIDE3:
			case ID_SLIDE4:
			case ID_SLIDE5:
			case ID_LIGHT_GROUP1:
			case ID_LIGHT_GROUP2:
			case ID_LIGHT_GROUP3:
			case ID_LIGHT_GROUP4:
			case ID_AWNING_LIGHT:
			case ID_TRIGGER1:
			case ID_TRIGGER2:
			case ID_TRIGGER3:
			case ID_TRIGGER4:
			case ID_TRIGGER5:
			case ID_TRIGGER6:
			case ID_TRIGGER7:
			case ID_TRIGGER8:
				bResult = true;
				break;						 	
		}
		
		return bResult;	
	}
	
	public static boolean FunctionMotorFormID(int nID)
	{
		boolean bResult = false;
		
		switch (nID)
		{
			case ID_AWNING1:
			case ID_AWNING2:
			case ID_HYDRAULIC_SLIDE1:
			case ID_ELECTRIC_SLIDE1:
			case ID_SLIDE2:
			case ID_SLIDE3:
			case ID_SLIDE4:
			case ID_SLIDE5:
				bResult = true;
				break;
	
			case ID_FRONT_LANDING_JACK:
			case ID_REAR_LANDING_JACK:
				bResult = true;
				break;
		}
		
		return bResult;		
	}
	
	/**
	 * Unrecognised strings return 0, the same value as "No".
	 */
	public static int FunctionStateformString(String strState)	
	{
		int nState = 0;
		
		if (strState.equals("Yes"))
		{
			nState = 1;
		}
		else if (strState.equals("No"))
		{
			nState = 0;
		}
		else if (strState.equals("Propane"))
		{
			nState = 2;
		}
		else if (strState.equals("Gasoline"))
		{
			nState = 3;
		}
		else if (strState.equals("Electric"))
		{
			nState = 4;
		}
		else if (strState.equals("Hydraulic"))
		{
			nState = 5;
		}
		else if (strState.equals("Momentary"))
		{
			nState = 6;
		}
		else if (strState.equals("Latch"))
		{
			nState = 7;
		}
		else if (strState.equals("Both"))
		{
			nState = 8;
		}
		else if (strState.equals("InputON"))
		{
			nState = 9;
		}
		else if (strState.equals("InputOFF"))
		{
			nState = 10;
		}
		
		return nState; 
	}
	
	/**
	 * Returns the state of the first entry with this ID, or 0 if none is found. The current list
	 * must be non-null.
	 */
	public static int getSettingState(int nID)
	{
		int state = 0;
		
		for (int i = 0; i < slstCurrent.size(); ++i)
		{
			Function fun = slstCurrent.get(i);
			if (fun.getID() == nID)
			{
				state = fun.getState();
				break;
			}
		}
		
		return state;
	}
	
	/**
	 * Persists the license flag as true and mirrors it in memory; nothing here ever sets it back
	 * to false.
	 */
	public static void SaveLicense()
	{
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("License", true);
		edit.commit();
		sbLicense = true;
	}

	public static void LoadLicense()
	{
		SharedPreferences settings = sContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		sbLicense = settings.getBoolean("License", false);
	}
	
	public static boolean getLicenseState()
	{
		return sbLicense;
	}
	
	public static boolean isExit()
	{
		return sbExit;
	}
	
	public static void setExit(boolean bExit)
	{
		sbExit = bExit;
	}
	
	public static ArrayList<FSetting> getADCSetting()
	{
		return slstADC;
	}
	
	public static ArrayList<FSetting> getOverCurrentSetting()
	{
		return slstOverCurrent;
	}
	
	/**
	 * Linear scan that returns the first match or null. The current list must be loaded first, or
	 * the size call throws.
	 */
	public static Function getFunction(int nID)
	{
		for (int i = 0; i < slstCurrent.size(); ++i)
		{
			if (slstCurrent.get(i).getID() == nID)
			{
				return slstCurrent.get(i);
			}
		}
		
		return null; 
	}
	
	public static int getFunctionIndex(int nID)
	{
		for (int i = 0; i < slstCurrent.size(); ++i)
		{
			if (slstCurrent.get(i).getID() == nID)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns every entry whose link ID equals nID, for example the light groups linked to
	 * ID_INTERIOR_LIGHT. It returns null only when the current list was never created.
	 */
	public static ArrayList<Function> getLinkState(int nID)
	{
		if (slstCurrent == null)	return null;
		
		ArrayList<Function> lstLinked = new ArrayList<Function>();
		for (int i = 0; i < slstCurrent.size(); ++i)
		{
			if (slstCurrent.get(i).getLinkID() == nID)
			{
				lstLinked.add(slstCurrent.get(i));
			}
		}
		
		return lstLinked;
	}
	
	/**
	 * Sets the link on the first matching entry of the staged plan list; setLinkID2 does the same
	 * on the current list.
	 */
	public static void setLinkID(int nID, int nLinkID)
	{
		for (int i = 0; i < slstPlan.size(); ++i)
		{
			if (slstPlan.get(i).getID() == nID)
			{
				slstPlan.get(i).setLinkID(nLinkID);					
				break;					
			}
		}
	}

	public static void setLinkID2(int nID, int nLinkID)
	{
		for (int i = 0; i < slstCurrent.size(); ++i)
		{
			if (slstCurrent.get(i).getID() == nID)
			{
				slstCurrent.get(i).setLinkID(nLinkID);					
				break;					
			}
		}
	}
	
	/**
	 * Parses the asset and appends each io element to the current list through addSetting, then
	 * saves the current list and the ID/value lists. Any exception, including a missing required
	 * child element such as appversion, label or populated, is caught and makes the method return
	 * false; entries added before the error stay in the list.
	 */
	private static boolean loadFloorPlan(String strFilename)
	{
		boolean bResult = true;
		
		try
		{			
			InputStream inStream = mAct.getAssets().open(strFilename);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document document = builder.parse(inStream);
		    inStream.close();
		    Element root = document.getDocumentElement();
		    // These values are read and discarded, so the two elements must still exist or item(0)
		    // yields null and parsing aborts.
		    root.getElementsByTagName("appversion").item(0).getTextContent();
		    root.getElementsByTagName("hardwaremodel").item(0).getTextContent();
		    
		    NodeList nodes = root.getElementsByTagName("io");
		    Node nNode;
		    Element eElement;
		    String strId, strpopulated, strLabel;
		    NodeList nodeitem;
		    String strShowMenu, strPositionfixed, strdefault, strMessage, strLink;
		    boolean bShowSetup, bNotFixed;
		    int nID, nLinkID;
		    
		    for (int nIndex = 0; nIndex < nodes.getLength(); ++nIndex)
		    {
		    	nNode = nodes.item(nIndex);
		    	if (nNode.getNodeType() == Node.ELEMENT_NODE)
		    	{
		    		eElement = (Element) nNode;
		    		strId = eElement.getAttribute("id");
		    		strpopulated = eElement.getElementsByTagName("populated").item(0).getTextContent();
		    		strLabel = eElement.getElementsByTagName("label").item(0).getTextContent();
		    		
		    		
		    		nodeitem = eElement.getElementsByTagName("showinmenu");
		    		// Defaults when a tag is absent: showinmenu "No" means not shown in setup, and
		    		// positionfixed "Yes" means fixed, so the edit flag is false.
		    		strShowMenu = "No";
		    		if (nodeitem != null && nodeitem.getLength() > 0)	strShowMenu = eElement.getElementsByTagName("showinmenu").item(0).getTextContent();
		    		
		    		nodeitem = eElement.getElementsByTagName("positionfixed");
		    		strPositionfixed = "Yes";
		    		if (nodeitem != null && nodeitem.getLength() > 0)	strPositionfixed = eElement.getElementsByTagName("positionfixed").item(0).getTextContent();
		    		
		    		bShowSetup = (strShowMenu.equals("Yes") ? true : false);
		    		bNotFixed = (strPositionfixed.equals("Yes") ? false : true);
					
		    		// For input rows the default is appended to "Input", so "ON" becomes
		    		// "InputON", which later maps to state 9 and type 8. The message is appended
		    		// to the label after a fixed marker string.
		    		if (strpopulated.equals("Input"))
		    		{
		    			eElement.getElementsByTagName("positionfixed");
			    		strdefault = eElement.getElementsByTagName("default").item(0).getTextContent();
			    		strpopulated += strdefault;
		    			strMessage = eElement.getElementsByTagName("message").item(0).getTextContent();
		    			strLabel += "1Aa1" + strMessage;
		    		}
		    		
		    		addSetting(strId, strpopulated, strLabel, bShowSetup, bNotFixed);
		    		
		    		// Only light groups and the awning light carry a lightgroup element. The link
		    		// is applied to the current list with setLinkID2, after addSetting has added
		    		// the entry.
		    		if (getLightID(strId) != -1)
		    		{
		    			strLink = eElement.getElementsByTagName("lightgroup").item(0).getTextContent();
		    		
			    		nID = FunctionIDformString(strId);
			    		nLinkID = FunctionIDformString(strLink);
			    		setLinkID2(nID, nLinkID);
		    		}
		    	}
		    }
		    
		    // Saving here means the next getCurrentFunctionSetting finds these defaults in
		    // PREFS_NAME instead of parsing again.
		    saveFunctionSetting(PREFS_NAME);
		    saveOtherSetting();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			bResult = false;
		}
		
		return bResult;
	}
	
	private static int getLightID(String strLight)
	{
		if (strLight.equals("Light Group 1") || 
			strLight.equals("Light Group 2") ||
			strLight.equals("Light Group 3") ||
			strLight.equals("Light Group 4") || 
			strLight.equals("Awning Light"))
		{
			return 1;
		}
		return -1;
	}
	
	/**
	 * "0000" stands for no GUID, both when the key is missing and when it is stored empty.
	 */
	public static String getFloorPlanGUID()
	{
		SharedPreferences settings = sContext.getSharedPreferences(SysgptSetup.PREFS_PLAN, Activity.MODE_PRIVATE);
		String strGuid = settings.getString("FloorPlan_GUID","0000");
		if ("".equals(strGuid))	strGuid = "0000";
		
		return strGuid;
	}
	
	public  static void setDisableState(int nIndex,boolean bState)
	{
		sbDisabState[nIndex] = bState;
	}
	
	public  static boolean getDisableState(int nIndex)
	{
		return sbDisabState[nIndex];
	}
	
	/**
	 * Assigns a random UUID once a floor plan name is saved but no GUID exists yet. The name is
	 * read through the activity and the GUID through the context, so both setHWMode and init must
	 * have run.
	 */
	public static void checkFloorPlanGUID()
	{
        SharedPreferences setting = mAct.getSharedPreferences("FloorPlanSetting", Context.MODE_PRIVATE);
        String strFloorPlan = setting.getString("FloorPlanName", "");
		
		String strGuid = getFloorPlanGUID();
		
		if (!strFloorPlan.equals("") && strGuid.equals("0000"))
		{
			strGuid = UUID.randomUUID().toString();
			SharedPreferences settings = sContext.getSharedPreferences(SysgptSetup.PREFS_PLAN, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("FloorPlan_GUID", strGuid);
			editor.commit();
		}
	}
}
