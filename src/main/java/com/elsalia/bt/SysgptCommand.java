/*
 * Builds the byte frames sent to a connected controller and dispatches the frames it sends back. A
 * normal frame is: a leading byte (0x55 for frames built here), a length byte counting the bytes
 * after it, the command ID, a byte at index 3 (always 0 in frames built here), then parameters.
 * Most commands are wrapped in CommandThread and queued in mQueue; the rest are written directly
 * through ConnectControl. Received bytes enter praserNotification, which trims the frame, releases
 * queued commands on replies and calls parseCommand. parseCommand routes each frame by ID to an
 * update method that posts a listener callback through mAct.runOnUiThread. A separate download
 * mode, switched by the Bcm methods, exchanges length-and-checksum packets and keeps one result
 * byte.
 */
package com.elsalia.bt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.TextView;

import com.elsalia.dc.BaseActivity;

import java.util.Arrays;

public class SysgptCommand {
	/**
	 * getProtocolVersion parses this string into a short and sends it as a high byte then a low
	 * byte, so "1" goes out as 0x00, 0x01.
	 */
	private static final String PROTOCOL_VERSION = "1";
	
	private ConnectControl mControl;
	
	private SysgptCommandListener mListener;

	/**
	 * Holds queued CommandThread objects. Reply frames with IDs 0x00, 0x02, 0x04, 0x06, 0x22 or
	 * 0x25 remove an entry by passing their byte at index 3 to RemoveCommand.
	 */
	private CommandQueue mQueue;

	private static int sResultCommand = 0;

	private static SysgptCommand sThis = null;

	public static byte sbyTransactionID = 0;
	
	/**
	 * While true, praserNotification hands every received buffer to parseDownloadMode and skips
	 * normal dispatch. BcmDownloadPing and BcmStartDownload set it and BcmResetCommand clears it;
	 * it is public, so other code can also change it.
	 */
	public static boolean mbDownloadMode = false;
	
	/**
	 * Latest download-mode result byte. Most Bcm send methods reset it to 0 first, so a nonzero
	 * value seen through getBcmResult belongs to a reply that came after that send.
	 */
	private byte mbyDownloadResult = 0; 
	
	/**
	 * Set by TriggerMotorActivity and cleared by StopMotorActivity; while it is set,
	 * updateSwitchState drops switch-state callbacks.
	 */
	private static boolean sbPauseUpdate = false;
	
	/**
	 * Starts true and is cleared when a 0x50 frame arrives with a nonzero byte 4. Nothing here
	 * sets it back, so frames are no longer echoed to the debug view after that.
	 */
	private static boolean sbPrintDebug = true;

	/**
	 * Last frame that passed through the switch in parseCommand. An identical frame after it is
	 * dropped, and showDebugOut marks it with " R".
	 */
	private byte[] mLastCommand;
	
	/**
	 * Set through setDebug; while it is null, showDebugOut does nothing.
	 */
	private TextView mdebugOut;
	
	/**
	 * Activity through which every listener callback is posted, so setDebug must have supplied it
	 * before any frame is parsed.
	 */
	private Activity mAct;
	
	private String mstrMsg;
	
	
	
	
	
	// CMD ID
	public static final byte COMMAND_ACK	=	(byte)0xCC;
	/**
	 * parseDownloadMode stores these values as the result when it receives the two-byte replies
	 * 0x00 0xCC and 0x00 0x33.
	 */
	public static final byte COMMAND_NCK	=	(byte)0x33;
	public static final byte COMMAND_RET_SUCCESS	=	(byte)0x40;
	public static final byte COMMAND_RET_UNKNOWN_CMD	=	(byte)0x41;
	public static final byte COMMAND_RET_INVALID_CMD	=	(byte)0x42;
	public static final byte COMMAND_RET_INVALID_ADD	=	(byte)0x43;
	public static final byte COMMAND_RET_FLASH_FAIL		=	(byte)0x44;
	public static final byte COMMAND_RET_CRC_FAIL		=	(byte)0x45;
	
	/**
	 * Maps eight outgoing command IDs to their names. Any other ID, including reply and
	 * notification IDs, gives an empty string, never null. The trailing numbers are decimal, so
	 * SetSwitchStatus 0x0A is listed as 10.
	 */
	public static final String getCommandString(byte byID) {
		String strResult = "";
		
		switch(byID) {
		case QueryProtocolVersion:  // 1
			strResult = "QueryProtocolVersion";
			break;
		case QueryFirmwareVersion:  // 3
			strResult = "QueryFirmwareVersion";
			break;
		case QueryDeviceStatus:  //5
			strResult = "QueryDeviceStatus";
			break;
		case SetSwitchStatus:  //10
			strResult = "SetSwitchStatus";
			break;
		case TriggerGeneratorPrime:  // 16
			strResult = "TriggerGeneratorPrime";
			break;			
		case TriggerMotorActivity:  // 17
			strResult = "TriggerMotorActivity";
			break;
		case StopMotorActivity:  // 18
			strResult = "StopMotorActivity";
			break;			
		case TriggerGeneratorActivity:  // 22
			strResult = "TriggerGeneratorActivity";
			break;
		}
		
		return strResult;
	}
	
	/**
	 * Builds a new array on each call, so a caller may modify what it receives without affecting
	 * later calls.
	 */
	public static final String[] getControlItem() {
		String[] strItem = { "Water Pump", "Water Heater Propane", "Water Heater Electric", 
								"Interior Lights", "Exterior Lights", "Security Lights", 
								"Light Group 1", "Light Group 2", "Light Group 3" , "Light Group 4",
								"Trigger 1", "Trigger 2", "Trigger 3", "Trigger 4",
								"Trigger 5", "Trigger 6", "Trigger 7", "Trigger 8"
								};
		return strItem;
	}
	/**
	 * Index 0 "Off" and index 1 "On" match the values of STATE_OFF and STATE_ON.
	 */
	public static final String[] getControlItemState() {
		String[] strState = { "Off", "On" };
		return strState;
	}
		
	/**
	 * The eleven labels follow motor IDs 0x00 to 0x0A in order, so a motor ID from Awning1 to
	 * RearJack can index this array directly. The Motor_Trigger IDs have no label here.
	 */
	public static final String[] getMotorItem() {
		String[] strItem = { "Awning 1", "Awning 2", "Hydraulic Slide 1", "Electric Slide 1", 
							"Slide 2", "Slide 3", "Slide 4", "Slide 5", 
							"Hydraulic Front Landing Jacks", "Electric Front Landing Jacks", "Rear Landing Jacks"
							};
		return strItem;
	}
	
