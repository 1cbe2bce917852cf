/*
 * Loads a floor-plan XML file from a fixed directory on a background thread and pushes its
 * contents into the shared setup and command singletons. run calls loadFloorPlan, and on success
 * it stores the file name, minus its extension, in the FloorPlanSetting preferences. loadFloorPlan
 * parses the file and saves the header fields. It then clears the old floor settings and adds one
 * setting per io element, linking lights and sending tank-level and over-current values to the
 * device along the way, and finally persists everything. Callers poll isRunning and isError to
 * learn when the work ended and whether it failed.
 */
package com.elsalia.Thread;

import android.app.Activity;
import android.content.SharedPreferences;

import com.elsalia.bt.SysgptCommand;
import com.elsalia.function.SysgptSetup;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FloorPlanThread extends Thread
{
	public static final String APPPATH = "/udisk";
	public static final String PREFS_NAME = "FloorPlanSetting";
	public static final String FLOORPLANNAME = "FloorPlanName";

	/**
	 * Cleared at the end of run whether loading succeeded or not, so a false isRunning alone does
	 * not mean success; check isError as well.
	 */
	private volatile boolean mbRuning = true;
	private boolean mbError = false;
	private Activity mAct = null;
	private String mFilename = null;
	
	public FloorPlanThread(Activity act,String strFilename)
	{
		mAct = act;
		mFilename = strFilename;
	}
	
	public boolean isRunning()
	{
		return mbRuning;
	}
	
	public void run()
	{
		boolean bLoadFloorPlan = loadFloorPlan(mFilename);
		if (bLoadFloorPlan == true)
		{
			// Drops the last four characters, so Plan.xml becomes Plan; this assumes a
			// four-character extension.
			String strName = mFilename.substring(0, mFilename.length() - 4);
			SharedPreferences settings = mAct.getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor edit = settings.edit();
			edit.putString(FLOORPLANNAME, strName);
			edit.commit();
		}
		mbRuning = false;
	}
	
	private boolean loadFloorPlan(String strFilename)
	{
		boolean bResult = true;
		try 
		{
			File file = new File(APPPATH+"/"+strFilename);
			FileInputStream inStream = new FileInputStream(file);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Block external entities where the parser supports these features
			try
			{
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException pce)
			{
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(inStream);
			inStream.close();
			Element root = dom.getDocumentElement();
			
			String strAppVersion = getMenuItem(root,"appversion","");
			String strGuid = getMenuItem(root,"guid","");
			String strHWModel = getMenuItem(root,"hardwaremodel","");
			String strProduct = getMenuItem(root,"product","");
			String strModel = getMenuItem(root,"model","");
			String strProgramname = getMenuItem(root,"programname","");
			String strversion = getMenuItem(root,"version","");
			
			// A plan whose guid element is missing or empty gets a fresh random UUID, so the saved
			// info always carries an identifier.
			if (strGuid.equals(""))
			{
				strGuid = UUID.randomUUID().toString();
			}	
				
			SysgptSetup.saveFloorPlanInfo(strAppVersion, strGuid, strHWModel, strProduct, strModel, strProgramname, strversion);				
			
			NodeList nodes = root.getElementsByTagName("io");
			// The old floor settings are cleared before the loop, so the io entries in the file
			// replace them rather than add to them.
			SysgptSetup.clearFloorSetting();
			boolean bAllMenu = false;
			for (int nIndex=0; nIndex<nodes.getLength(); nIndex++)
			{
				Node nNode = nodes.item(nIndex);
				if(nNode.getNodeType() == Element.ELEMENT_NODE)
				{
					Element eElement = (Element) nNode;
					String strId = eElement.getAttribute("id");
					// populated and label have no default, so an io element lacking either makes
					// item(0) return null, and the whole load ends in the catch block.
					String strpopulated = eElement.getElementsByTagName("populated").item(0).getTextContent();
					String strLabel = eElement.getElementsByTagName("label").item(0).getTextContent();
					String strShowMenu = getMenuItem(eElement, "showinmenu", "No");
					String strPositionfixed = getMenuItem(eElement,"positionfixed","Yes");
					
					// showinmenu defaults to No and positionfixed to Yes, and any text other than
					// exactly Yes counts as not Yes.
					boolean bShowSetup = strShowMenu.equals("Yes")?true:false;
					boolean bNotPositionFixed = strPositionfixed.equals("Yes")?false:true;
					
					if ( bShowSetup == true )
					{
						// Records whether any io element asked to be shown in the menu; if none
						// did, old data is migrated after the loop.
						bAllMenu = true;
					}
					
					if (strpopulated.equals("Input"))
					{
						String strdefault = getMenuItem(eElement,"default","OFF");
						// For Input entries the default is appended to the populated text and the
						// message is joined to the label with 1Aa1. For example, default ON, label
						// Door and message Open give InputON and Door1Aa1Open.
						strpopulated = strpopulated + strdefault;
						
						String strMessage = getMenuItem(eElement,"message","Simple Message");
						strLabel = strLabel + "1Aa1" + strMessage;
					}
					SysgptSetup.addSettingPlan(strId,strpopulated,strLabel,bShowSetup, bNotPositionFixed);

					// getLightID gives 1 for each of its five names, so here it acts only as a
					// test of membership.
					if (getLightID(strId)!=-1)
					{
						String strLink = getMenuItem(eElement,"lightgroup","Interior Lights");
						int nID = SysgptSetup.FunctionIDformString(strId);
						int nLinkID = SysgptSetup.FunctionIDformString(strLink);
						SysgptSetup.setLinkID(nID, nLinkID);
					}
					
					if (getADCID(strId)!=-1)
					{
						String strAdc = eElement.getElementsByTagName("adc").item(0).getTextContent();
						SysgptCommand command = SysgptCommand.getInstance();
						int nID = getADCID(strId);
						int nAdcValue = getADCValue(strAdc);
						// An unknown adc text gives -1, so the device is not adjusted, but -1 is
						// still recorded in the ADC settings.
						if (nAdcValue != -1)
						{
							command.AdjustTankLevel(nID, nAdcValue);
						}
						SysgptSetup.addADCSetting(nID, nAdcValue);
					}
					
					if (getOverCurrent(strId)!=-1)
					{
						String strCurrent = eElement.getElementsByTagName("current").item(0).getTextContent();
						SysgptCommand command = SysgptCommand.getInstance();
						int nID = getOverCurrent(strId);
						int nCurrentValue = getOverCurrentValue(strCurrent);
						if (nCurrentValue != -1)
						{
							command.AdjustOverCurrentLevel(nID,nCurrentValue);
						}
						SysgptSetup.addOverCurrentSetting(nID, nCurrentValue);
					}
				}
			}
			// These steps run only if every io element was read without an exception, since any
			// exception jumps to the catch block and skips the saves.
			SysgptSetup.changeSetting();
			
			if ( bAllMenu == false )
			{
				SysgptSetup.updateOldDataToNew(SysgptSetup.getCurrentFunctionSetting());
			}
																			
			SysgptSetup.saveFunctionSetting("FunctionSettingFile");
			SysgptSetup.saveFunctionSetting("FunctionFloorPlan");
			SysgptSetup.saveOtherSetting();
		} catch (Exception e) 
		{
			mbError = true;
			bResult = false;
			e.printStackTrace();
		}
		return bResult;
	}

	public String getMenuItem(Element element,String strTag,String strDefault)
	{
		String strReturn = strDefault;
		// getElementsByTagName searches all descendants, not just direct children, and the first
		// match in document order wins. Called on the root, it can therefore pick up a tag found
		// inside an io element. A tag that is present but empty gives an empty string, not the
		// default.
		NodeList nodemenu = element.getElementsByTagName(strTag); 
		if (nodemenu!=null)
		{
			if (nodemenu.getLength()>0)
			{
				strReturn = element.getElementsByTagName(strTag).item(0).getTextContent();
			}
		}
		
		return strReturn;
	}
	
	public boolean isError()
	{
		return mbError;
	}
	
	/**
	 * Maps the seven tank names to indices 0 to 6, and the same index goes to AdjustTankLevel and
	 * addADCSetting.
	 */
	private int getADCID(String strID)
	{
		if (strID.equals("Fresh 1"))
			return 0;
		else if (strID.equals("Fresh 2"))
			return 1;
		else if (strID.equals("Black 1"))
			return 2;
		else if (strID.equals("Black 2"))
			return 3;
		else if (strID.equals("Gray 1"))
			return 4;
		else if (strID.equals("Gray 2"))
			return 5;
		else if (strID.equals("Gray 3"))
			return 6;
		else
			return -1;
	}
	
	private int getLightID(String strLight)
	{
		if (strLight.equals("Light Group 1"))
			return 1;
		else if (strLight.equals("Light Group 2"))
			return 1;
		else if (strLight.equals("Light Group 3"))
			return 1;
		else if (strLight.equals("Light Group 4"))
			return 1;
		else if (strLight.equals("Awning Light"))
			return 1;
		else
			return -1;
	}
	
	/**
	 * Maps the listed texts to codes 0 to 10 in the order given; any other text gives -1.
	 */
	private int getADCValue(String strADC)
	{
		if (strADC.equals("0K"))
			return 0;
		else if (strADC.equals("25K"))
			return 1;
		else if (strADC.equals("50K"))
			return 2;
		else if (strADC.equals("75K"))
			return 3;
		else if (strADC.equals("100K"))
			return 4;
		else if (strADC.equals("125K"))
			return 5;
		else if (strADC.equals("150K"))
			return 6;
		else if (strADC.equals("185K"))
			return 7;
		else if (strADC.equals("200K"))
			return 8;
		else if (strADC.equals("225K"))
			return 9;
		else if (strADC.equals("250K"))
			return 10;
		else
			return -1;
	}
	
	/**
	 * OFF gives 50 and any one-character text gives -1. Otherwise the last character is dropped
	 * and the rest is parsed, so "15" gives 1. Text that is not numeric throws
	 * NumberFormatException, which fails the whole load.
	 */
	private int getOverCurrentValue(String strValue)
	{
		int nValue;
		
		if (strValue.equals("OFF"))
		{
			nValue = 50;
		}
		else if (strValue.length()==1)
		{
			nValue = -1;
		}
		else
		{
			String strNum = strValue.substring(0, strValue.length()-1);
			nValue = Integer.valueOf(strNum);
		}
			
		return nValue;
	}
	
	/**
	 * Maps the nine names to indices 0 to 8, which are used by AdjustOverCurrentLevel and
	 * addOverCurrentSetting.
	 */
	private int getOverCurrent(String strId)
	{
		if (strId.equals("Awning 1"))
			return 0;
		else if (strId.equals("Awning 2"))
			return 1;
		else if (strId.equals("Hitch"))
			return 3;
		else if (strId.equals("Electric Rear Jacks"))
			return 2;
		else if (strId.equals("Electric Slide 1"))
			return 4;
		else if (strId.equals("Electric Slide 2"))
			return 5;
		else if (strId.equals("Electric Slide 3"))
			return 6;
		else if (strId.equals("Electric Slide 4"))
			return 7;
		else if (strId.equals("Electric Slide 5"))
			return 8;
		else
			return -1;
	}

}