	/**
	 * Index 0 "In" and index 1 "Out" match STATE_IN and STATE_OUT.
	 */
	public static final String[] getMotorItemState() {
		String[] strState = { "In", "Out" };
		return strState;
	}
	
	/**
	 * "Start" at index 0 and "Stop" at index 1 follow the order of PRIME_GENERATOR_START and
	 * PRIME_GENERATOR_STOP, not GENERATOR_START (0x02) and GENERATOR_STOP (0x03).
	 */
	public static final String[] getGeneratorState() {
		String[] strState = { "Start", "Stop" };
		return strState;
	}
	
	
	// Command ID
	public static final byte QueryProtocolVersion	=	0x01;
	/**
	 * Reply IDs sit one above their query ID: QueryProtocolVersion 0x01 is answered by 0x02,
	 * QueryFirmwareVersion 0x03 by 0x04 and QueryDeviceStatus 0x05 by 0x06.
	 */
	public static final byte RetProtocolVersion		=	0x02;
	public static final byte QueryFirmwareVersion	=	0x03;
	public static final byte RetFirmwareVersion		=	0x04;
	public static final byte QueryDeviceStatus		=	0x05;
	public static final byte RetDeviceStatus		=	0x06;
	public static final byte SetSwitchStatus		=	0x0A;
	/**
	 * Generic reply ID. parseCommand reads the ID of the answered command from byte 4 and its
	 * value from byte 5, which is the same layout sendAck builds.
	 */
	public static final byte RetResult				=	0x00;
	public static final byte NotifyTankLevelChanged				=	0x07;
	public static final byte NotifyBatteryVoltage			=	0x08;
	public static final byte NotifyGeneratorUsage			=	0x09;
	public static final byte NotifyAwingsMotorStatus			=	0x13;
	public static final byte NotifySlideMotorStatus			=	0x14;
	public static final byte TriggerGeneratorPrime			= 0x10;
	public static final byte NotifyWarningMessage = 0x15;
	public static final byte TriggerMotorActivity	= 0x11;
	public static final byte StopMotorActivity = 0x12;
	public static final byte TriggerGeneratorActivity = 0x16;
	public static final byte DCMessage = 0x17;
	public static final byte RetDCMessage = 0x18;
	public static final byte AdjustOverCurrentLevel = 0x23;

	// warning message define

	public static final byte GENERATOR_STOP =  0x03;
	public static final byte GENERATOR_START = 0x02;
	public static final byte PRIME_GENERATOR_START = 0x00;
	public static final byte PRIME_GENERATOR_STOP = 0x01;
	

	// warning dialog
	public static final byte WARNING_DIALOG_WATER_HEATER		= 0x01;
	public static final byte WARNING_DIALOG_MOTOR_STOP		= 0x02;
	public static final byte WARNING_DIALOG_CHECKHOURMETER	= 0x03;
	public static final byte WARNING_DIALOG_GENERATOR			= 0x04;
	public static final byte WARNING_DIALOG_OVERCURRENT		= 0x05;
	public static final byte WARNING_DIALOG_GENERATORFAULT		= 0x06;
	
	public static final byte WARNING_TYPE_GENERATOR_STOP	= 0x00;
	public static final byte WARNING_TYPE_GENERATOR_START	= 0x01;
	public static final byte WARNING_TYPE_HOUR_METER			= 0x02;
	public static final byte WARNING_TYPE_GENERATOR			= 0x03;
	public static final byte WARNING_TYPE_LOW_GENERATOR_FUEL	= 0x04;
	public static final byte WARNING_TYPE_GENERATOR_FUEL_SENSOR	= 0x05;
	public static final byte WARNING_TYPE_WATER_HEATER		= 0x06;
	public static final byte WARNING_TYPE_LOCK_OFF			= 0x07;
	public static final byte WARNING_TYPE_LOCK_ON			= 0x08;
	public static final byte WARNING_TYPE_Check_Auto_Generator_FUN_OFF	= 0x09;
	public static final byte WARNING_TYPE_Check_Auto_Generator_FUN_ON		= 0x0A;
	public static final byte WARNING_TYPE_Check_Auto_Generator_working	= 0x0B;
	public static final byte WARNING_TYPE_Check_Auto_Generator_stop_working	= 0x0C;
	public static final byte WARNING_TYPE_Check_Auto_Generator_turn_off	= 0x0D;
	public static final byte WARNING_TYPE_Check_Auto_Generator_Check_Generator	= 0x0E;
	
	
	

	// STATE
	public static final byte STATE_OFF			=	0x0;
	public static final byte STATE_IN			=	0x0;
	public static final byte STATE_ON			=	0x1;
	public static final byte STATE_OUT			=	0x1;
	
	// List of Switch Id
	public static final byte WaterPump			=	0x00;
	public static final byte WaterHeaterClose			=	0x00;
	public static final byte WaterHeaterPropane			=	0x01;
	public static final byte WaterHeaterElectric		=	0x02;
	public static final byte WaterHeaterBoth			=	0x03;
	
	public static final byte InteriorLights		=	0x04;
	public static final byte ExteriorLights		=	0x05;
	public static final byte SecurityLights		=	0x06;
	public static final byte WarningLights		=	0x07;
	public static final byte LightGroup1		=	0x08;
	public static final byte LightGroup2		=	0x09;
	public static final byte LightGroup3		=	0x0A;
	public static final byte LightGroup4		=	0x0B;
	public static final byte Trigger1			= 0x0C;
	public static final byte Trigger2			= 0x0D;
	public static final byte Trigger3			= 0x0E;
	public static final byte Trigger4			= 0x0F;
	public static final byte Trigger5			= 0x10;
	public static final byte Trigger6			= 0x11;
	public static final byte Trigger7			= 0x12;
	public static final byte Trigger8			= 0x13;
	
	// List of Motor Id
    public static final byte Awning1  						= 0x00;
    public static final byte Awning2 						= 0x01;
    public static final byte HydraulicSlide1 				= 0x02;
    
    public static final byte ElectricSlide1 					= 0x03;
    public static final byte Slide2 					= 0x04;
    public static final byte Slide3 					= 0x05;
    public static final byte Slide4 					= 0x06;    
    public static final byte Slide5 					= 0x07;    
    public static final byte HydraulicFrontJack 					= 0x08;    

    public static final byte ElectricFrontJack 					= 0x09;    
    public static final byte RearJack 					= 0x0A;    
    public static final byte Motor_Trigger1 					= 0x0B;
    public static final byte Motor_Trigger2 					= 0x0C;
    public static final byte Motor_Trigger3 					= 0x0D;
    public static final byte Motor_Trigger4 					= 0x0E;
    public static final byte Motor_Trigger5 					= 0x0F;
    public static final byte Motor_Trigger6 					= 0x10;
    public static final byte Motor_Trigger7 					= 0x11;
    public static final byte Motor_Trigger8 					= 0x12;

	// Tank ID
	public static final byte Fresh1			=	0x00;
	public static final byte Fresh2			=	0x01;
	public static final byte Black1			=	0x02;
	public static final byte Black2			=	0x03;
	public static final byte Gray1			=	0x04;
	public static final byte Gray2			=	0x05;
	public static final byte Gray3			=	0x06;
	public static final byte Fuel			=	0x07;
	public static final byte GeneratorFuel	=	0x08;
	
	/**
	 * The case labels are the literal values of the tank ID constants. IDs outside 0 to 8,
	 * including bytes 0x80 and above, which are negative, return null.
	 */
	public static final String TankIDtoString(byte nTankID) {
		String strTank = null;
		
		switch(nTankID) {
			case 0: strTank = "Fresh 1 Tank"; break;
			case 1: strTank = "Fresh 2 Tank"; break;
			case 2: strTank = "Black 1 Tank"; break;
			case 3: strTank = "Black 2 Tank"; break;
			case 4: strTank = "Grey 1 Tank"; break;
			case 5: strTank = "Grey 2 Tank"; break;
			case 6: strTank = "Gray 3 Tank"; break;
			case 7: strTank = "Fuel Station Tank"; break;
			case 8: strTank = "Generator Fuel Tank"; break;
		}
		return strTank;
	}
	
	/**
	 * Levels 0 to 3 map to four labels; any other value returns null.
	 */
	public static final String LevelToString(int nLevel) {
		String strLevel = null;
		
		switch(nLevel) {
		case 0: strLevel = "Empty"; break;
		case 1: strLevel = "1/3"; break;
		case 2: strLevel = "2/3"; break;
		case 3: strLevel = "Full"; break;
		}
		return strLevel;
	}
	// for notify data
	public static final byte NotifyGeneratorFaultFirstCode             = 0x32;
	public static final byte NotifyGeneratorFaultSecondCode           = 0x34;
	public static final byte AdjustTankLevel                                    = 0x20;
	public static final byte QueryAdjustTankLevel                               = 0x21;
	public static final byte RetAdjustTankLevel                                  = 0x22;
	public static final byte NotifyAlarmInputs								= 0x40;

	public static final byte AutoGenerator								= 0x42;
	public static final byte RetOverCurrentLevel                       = 0x25;
	public static final byte QueryOverCurrentLevel						  = 0x24;
	public static final byte Reset                                      = 0x2F;
	public static final byte RetExtDeviceInformation                  = 0x50;
	public static final byte ChangeToBootloader                     = 0x30;
	public static final byte SetGeneratorHourMeter               = 0x36;

	public static final byte AdjustBatteryCurrentProtectLevel    = 0x3A;
	public static final byte QueryBatteryCurrentProtectLevel = 0x3B;
	public static final byte RetOverBatteryCurrentLevel              = 0x3C;
	public static final byte NotifyOverBatteryCurrentMessage              = 0x39;   
	public static final byte RetMotorErrorMessage           = 0x28;
	
	/**
	 * Download-mode IDs reuse the values 0x20 to 0x25, which are also AdjustTankLevel,
	 * QueryAdjustTankLevel, RetAdjustTankLevel, AdjustOverCurrentLevel, QueryOverCurrentLevel and
	 * RetOverCurrentLevel. They only mean download commands inside packets built by
	 * CommandToPacket while mbDownloadMode is set.
	 */
	public static final byte COMMAND_PING 			=	0x20;
	public static final byte COMMAND_DOWNLOAD 		=	0x21;
	public static final byte COMMAND_GET_STATUS 	=	0x23;
	public static final byte COMMAND_SEND_DATA 	=	0x24;
	public static final byte COMMAND_RUN 			=	0x22;
	public static final byte COMMAND_RESET 		=	0x25;
	public static final byte COMMAND_VERIFY 		=	0x26;
	
	/**
	 * Private, so getInstance is the only way to get an object. Only the queue is created here;
	 * setControl, setListener and setDebug must be called afterwards.
	 */
	private SysgptCommand() {
		mQueue = new CommandQueue();
		
	}

	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static SysgptCommand getInstance() {
		if( sThis == null ) {
			sThis = new SysgptCommand();
		}
		return sThis;
	}
	
	/**
	 * txtIn is ignored. Because mAct is also used by every update method, this must be called even
	 * when debug output is not wanted.
	 */
	public void setDebug(Activity act, TextView txtIn, TextView txtOut) {
		mAct = act;
		mdebugOut = txtOut;
	}
	
	public SysgptCommandListener getListener() {
		return mListener;
	}
	
	/**
	 * Passes this instance to the control through setCommand, so the two hold references to each
	 * other. A null control throws at that call.
	 */
	public void setControl(ConnectControl control) {
		mControl = control;
		mControl.setCommand(this);
	}
	
	public void setListener(SysgptCommandListener listener) {
		mListener = listener;
	}
	
	public static void setResuleCommand(int nCommand) {
		sResultCommand = nCommand;
	}
	
	public static int getResultCommand() {
		return sResultCommand;
	}
	
	/**
	 * The stored byte is sign-extended, so 0xCC reads as -52 and 0x33 as 51; 0 means no result has
	 * come since the last reset.
	 */
	public int getBcmResult() {
		return mbyDownloadResult;
	}
	/**
	 * Entry point for received bytes. In download mode everything goes to parseDownloadMode, even
	 * buffers shorter than 3. Otherwise only buffers of at least 3 bytes whose first byte is 0x55
	 * or 0x33 are handled; all others are ignored without logging.
	 */
	public void praserNotification(byte[] revdata) {
		byte[] byData;
		int nLen;
		
		if( mbDownloadMode ) {
			parseDownloadMode(revdata);
			return;
		}
		
		if( revdata.length < 3) {
			return;
		}
		
		if( revdata[0] == 0x55 
			|| (revdata[0] == 0x33 )) {
			SystemLog.addLog(false, "BCM", revdata);
			// A nonzero length byte sizes the frame at that value plus 2, read unsigned. For
			// example, an 8-byte buffer with byte 1 = 4 becomes a 6-byte frame and the 2 trailing
			// bytes are dropped. If fewer bytes arrived than declared, the frame keeps its
			// declared size and the missing tail stays zero. A zero length byte keeps the whole
			// buffer.
			if( revdata[1] != 0 ) {
				byData = new byte[(revdata[1] & 0xFF) + 2];
				nLen = byData.length > revdata.length ? revdata.length : byData.length;
				System.arraycopy(revdata, 0, byData, 0, nLen);
			} else {
				byData = new byte[revdata.length];
				System.arraycopy(revdata, 0, byData, 0, byData.length);
			}
			// Replies release the matching queued command before dispatch. Notifications leave the
			// queue untouched.
			switch( byData[2]) {
			case RetProtocolVersion:	//  0x02
			case RetFirmwareVersion:	// 0x04
			case RetDeviceStatus:	// 0x06
			case RetAdjustTankLevel:	// 0x22
			case RetOverCurrentLevel:	// 0x25
			case RetResult: //0x00 
				if( byData.length > 3 ) {
					mQueue.RemoveCommand(byData[3]);
				}
				break;				
			}
			
			// Every accepted frame, reply or notification, is dispatched, and byData is always a
			// new array, so later dispatch never shares the caller's buffer.
			parseCommand(byData);
		}
	}
	
	/**
	 * Routes one trimmed frame by its leading byte and its ID at index 2. Four 0x33 frame types
	 * (IDs 0x02, 0x03, 0x04, 0x06) are checked first; everything else goes through the switch on
	 * the ID.
	 */
	private void parseCommand(byte[] revdata) {
		// The debug echo runs before the duplicate check, so a repeated frame is still shown,
		// marked " R", before it is dropped.
		if( BaseActivity.DEBUG_MODE ) {
			if( sbPrintDebug ) {
				showDebugOut(revdata);
			}
		}
		// Only frames that reach the switch are recorded in mLastCommand. A repeated 0x33 frame
		// with ID 0x02, 0x03, 0x04 or 0x06 is therefore never dropped here.
		if( Arrays.equals(mLastCommand,  revdata)) {
			return;
		}
		if(revdata[0] == 0x33 && revdata[2] == 0x02){
			updateFloorPlan(revdata);
		}else if(revdata[0] == 0x33 && revdata[2] == 0x03){
			updateBcmstate();
		}else if (revdata[0] == 0x33 && revdata[2] == 0x04){
			if( revdata.length > 3 ) {
				updateTriggerErrorMsg(revdata[3]);
			}
		}else if (revdata[0] == 0x33 && revdata[2] == 0x06){
			updateSystemBusy();
		}
		else{
			switch( revdata[2]) {
				case RetProtocolVersion:	//  0x02
					updateProtocolVersion(revdata);
					break;	
				case RetFirmwareVersion:	// 0x04
					updateFirmwareVersion(revdata);
					break;
				case RetDeviceStatus:	// 0x06
					updateDeviceState(revdata);
					break;
				case NotifyTankLevelChanged:	// 0x07
					// Notify Tank
					updateTankLevel(revdata);
					break;
				case NotifyBatteryVoltage:	// 0x08
					updateBatteryVoltage(revdata);
					break;
				case NotifyGeneratorUsage:	// 0x09
					updateGeneratorUsage(revdata);
					break;
				// Byte 4 names the answered command: 0x0A goes to updateSwitchState, 0x42 to
				// updateAutoGeneratorState and 0x17 to updateUnMessage. The two leading-byte
				// checks call the same method, so any accepted frame answering 0x0A updates the
				// switch state.
				case RetResult:	// 0x00
					if( revdata.length < 6 ) {
						break;
					}
					if( revdata[0] == 0x33 && revdata[4] == SetSwitchStatus) {
						updateSwitchState(revdata);
					}
					if( revdata[0] == 0x55 && revdata[4] == SetSwitchStatus) {
						updateSwitchState(revdata);
					}
					if( revdata[4] == AutoGenerator) {
						updateAutoGeneratorState(revdata[5]);
					}
					if( revdata[4] == DCMessage) {
						updateUnMessage(revdata[5]);
					}
					break;
				case  AdjustTankLevel:       // 0x20
				case RetAdjustTankLevel:	// 0x22
					updateTankAdj(revdata);
					break;
				// Clears DCControl's last command before the listener is told that the motor
				// stopped.
				case RetMotorErrorMessage: // 0x28
					DCControl.clearLastCommand();
					updateStopMotorState();
					break;
				case RetOverCurrentLevel:	// 0x25
					updateOverCurrentState(revdata);
					break;
				case NotifyAwingsMotorStatus:	// 0x13
					updateAwingMotorState(revdata);
					break;
				case NotifySlideMotorStatus:	// 0x14
					updateSlideMotorStatus(revdata);
					break;
				case NotifyWarningMessage:	// 0x15
					updateWarningState(revdata);
					break;
				case NotifyGeneratorFaultFirstCode:	// 0x32
					if( revdata.length > 4 ) {
						updateGeneratorFault1(revdata[4]);
					}
					break;
				case NotifyGeneratorFaultSecondCode:	// 0x34
					if( revdata.length > 4 ) {
						updateGeneratorFault2(revdata[4]);
					}
					break;
				case RetDCMessage:  //0x18
					if( revdata.length > 5 ) {
						updateUnMessage(revdata[5]);
					}
					break;
				// These notifications are acknowledged with sendAck before they are parsed, and
				// the acknowledgement is sent even when the frame is too short to be parsed.
				case NotifyOverBatteryCurrentMessage:  //0x39
					sendAck(revdata);
					if( revdata.length > 5 ) {
						updateOverBatteryCurrentMessage(revdata[5]);
					}
					break;
				case NotifyAlarmInputs: // 0x40
					sendAck(revdata);
					if( revdata.length > 4 ) {
						updateAlarmInput(revdata[4]);
					}
					break;
				case RetOverBatteryCurrentLevel:   //0x3C
					if( revdata.length > 5 ) {
						updateOverBatteryLevel(revdata[5]);
					}
					break;
				// A nonzero byte 4 stops the debug echo for the rest of the run before the frame
				// is forwarded.
				case RetExtDeviceInformation:  //0x50
					if( revdata.length < 5 ) {
						break;
					}
					if( revdata[4] != 0x0 ) {
						sbPrintDebug = false;
					}
					updateExtDeviceInformat(revdata);
					break;
			}
			// Frames that reach the switch are recorded here, even when their ID matches no case.
			mLastCommand = revdata;
		}

		
	}
	
	/**
	 * Answer to a 0x0A switch command: byte 6 and byte 7 are passed as the two arguments. The
	 * length check and the pause flag are read on the UI thread when the Runnable runs, not when
	 * the frame arrived.
	 */
	private void updateSwitchState(byte[] revdata) {
		// Response From Set Trigger
		final byte[] byTmpData = revdata;
		
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null && byTmpData.length > 7) {
					if(!sbPauseUpdate) {
						mListener.updateSwitchState(byTmpData[6], byTmpData[7]);
					}
				}
			}} );
	}
	private void updateStopMotorState() {
		
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null) {
					mListener.updateStopMotorState();
				}
			}} );
	}

	/**
	 * Like the other single-byte update methods, the byte is widened into nTmpValue and cast back
	 * to a byte in the Runnable, so its value reaches the listener unchanged. The listener method
	 * name is uppdateUnMessage.
	 */
	private void updateUnMessage(byte byItem) {
		final int nTmpValue = byItem;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.uppdateUnMessage((byte)nTmpValue);
				}
			}} );
	}

	public void updateGeneratorFault1(byte byItem) {
		final int nTmpValue = byItem;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateGeneratorFault1((byte)nTmpValue);
				}
			}} );
	}
	
	public void updateGeneratorFault2(byte byItem) {
		final int nTmpValue = byItem;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateGeneratorFault2((byte)nTmpValue);
				}
			}} );
	}

	public void updateOverBatteryCurrentMessage(byte byState) {
		final int nTmpValue = byState;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateOverBatteryCurrentMessage((byte)nTmpValue);
				}
			}} );	
	}
		
	public void updateAutoGeneratorState(byte byState) {
		final int nTmpValue = byState;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateAutoGeneratorState((byte)nTmpValue);
				}
			}} );	
	}
		
	/**
	 * Passes the whole frame, header included, so the listener reads its fields by absolute index.
	 */
	public void updateExtDeviceInformat(byte[] revdata) {
		final byte[] byTmpData = revdata;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateExtDeviceInformat(byTmpData);
				}
			}} );	
	}
	
	public void updateAlarmInput(byte byState) {
		final int nTmpValue = byState;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateAlarmInput((byte)nTmpValue);
				}
			}} );	
	}
	
	public void updateOverBatteryLevel(byte byLevel) {
		final int nTmpValue = byLevel;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateOverBatteryLevel((byte)nTmpValue);
				}
			}} );
	}
	

    /**
     * Receives the full 0x33 frame with ID 0x02, header bytes included.
     */
    private void updateFloorPlan(byte[] byData) {
    	final byte[] byTmpData = byData;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateFloorPlan(byTmpData);
				}
			}} );		
    }
	private void updateTankAdj(byte[] revdata) {
		final byte[] byTmpData = revdata;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateTankAdj(byTmpData);
				}
			}} );
	}
	private void updateBcmstate() {
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateBcmstate();
				}
			}} );
	}
	/**
	 * Takes byte 3 of a 0x33 frame with ID 0x04, widened to int, and narrows it back to a byte for
	 * the listener.
	 */
	private void updateTriggerErrorMsg(int nTriggerId) {
		final int nTmpValue = nTriggerId;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateTriggerErrorMsg((byte)nTmpValue);
				}
			}} );
	}
	
	private void updateSystemBusy() {
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateSystemBusy();
				}
			}} );
	}
	
	private void updateOverCurrentState(byte[] revdata) {
		final byte[] byTmpData = revdata;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateOverCurrentState(byTmpData);
				}
			}} );
	}	
	
	/**
	 * Sends {0x55, 0x04, 0x01, 0x00, 0x00, 0x01} for version "1". The reply ID 0x02 removes it
	 * from the queue.
	 */
	public void getProtocolVersion() {
		short sVersion = Short.valueOf(PROTOCOL_VERSION);
		byte byCommand[] = { 0x55, 0x4, QueryProtocolVersion, 0x0, 
				shortToHighByte(sVersion), shortToLowByte(sVersion)};
		
		CommandThread commandThread = new CommandThread(mControl, byCommand);
		mQueue.addCommand(commandThread);
	}
	
	/**
	 * A query with no parameters, so the length byte is 2: the ID and byte 3 only.
	 */
	public void getFirmwareVersion() {
		byte byCommand[] = {0x55, 0x2, QueryFirmwareVersion, 0x0};
		
		CommandThread commandThread = new CommandThread(mControl, byCommand);
		mQueue.addCommand(commandThread);		
	}
	
	/**
	 * Its reply, ID 0x06, releases the queue entry and goes to updateDeviceState.
	 */
	public void getDeviceState() {
		byte byCommand[] = {0x55, 0x2, QueryDeviceStatus, 0x0};
		
		CommandThread commandThread = new CommandThread(mControl, byCommand);
		mQueue.addCommand(commandThread);			
	}
	
	
	/*
	 * ON and OFF Trigger Device
	 */
	public void setSwitchStatus(byte byItem, byte byState) {
		// Queued form of the switch frame. Trigger sends the identical frame directly, without
		// going through mQueue. The answer comes back as RetResult with byte 4 = 0x0A.
		byte byCommand[] = {0x55, 0x4, SetSwitchStatus, 0x0, byItem, byState};
		
		CommandThread commandThread = new CommandThread(mControl, byCommand);
		mQueue.addCommand(commandThread);
	}
	
	/**
	 * Written directly, so it gets no queue entry.
	 */
	public void TriggerGeneratorPrime() {
		byte byCommand[] = {0x55, 0x2, TriggerGeneratorPrime, 0x0};
		mControl.writeData(byCommand);
		
	}
	
	/**
	 * Trigger
	 * @param byItem
	 * @param byState
	 */
	public void Trigger(byte byItem, byte byState) {
		// Same bytes as setSwitchStatus, but written straight to the control.
		byte byCommand[] = {0x55, 0x4, SetSwitchStatus, 0x0, byItem, byState};
		
		mControl.writeData(byCommand);
	}
	
	
	/**
	 * The pause flag is set after the write. Switch-state replies are then ignored until
	 * StopMotorActivity runs.
	 */
	public void TriggerMotorActivity(byte byMotor, byte byState) {
		byte byCommand[] = {0x55, 0x4, TriggerMotorActivity, 0x0, byMotor, byState};
		
		mControl.writeData(byCommand);
		sbPauseUpdate = true;
	}
	
	/**
	 * Five-byte frame with length 3: ID, byte 3 and the motor ID. It is queued, and the pause flag
	 * is cleared when the command is queued, not when it is answered.
	 */
	public void StopMotorActivity(byte byMotor) {
		byte byCommand[] = {0x55, 0x3, StopMotorActivity, 0x0, byMotor};
		
		CommandThread commandThread = new CommandThread(mControl, byCommand);
		mQueue.addCommand(commandThread);
		sbPauseUpdate = false;
	}
	
	/**
	 * Always returns 0, whatever happens in the write.
	 */
	public int TriggerGeneratorActivity(byte byId, byte byState) {

		byte byCommand[] = {0x55, 0x4, TriggerGeneratorActivity, 0x0, byId, byState};
		
		mControl.writeData(byCommand);
		return 0;
	}
	
    /**
     * DCMessage with both parameters zero. A RetResult reply whose byte 4 is 0x17 is routed to
     * updateUnMessage.
     */
    public void LockOff() {
        byte byCommand[] = {0x55, 0x4, DCMessage, 0x0, 
                0x0, 0x0};

        CommandThread commandThread = new CommandThread(mControl, byCommand);
        mQueue.addCommand(commandThread);

    }
    
    /**
     * Same DCMessage frame as LockOff, with byID in byte 4 instead of 0.
     */
    public void OverCurentPowerOff(byte byID){
    	byte byCommand[] = {0x55, 0x4, DCMessage, 0x0, 
                byID, 0x0};

        CommandThread commandThread = new CommandThread(mControl, byCommand);
        mQueue.addCommand(commandThread);

    }
    
    /**
     * The casts keep only the low 8 bits, so nLevel 300 goes out as 44.
     */
    public void AdjustOverCurrentLevel(int nItemId, int nLevel){
    	byte byCommand[] = {0x55, 0x4, AdjustOverCurrentLevel, 0x0, 
                (byte)nItemId, (byte)nLevel};

        CommandThread commandThread = new CommandThread(mControl, byCommand);
        mQueue.addCommand(commandThread);
    }
    
    /**
     * Tank ID and level are truncated to one byte each. The device's 0x20 or 0x22 frames are
     * passed to updateTankAdj.
     */
    public void AdjustTankLevel(int nTankId, int nLevel){
    	byte byCommand[] = {0x55, 0x4, AdjustTankLevel, 0x0, 
                (byte)nTankId, (byte)nLevel};

        CommandThread commandThread = new CommandThread(mControl, byCommand);
        mQueue.addCommand(commandThread);
    }
    /**
     * Carries one zero parameter byte, so the length byte is 3. A 0x22 reply releases the queue
     * entry.
     */
    public void QueryTankLevel(){
    	byte byCommand[] = {0x55, 0x3, QueryAdjustTankLevel, 0x0, 
                0x0};

        CommandThread commandThread = new CommandThread(mControl, byCommand);
        mQueue.addCommand(commandThread);
    }
    /**
     * Same shape as QueryTankLevel; a 0x25 reply releases the entry and is forwarded to
     * updateOverCurrentState.
     */
    public void QueryOverCurrentLevel(){
    	byte byCommand[] = {0x55, 0x3, QueryOverCurrentLevel, 0x0, 
                0x0};

        CommandThread commandThread = new CommandThread(mControl, byCommand);
        mQueue.addCommand(commandThread);
    }
    /**
     * Rounds the hours to the nearest tenth and splits them into a 24-bit big-endian whole part
     * and one tenths digit. For example, 1234.56 becomes 1234.6: 1234 = 0x0004D2, sent as 0x00,
     * 0x04, 0xD2, and 6. Bits above 24 are dropped. updateGeneratorUsage reads the same layout back.
     */
    public void setHourMeter(float fMeter){
    	int nTenths = Math.round(fMeter * 10);
    	int nMeter = nTenths / 10;
    	int nFractional = nTenths % 10;
    	byte byCommand[] = {0x55, 0x6, SetGeneratorHourMeter, 0x0, (byte)(nMeter>>16),
                (byte)(nMeter>>8), (byte)(nMeter), (byte)(nFractional)};

        CommandThread commandThread = new CommandThread(mControl, byCommand);
        mQueue.addCommand(commandThread);
    }

    
    // battery current
    public void AdjustBatteryCurrentProtectLevel(int nLevel){
    	// Byte 4 is fixed at 0 and the level, truncated to 8 bits, goes in byte 5.
    	byte byCommand[] = {0x55, 0x4, AdjustBatteryCurrentProtectLevel, 0x0, 
                0x0, (byte)nLevel};

        CommandThread commandThread = new CommandThread(mControl, byCommand);
        mQueue.addCommand(commandThread);
    }
    
    public void QueryBatteryCurrentProtectLevel(){
    	 byte byCommand[] = {0x55, 0x2, QueryBatteryCurrentProtectLevel, 0x0};

        CommandThread commandThread = new CommandThread(mControl, byCommand);
        mQueue.addCommand(commandThread);
    }
    
    /**
     * Byte 5 becomes 1 only when bState is true. The RetResult reply with byte 4 = 0x42 reaches
     * updateAutoGeneratorState.
     */
    public void AutoGenerator(boolean bState){
    	byte byCommand[] = new byte[]{0x55, 0x4, AutoGenerator, 0x0, 
    			0x0, 0x0};
    	if( bState ){
    		byCommand[5] = 0x01;
    	}

        CommandThread commandThread = new CommandThread(mControl, byCommand);
        mQueue.addCommand(commandThread);
    }
    
    public void Reset(byte byItem){
		// Five-byte frame with length 3 carrying byItem as its only parameter.
		byte byCommand[] = {0x55, 0x3, Reset, 0x0, byItem};

		CommandThread commandThread = new CommandThread(mControl, byCommand);
		mQueue.addCommand(commandThread);
    }
    
	public void resetBCM() {
		// Uses leading byte 0x77 instead of 0x55 but is still queued like normal commands.
		byte byCommand[] = {0x77, 0x03, 0x01, 0x00};

		CommandThread commandThread = new CommandThread(mControl, byCommand);
		mQueue.addCommand(commandThread);
	}    
    
    public void ChangeToBootloader(){
    	byte byCommand[] = {0x55, 0x2, ChangeToBootloader, 0x0};

    	// Sent with writeBootloaderData, the same write method the download-mode commands use,
    	// and not queued.
    	mControl.writeBootloaderData(byCommand);
    }
    
    /**
     * Answers a notification with a RetResult frame: byte 3 is echoed, the notification ID goes
     * into byte 4 and byte 4 into byte 5. For example, {0x55, len, 0x15, 0x07, 0x02} yields {0x55,
     * 0x04, 0x00, 0x07, 0x15, 0x02}. Frames shorter than 5 bytes are not acknowledged.
     */
    private void sendAck(byte[] revdata) {
    	if( revdata.length < 5 ) {
    		return;
    	}
    	byte byCommand[] = {0x55, 0x4, RetResult, revdata[3], 
                revdata[2], revdata[4]};

    	mControl.writeData(byCommand);
    }
	/**
	 * Arithmetic shift then narrowing, so 0x0102 gives 0x01.
	 */
	private byte shortToHighByte(short sValue) {
		return (byte) (sValue >> 8);
	}

	/**
	 * Keeps bits 0 to 7, so 0x0102 gives 0x02.
	 */
	private byte shortToLowByte(short sValue) {
		return (byte) (sValue & 0xff);
	}
	
	/**
	 * Combines byte 4 as the high part and byte 5 as the low part; bytes 0x01, 0x02 give 258.
	 * Frames shorter than 6 bytes are ignored.
	 */
	private void updateProtocolVersion(byte[] revdata) {
		if( revdata.length < 6) {
			return;
		}
		
		short sVersion;
		try {
			sVersion = (short) ((revdata[4] << 8) + revdata[5]);
		} catch(Exception ex) {
			ex.printStackTrace();
			return;
		}
		final int nTmpValue = sVersion;
		

		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateProtocolVersion((short)nTmpValue);
				}
			}} );
	}
	
	/**
	 * Prints the three bytes of the frame starting at byte 4 as dot-separated numbers, padding the
	 * last one to two digits below 10. Bytes 1, 2, 5 give "1.2.05"; bytes 1, 2, 12 give "1.2.12".
	 * Frames shorter than 7 bytes are ignored.
	 */
	@SuppressLint("DefaultLocale")
	private void updateFirmwareVersion(byte[] revdata) {
		String strVersion = null;
		
		if( revdata.length < 7 ) {
			return;
		}
		if( revdata[6] >= 10 ) {
			strVersion = String.format("%d.%d.%d", revdata[4], revdata[5], revdata[6]);
		} else {
			strVersion = String.format("%d.%d.0%d", revdata[4], revdata[5], revdata[6]);
		}
		
		final String strTmp = strVersion;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateFirmwareVersion(strTmp);
				}
			}} );
	}
	
	/**
	 * Resets BaseActivity.sUpdateCount to 0 on the parsing thread on every device-status reply,
	 * before the callback is posted.
	 */
	private void updateDeviceState(byte[] revdata) {
		BaseActivity.sUpdateCount = 0;
		final byte[] byTmpData = revdata;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateDeviceState(byTmpData);
				}
			}} );
	}
	
	/**
	 * Frames shorter than 5 bytes are neither acknowledged nor reported. Otherwise the
	 * acknowledgement is written first, then byte 4 is posted to the listener.
	 */
	private void updateWarningState(byte[] revdata) {
		if( revdata.length < 5 ) {
			return;
		}
		final byte[] byTmpData = revdata;
		sendAck(revdata);

		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateWarningState(byTmpData[4]);
				}
			}} );
	}
	
	/**
	 * Reads the byte as unsigned, so (byte)0xD2 gives 210.
	 */
	private int ByteToInt(byte by) {
		return by & 0xFF;
	}
	
	/**
	 * Divides by 10 until the value falls below 1, giving a fraction with the byte's digits: 5
	 * gives 0.5, 25 gives 0.25 and 123 gives 0.123. Both 1 and 10 end as 0.1. Zero and negative
	 * bytes are returned unchanged.
	 */
	private float getDecimal(byte byValue) {
		float fDecValue = byValue;
		
		while(fDecValue >= 1) {
			fDecValue /= 10;
		}
		
		return fDecValue;
	}
	/**
	 * Bytes 4 and 5 become the two arguments of updateTankState; frames shorter than 6 bytes are
	 * ignored.
	 */
	private void updateTankLevel(byte[] revdata) {
		if( revdata.length < 6) {
			return;
		}

		final byte byTmp1 = revdata[4];
		final byte byTmp2 = revdata[5];
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateTankState(byTmp1, byTmp2);
				}
			}} );
	}
	
	/**
	 * Byte 4 is the signed whole part and byte 5 supplies the fraction through getDecimal, so 12
	 * and 6 give 12.6, and 13 and 25 give 13.25.
	 */
	private void updateBatteryVoltage(byte[] revdata) {
		if( revdata.length < 6 ) {
			return;
		}
		float fBattery = revdata[4] + getDecimal(revdata[5]);
		
		final float fTmp = fBattery;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateBattaryState(fTmp);
				}
			}} );
	}
	
	/**
	 * Bytes 4 to 6 form an unsigned 24-bit big-endian whole-hour count and byte 7 adds the
	 * fraction. For example, 0x00, 0x04, 0xD2, 0x05 gives 1234 + 0.5 = 1234.5. Frames shorter than
	 * 8 bytes are ignored.
	 */
	private void updateGeneratorUsage(byte[] revdata) {
		int nTemp 	= 0;
		int lHour	= 0;
		
		int nTmp1, nTmp2;
		
		if( revdata.length < 8 ) {
			return;
		}
		nTemp = ByteToInt(revdata[6]);
		
		nTmp1 = ByteToInt(revdata[5]);
		nTmp1 = nTmp1 << 8;
		
		nTmp2 = ByteToInt(revdata[4]);
		nTmp2 = nTmp2 << 16;
		
		lHour = nTmp2 + nTmp1 + nTemp;
		float fHour = lHour + getDecimal(revdata[7]);
	
		final float fTmp = fHour;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateGeneratorUsageHour(fTmp);
				}
			}} );
	}
	
	/**
	 * The Runnable is posted first and the acknowledgement is written afterwards on the parsing
	 * thread. sendAck skips frames shorter than 5 bytes, but the callback is still posted.
	 */
	private void updateAwingMotorState(byte[] revdata) {
		final byte[] byTmpData = revdata;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateAwingMotorState(byTmpData);
				}
			}} );
		sendAck(revdata);
	}
	
	/**
	 * Same order as updateAwingMotorState: post the whole frame to the listener, then acknowledge
	 * it.
	 */
	public void updateSlideMotorStatus(byte[] revdata) {
		final byte[] byTmpData = revdata;
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				if( mListener != null ) {
					mListener.updateSlideMotorStatus(byTmpData);
				}
			}} );
		sendAck(revdata);
	}

	/**
	 * Prepends the frame in hex, newest line first. For example, {0x55, 0x02} gives "5502". The
	 * current text is read here on the parsing thread, and the combined text is written back on
	 * the UI thread through mstrMsg.
	 */
	private void showDebugOut(byte[] byData) {
		String strValue = "";
		
		if( !BaseActivity.DEBUG_MODE ) {
			return;
		}
		if( mdebugOut == null ) {
			return;
		}
		
		for(int i = 0; i < byData.length; i++) {
			strValue += String.format("%02X", byData[i]);
		}
		if( Arrays.equals(mLastCommand,  byData)) {
			strValue += " R";
		}
		strValue += "\r\n";
		String strTmp = mdebugOut.getText().toString();
		strValue += strTmp;
		
		mstrMsg = strValue;
		
		mAct.runOnUiThread( new Runnable() {
			public void run() {
				mdebugOut.setText(mstrMsg);
			}} );
	}
	
	/**
	 * BCM Download Command Function
	 */
	
	public void BcmDownloadPing() {
		// Enters download mode before writing, so every reply is routed to parseDownloadMode. The
		// packet is {0x03, 0x20, 0x20}: total length, checksum, command.
		mbyDownloadResult = 0;
		
		mbDownloadMode = true;
		// 0x20
		byte[] byCommand = {COMMAND_PING};
		byte[] byPacket = CommandToPacket(byCommand);
		
		mControl.writeBootloaderData(byPacket);
	}
	
	/**
	 * Address and size are each sent as four big-endian bytes, so only their low 32 bits count.
	 * The 9-byte command becomes an 11-byte packet. Download mode is switched on before the write.
	 */
	public void BcmStartDownload(long nDownloadAddr, long nSize) {
		byte[] byCommand;
	
		mbyDownloadResult = 0;
				
		byCommand = new byte[]{COMMAND_DOWNLOAD, // 0x21
				(byte) ((nDownloadAddr >> 24) & 0xFF),
				(byte) ((nDownloadAddr >> 16) & 0xFF),
				(byte) ((nDownloadAddr >> 8) & 0xFF),
				(byte) (nDownloadAddr & 0xFF),
				(byte) ((nSize >> 24) & 0xFF),
				(byte) ((nSize >> 16) & 0xFF),
				(byte) ((nSize >> 8) & 0xFF),
				(byte) (nSize & 0xFF) };
				
		byte[] byPacket = CommandToPacket(byCommand);
		mbDownloadMode = true;		
		mControl.writeBootloaderData(byPacket);
	}
	
	/**
	 * Clears the previous result so that the status byte read later comes from this request.
	 */
	public void BcmGetStates() {
		mbyDownloadResult = 0;
		//COMMAND_GET_STATUS
		byte[] byCommand = new byte[] {COMMAND_GET_STATUS}; // 0x23
		byte[] byPacket = CommandToPacket(byCommand);
		
		mControl.writeBootloaderData(byPacket);
	}
		
	public void BcmAck() {
		// Sent as the bare byte 0xCC, with no length or checksum header.
		byte[] byCommand = new byte[] {COMMAND_ACK}; // 0xcc
				
		mControl.writeBootloaderData(byCommand);
	}
	
	public void BcmSendCommandData(byte[] byData) {
		// The caller's bytes are sent unchanged; CommandToPacket adds no header here, and the
		// previous result is cleared.
		mbyDownloadResult = 0;
		mControl.writeBootloaderData(byData);
	}
	
	public void BcmVerify(byte byCheckSum) {
		// Does not clear mbyDownloadResult, so until a reply arrives getBcmResult can still return
		// the result of an earlier request.
		byte[] byCommand = new byte[] {COMMAND_VERIFY,
				byCheckSum}; // 0x26
		byte[] byPacket = CommandToPacket(byCommand);
		

		mControl.writeBootloaderData(byPacket);
	}
	
	/**
	 * Download mode is cleared after the write, so any reply to the reset goes through normal
	 * parsing.
	 */
	public void BcmResetCommand() {
		mbyDownloadResult = 0;
		byte[] byCommand = new byte[] {COMMAND_RESET};
		byte[] byPacket = CommandToPacket(byCommand);
				
		mControl.writeBootloaderData(byPacket);

		mbDownloadMode = false;
	}
	
	/**
	 * Recognizes three buffer shapes. A two-byte 0x00 0xCC or 0x00 0x33 reply stores that second
	 * byte. A packet whose first byte equals its own length stores byte 2, so {0x03, 0x40, 0x40}
	 * gives 0x40. A buffer starting with 0 and at least 5 bytes long stores byte 4. Anything else
	 * leaves the result unchanged.
	 */
	private void parseDownloadMode(byte[] revdata) {
		if(revdata.length == 0) {
			return;
		}
		if(revdata.length == 2) {
			if(revdata[0] == 0 && revdata[1] == COMMAND_ACK) {
				mbyDownloadResult = COMMAND_ACK;
				return;
			} else if(revdata[0] == 0 && revdata[1] == COMMAND_NCK) {
				mbyDownloadResult = COMMAND_NCK;
				return;
			}
		} 
		
		// The length comparison uses the signed first byte, so only packets of 1 to 127 bytes can
		// match.
		if( revdata[0] != 0 && revdata.length == revdata[0]) {
			if( revdata.length < 3) {
				return;
			}
			mbyDownloadResult = revdata[2];
		} else {
			if( revdata[0] != 0 ) return;
			
			if( revdata.length < 5) {
				return;
			}
			
			mbyDownloadResult = revdata[4];
		}
	}
		
	/**
	 * Lays out [total length, checksum, command bytes]; the checksum covers only the command
	 * bytes. For example, {0x26, 0x10} becomes {0x04, 0x36, 0x26, 0x10}.
	 */
	private byte[] CommandToPacket(byte[] byCommand) {
		byte byCheckSum;
		
		byte[] byPacket = new byte[byCommand.length + 2];
		
		byPacket[0] = (byte) (byCommand.length + 2);
		
		byCheckSum = (byte) getCheckSum(byCommand);
		
		byPacket[1] = byCheckSum;
		
		System.arraycopy(byCommand, 0, byPacket, 2, byCommand.length);
		
		return byPacket;
	}
	
	/**
	 * Adds the signed bytes and masks to 8 bits, which gives the same result as an unsigned sum
	 * modulo 256. For example, 0x21 and 0xFF give 0x21 + (-1) = 0x20, and 0x21 + 0xFF = 0x120 also
	 * masks to 0x20. An empty array gives 0.
	 */
	public static int getCheckSum(byte[] byCommand) {
		int nCheckSum = 0;
		
		for(int i = 0; i < byCommand.length; i++ ) {
			nCheckSum += byCommand[i];
		}
		return nCheckSum & 0xFF;
	}	
}
