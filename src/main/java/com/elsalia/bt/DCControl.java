/*
 * Singleton that joins one controller, reached over BLE or UART, with Bluetooth SPP clients served
 * by BTSppService. Commands from this device (client -1) and from remote clients go through
 * writeBcmCommand. It lets one client at a time hold a continuous motor or generator command,
 * echoes acknowledgements to the clients, logs the frame and queues it on a BLECommandThread.
 * Incoming client frames pass through parseClientData: 0x33-header frames are local requests, and
 * 85-header frames are checked against trigger and water-heater state before being forwarded.
 * Controller notifications reach mBLEListener, which relays them to the SPP clients and hands them
 * to the SysgptCommand on the UI thread.
 */
package com.elsalia.bt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.TextView;

import com.elsalia.dc.BaseActivity;
import com.elsalia.function.Function;
import com.elsalia.function.SysgptSetup;

import java.util.Timer;
import java.util.TimerTask;

public class DCControl extends ConnectControl
{
    public static final String PREFS_NAME        = "DCSetting";
    public static final String BCM_CONTROL       = "BcmControl";
    public static final String DEFAULTIOS        = "DefaultiOS";
    public static final String BCM_ADDRESS       = "BcmAddress";

    /**
     * Command classes from getCommandState; writeBcmCommand uses them to decide whether a frame is
     * sent, refused as busy or dropped.
     */
    private static final int   NULL_COMMAND      = 0;
    private static final int   SINGLE_COMMAND    = 1;
    private static final int   CONTINUE_COMMAND  = 2;
    private static final int   STOP_COMMAND      = 3;
    private static final int   GET_STATE_COMMAND = 4;

    /**
     * Codes at byte 2 of 0x33-header frames; the first group are requests from clients, and
     * bcmNotConnect, SystemBusy and TriggerTypeError are codes sent back in replies.
     */
    private static final byte  getFloorPlan      = 1;
    private static final byte  DCDisconnect      = 0x10;

    private static final byte  ClientDisConnect  = 5;
    private static final byte  TriggerTypeError  = 4;

    private static final byte  bcmNotConnect     = 3;
    private static final byte  getFloorPlanGUID  = 7;
    private static final byte  getFloorPlanNew   = 8;
    private static final byte  SystemBusy        = 6;

    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static DCControl   sThis             = null;
    /**
     * These statics form the arbitration state: the command class, the time in uptime milliseconds
     * and the client (-1 for this device) of the last continuous command that was accepted.
     */
    private static int         sLastClient       = 0;
    public static int          sLastCommandState = 0;
    public static long         sLastCommandTime  = 0;
    /**
     * Set after the UART has been opened in scanBCM, so a later scan does not start a second
     * receive timer.
     */
    private static boolean     sOnlyUART         = false;

    private boolean            mbBcmConnected;
    private BTSppService       mBTServer;
    private Activity           mAct;
    private String             mstrBcmAddress;
    private BLEControl         mBLEControl;
    private DCListener         mDCListener;

    private BLECommandThread   mCommandThread;

    private TextView           mtxtDebug;

    private DCControl()
    {

    }

    public void setBTListerforDC()
    {
        mBTServer.setBTListener(mBTListener);
    }

    public static DCControl getInstance()
    {
        if (sThis == null)
        {
            sThis = new DCControl();
        }
        return sThis;
    }

    public void setActivity(Activity act)
    {
        mAct = act;
    }

    /**
     * Returns false if act is null or BLEControl.init fails. In that case mBTServer and
     * mCommandThread stay null, and methods that use them must not be called.
     */
    public boolean init(Activity act)
    {
        boolean bOK = false;
        if (act != null)
        {
            mAct = act;
            mBLEControl = BLEControl.getInstance();
            mBLEControl.setActivity(mAct);
            mBLEControl.setListener(mBLEListener);
            if (mBLEControl.init(mAct))
            {
                mBTServer = new BTSppService(mAct, this, mBTListener);
                mCommandThread = new BLECommandThread(mBLEControl);
                mCommandThread.start();

                loadSetting();

                bOK = true;
            }
        }
        return bOK;
    }

    public BTSppService getBTService()
    {
        return mBTServer;
    }

    public void setDebug(TextView txtDebug)
    {
        mtxtDebug = txtDebug;
        if (mBLEControl != null)
            mBLEControl.setDebug(txtDebug);
    }

    /**
     * Reads from the preferences file named BCM_CONTROL, which is also where setBcmDevice writes;
     * an empty stored value leaves mstrBcmAddress unchanged.
     */
    private void loadSetting()
    {
        String strbcm = "";
        SharedPreferences setting = mAct.getSharedPreferences(BCM_CONTROL, 0);
        strbcm = setting.getString(BCM_ADDRESS, "");
        if (!strbcm.equals(""))
            mstrBcmAddress = strbcm;
    }

    public boolean isBCMConnected()
    {
        return mbBcmConnected;
    }

    public boolean isConnectDevice(String strAddress)
    {
        boolean bConnected = false;
        if (strAddress == null || mstrBcmAddress == null)
            return false;
        bConnected = strAddress.equals(mstrBcmAddress);
        return bConnected;
    }

    public void disconnectDevice()
    {
        // The flag is cleared here only when BLEControl reports success; otherwise it changes only
        // through the DeviceDisConnected callback.
        if (mBLEControl.DisconnectDevice())
        {
            mbBcmConnected = false;
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void setBcmDevice(String strAddress)
    {
        SharedPreferences settings = mAct.getSharedPreferences(BCM_CONTROL,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(BCM_ADDRESS, strAddress);
        // commit() writes to disk synchronously on the calling thread.
        editor.commit();
        mstrBcmAddress = strAddress;
    }

    public String getBCMAddress()
    {
        return mstrBcmAddress;
    }

    public void setListener(DCListener DCListener)
    {
        mDCListener = DCListener;
    }

    public boolean IsSupportBLE()
    {
        return mBLEControl.IsSupportBLE();
    }

    public void EnableBT()
    {
        mBLEControl.Enable();
    }

    /**
     * JRVCS1 hardware scans over BLE. JRVCS105 and JRVCS2 open the UART instead, and for them
     * bEnable false does nothing.
     */
    public void scanBCM(boolean bEnable)
    {
        switch (SysgptSetup.getHWVersion())
        {
            case SysgptSetup.VERSION_JRVCS1:
                mBLEControl.scanLeDevice(bEnable);
                break;

            case SysgptSetup.VERSION_JRVCS105:
            case SysgptSetup.VERSION_JRVCS2:
                if (bEnable)
                {
                    int nResult = UartControl.openUart();
                    // When openUart returns nonzero, the first time only, this starts the receive
                    // timer and reports a connection through the same listener a BLE link uses, so
                    // the rest of the class treats the UART like a connected device.
                    if (nResult != 0 && sOnlyUART == false)
                    {
                        startUARTRevTimer();
                        UartControl.setUart(7);
                        sOnlyUART = true;
                        mBLEListener.DeviceConnected();
                    }
                }
                break;
        }
    }

    public void connectBCM(String strAddress)
    {
        mBLEControl.connectDevice(strAddress);
    }

    public void stopBLEService()
    {
        mBLEControl.stopBLEService();
    }

    public boolean isBTEnable()
    {
        return mBLEControl.isBTEnable();
    }

    public void startBTService()
    {
        mBTServer.start();
    }

    public static void clearLastCommand()
    {
        sLastCommandState = NULL_COMMAND;
    }

    @Override
    public synchronized void writeData(byte[] byData)
    {
        // Client -1 marks this device as the sender, so replies go to the local parser and
        // acknowledgements go to every SPP client.
        writeBcmCommand(-1, byData);
    }

    public void writeBcmCommand(int nClient, byte[] byData)
    {
        // Example: client 2 sends TriggerMotorActivity at t=0 and becomes the holder. If client 3
        // sends one at t=3000 it gets SystemBusy; at t=6000 it is accepted because 5000 ms have
        // passed.
        int nCommandState = getCommandState(byData);
        if (nCommandState == CONTINUE_COMMAND
                && sLastCommandState == CONTINUE_COMMAND
                && SystemClock.uptimeMillis() - sLastCommandTime < 5000
                && sLastClient != nClient)
        {
            // Busy reply: header 0x33, length 2, code SystemBusy, and a zero byte.
            byte[] byRet = new byte[] { 0x33, 2, SystemBusy, 0 };
            if (nClient == -1)
            {
                // The local device gets the busy reply fed straight into the SysgptCommand parser
                // instead of over SPP.
                if (mCommand != null)
                    mCommand.praserNotification(byRet);
            }
            else
            {
                sendClient(nClient, byRet);
            }
        }
        else if ((sLastCommandState == CONTINUE_COMMAND
                && nCommandState == STOP_COMMAND && sLastClient != nClient)
                || (sLastCommandState == CONTINUE_COMMAND && nCommandState == GET_STATE_COMMAND))
        {
            return;
        }

        else
        {
            if (nClient == -1)
            {
                sendClientSync(byData);
            }
            else
            {
                sendDataWithoutClient(byData, nClient);
            }

            // The sender becomes the holder, and the time restarts the 5000 ms window with each
            // repeated continuous frame.
            if (nCommandState == CONTINUE_COMMAND)
            {
                sLastCommandState = nCommandState;
                sLastCommandTime = SystemClock.uptimeMillis();
                sLastClient = nClient;
            }
            if (nCommandState == STOP_COMMAND)
            {
                sLastCommandState = NULL_COMMAND;
                sLastCommandTime = 0;
            }
            // Any non-continuous command from the holder also releases the hold; for example, the
            // holder sending SetSwitchStatus clears the state.
            if ((nCommandState != CONTINUE_COMMAND)
                    && (sLastClient == nClient))
            {
                sLastCommandState = NULL_COMMAND;
                sLastCommandTime = 0;
            }
            String strName = "";
            // Names are used only for the log; a client index outside -1 to 4 is logged with an
            // empty name.
            switch (nClient)
            {
                case -1:
                    strName = "DC";
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    strName = mBTServer.getClientName(nClient);
                    break;
            }
            SystemLog.addLog(true, strName, byData);
            showInMsg(-1, byData);
            // All accepted frames reach the controller only through this queue, in the order they
            // are accepted.
            mCommandThread.addCommand(byData);
        }
    }

    private void DisConnectClient(int nClient)
    {
        if (nClient != -1)
        {
            mBTServer.disConnectClient(nClient);
        }
    }

    private void sendFloorPlanGUID(int nClient)
    {
        if (mDCListener != null)
            mDCListener.sendFloorPlanGUID(nClient);
    }

    private void sendFloorPlanNew(int nClient)
    {
        if (mDCListener != null)
            mDCListener.sendFloorPlanNew(nClient);
    }

    /**
     * Byte 5 is read only for TriggerGeneratorActivity. There, 1 starts a continuous command, 0
     * stops it, and any other value counts as a single command. A motor trigger is always
     * continuous, and a motor stop is always a stop.
     */
    private int getCommandState(byte[] byData)
    {
        int nState = SINGLE_COMMAND;

        if (((byData[2] == SysgptCommand.TriggerGeneratorActivity) && (byData[5] == 1))
                || (byData[2] == SysgptCommand.TriggerMotorActivity))
        {
            nState = CONTINUE_COMMAND;
        }
        else if (((byData[2] == SysgptCommand.TriggerGeneratorActivity) && (byData[5] == 0))
                || ((byData[2] == SysgptCommand.StopMotorActivity)))
        {
            nState = STOP_COMMAND;
        }
        else if (byData[2] == SysgptCommand.QueryDeviceStatus)
        {
            nState = GET_STATE_COMMAND;
        }

        return nState;
    }

    /**
     * Sends an acknowledgement to the SPP clients only for SetSwitchStatus and DCMessage; any
     * other command sends nothing from here.
     */
    public synchronized void sendClientSync(byte[] byData)
    {
        if (byData[2] == SysgptCommand.SetSwitchStatus)
        {
            // Switch acknowledgement: header 0x33, length 6, SetSwitchStatus at index 4, then the
            // switch ID and value copied from bytes 4 and 5 of the command.
            byte[] byRet = new byte[] { 0x33, 0x06, 0x00, 0x00, SysgptCommand.SetSwitchStatus, 0x00,
                    byData[4], byData[5] };

            mBTServer.write(byRet);
        }

        if (byData[2] == SysgptCommand.DCMessage)
        {

            // DCMessage echo in the 85-header protocol, carrying byte 4 of the command.
            byte[] byRet = new byte[] { 85, 4, SysgptCommand.DCMessage, 0, byData[4], 0 };

            mBTServer.write(byRet);

        }
    }

    /**
     * Builds the same frames as sendClientSync, but passes the sender's index to
     * writeWithOutClient.
     */
    public synchronized void sendDataWithoutClient(byte[] byData, int nClient)
    {
        if (byData[2] == SysgptCommand.SetSwitchStatus)
        {
            byte[] byRet = new byte[] { 0x33, 0x06, 0x00, 0x00, SysgptCommand.SetSwitchStatus, 0x00,
                    byData[4], byData[5] };

            mBTServer.writeWithOutClient(byRet, nClient);
        }

        if (byData[2] == SysgptCommand.DCMessage)
        {

            byte[] byRet = new byte[] { 85, 4, SysgptCommand.DCMessage, 0, byData[4], 0 };

            mBTServer.writeWithOutClient(byRet, nClient);

        }
    }

    @Override
    public synchronized void writeBootloaderData(byte[] byData)
    {
        // Bootloader data skips the command queue and arbitration. BLE hardware writes it without
        // a response; UART hardware gets each byte widened to int with its sign kept, so 0xF0
        // becomes -16.
        switch (SysgptSetup.getHWVersion())
        {
            case SysgptSetup.VERSION_JRVCS1:
            {
                BLEService bs = mBLEControl.getService();
                if (bs != null)
                {
                    bs.writeCharacteristicNoResponse(byData);
                }
            }
                break;
            case SysgptSetup.VERSION_JRVCS105:
            case SysgptSetup.VERSION_JRVCS2:
            {
                int[] naData = new int[byData.length];
                for (int i = 0; i < byData.length; i++)
                    naData[i] = byData[i];
                UartControl.sendMsgUart(naData);
            }

                break;
        }
    }

    /**
     * While SysgptCommand is in download mode, every client frame is answered with SystemBusy.
     * Otherwise only the 0x33 and 85 headers are handled, and frames with other first bytes are
     * ignored.
     */
    public void parseClientData(int nClient, byte[] byData)
    {
        if (SysgptCommand.mbDownloadMode)
        {
            byte[] byRet = new byte[] { 0x33, 2, SystemBusy, 0 };
            sendClient(nClient, byRet);
        }
        else
        {
            if ((byData[0] == 0x33)) // check header
            {
                showInMsg(nClient, byData);
                parseDCCommand(nClient, byData);
            }
            if ((byData[0] == 85))// BT Protocol
            {
                if (mbBcmConnected)
                {
                    sendBTData(nClient, byData);
                }
                else
                {
                    // Reply sent when an 85-header frame arrives while no controller is connected.
                    byte[] byRet = new byte[] { 0x33, 2, bcmNotConnect, 0 };
                    sendClient(nClient, byRet);
                }
            }
        }
    }

    /**
     * In debug mode, puts a hex dump at the top of the debug TextView on the UI thread, so the
     * newest frame shows first. For example, bytes 33 02 from client 1 add "Client=1 3302".
     */
    private void showInMsg(int nClient, byte[] byData)
    {
        if (BaseActivity.DEBUG_MODE)
        {
            final int nTmpClient = nClient;
            final byte[] byTmpData = byData;
            mAct.runOnUiThread(new Runnable() {

                @Override
                public void run()
                {
                    if (mtxtDebug != null && byTmpData != null)
                    {
                        String strValue = "";
                        for (int i = 0; i < byTmpData.length; i++)
                        {
                            strValue += String
                                    .format("%02X", byTmpData[i]);
                        }
                        strValue += "\r\n";
                        strValue = String.format("Client=%d ", nTmpClient)
                                + strValue;
                        String strTmp = mtxtDebug.getText().toString();
                        strValue += strTmp;
                        mtxtDebug.setText(strValue);
                    }
                }
            });

        }
    }

    /**
     * Dispatches on byte 2 of a 0x33-header frame; codes not listed are ignored.
     */
    private void parseDCCommand(int nClient, byte[] byData)
    {
        switch (byData[2])
        {
            // 0x33
            case getFloorPlan:
                sendFloorPlanData(nClient);
                break;
            case ClientDisConnect:
                DisConnectClient(nClient);
                break;
            case getFloorPlanGUID:
                sendFloorPlanGUID(nClient);
                break;
            case getFloorPlanNew:
                sendFloorPlanNew(nClient);
                break;
            default:
                break;
        }
    }

    public synchronized void sendBTData(int nClient, byte[] byData)
    {
        // The frame length is byte 1 plus two header bytes: byte 1 = 6 gives an 8-byte copy and
        // drops any trailing bytes. A negative length or a frame shorter than it claims is
        // ignored.
        int nLen = byData[1] + 2;
        if (nLen < 2 || nLen > byData.length)
            return;
        byte[] byCommand = new byte[nLen];
        System.arraycopy(byData, 0, byCommand, 0, nLen);
        // Either check returning true means the frame has already been answered or dropped, so it
        // is not forwarded.
        boolean bTriggerState = checkTriggerState(nClient, byData);
        if (!bTriggerState)
        {
            boolean bWaterHeaterState = checkWaterHeaterState(nClient, byData);
            if (!bWaterHeaterState)
            {
                if (byData[2] == SysgptCommand.SetSwitchStatus)
                {
                    byte[] byAck = new byte[] { 0x33, 0x06, 0x00, 0x00, SysgptCommand.SetSwitchStatus,
                            0x00, byData[4], byData[5] };
                    if (mCommand != null)
                    {
                    }

                }
                writeBcmCommand(nClient, byCommand);
            }
        }
    }

    /**
     * Returns true when the frame must not be forwarded. Only SetSwitchStatus with byte 4 in
     * Trigger1 to Trigger8, and the motor commands with byte 4 in Motor_Trigger1 to
     * Motor_Trigger8, are checked; all other frames return false.
     */
    private boolean checkTriggerState(int nClient, byte[] byData)
    {
        boolean bwaitAck = false;

        if (((byData[2] == SysgptCommand.SetSwitchStatus)
                || (byData[2] == SysgptCommand.TriggerMotorActivity)
                || (byData[2] == SysgptCommand.StopMotorActivity))
                && (!((byData[2] == SysgptCommand.SetSwitchStatus) && (byData[4] < SysgptCommand.Trigger1)))
                && (!((byData[2] == SysgptCommand.SetSwitchStatus) && (byData[4] > SysgptCommand.Trigger8)))
                && (!((byData[2] == SysgptCommand.TriggerMotorActivity) && (byData[4] < SysgptCommand.Motor_Trigger1)))
                && (!((byData[2] == SysgptCommand.TriggerMotorActivity) && (byData[4] > SysgptCommand.Motor_Trigger8)))
                && (!((byData[2] == SysgptCommand.StopMotorActivity) && (byData[4] < SysgptCommand.Motor_Trigger1)))
                && (!((byData[2] == SysgptCommand.StopMotorActivity) && (byData[4] > SysgptCommand.Motor_Trigger8))))
        {
            Function fun;
            if (byData[2] == SysgptCommand.SetSwitchStatus)
            {
                // Switch and motor trigger numbers map to separate setup IDs, so the same byte
                // value finds a different Function in each case.
                fun = SysgptSetup.getFunction(SysgptSetup.ToSetupID(byData[4]));
            }

            else
            {
                fun = SysgptSetup.getFunction(SysgptSetup
                        .ToMotorSetupID(byData[4]));
            }

            // A trigger with no configured Function is reported to the client as an error.
            if (fun == null)
            {

                sendTriggerError(nClient, byData[4], byData);
                bwaitAck = true;

            }
            else
            {
                int nDCState = fun.getState();
                // A switch command needs a latch-type function, and a motor command needs a
                // momentary-type one.
                if (((byData[2] == SysgptCommand.SetSwitchStatus) && (nDCState == Function.BUTTON_STATE_LATCH))
                        || (((byData[2] == SysgptCommand.StopMotorActivity)
                                || (byData[2] == SysgptCommand.TriggerMotorActivity))
                                && (nDCState == Function.BUTTON_STATE_MOMENTARY)))
                {
                    // normal trigger state

                }
                else if ((byData[2] == SysgptCommand.StopMotorActivity) && (nDCState == Function.BUTTON_STATE_LATCH))
                {
                    // dropped without an error message
                    bwaitAck = true;
                }
                else
                {
                    // wrong state
                    sendTriggerError(nClient, byData[4], byData);
                    bwaitAck = true;
                }
            }
        }

        return bwaitAck;
    }

    /**
     * Refuses SetSwitchStatus for switch IDs 1 to 3 while the water-heater function reports state
     * 0. The client gets an 85-header reply that echoes transaction byte 3 and carries 3 at index
     * 6. If no water-heater function is configured, the frame passes.
     */
    private boolean checkWaterHeaterState(int nClient, byte[] byData)
    {
        boolean busy = false;

        if ((byData[2] == SysgptCommand.SetSwitchStatus) && (byData[4] > 0x0) && (byData[4] < 0x4))
        {
            Function fun = SysgptSetup.getFunction(SysgptSetup.ID_WATERHEATER);
            if (fun != null)
            {
                int nDCState = fun.getState();
                if (nDCState == 0)
                {
                    byte[] byAck = new byte[] { 85, 6, 0, byData[3], SysgptCommand.SetSwitchStatus, 0, 3,
                            0 };
                    sendClient(nClient, byAck);
                    busy = true;
                }
            }
        }

        return busy;
    }

    /**
     * Sends the 85-protocol reply first, echoing the transaction ID and command with the trigger
     * ID, but only to a remote client. The 0x33 TriggerTypeError frame follows 200 ms later and is
     * sent even for client -1.
     */
    private void sendTriggerError(int nClient, int nTriggerID, byte[] byData)
    {
        byte[] byAck = new byte[] { 85, 6, 0, byData[3], byData[2], 0,
                (byte) nTriggerID, 0 };
        if (nClient != -1)
            sendClient(nClient, byAck);
        try
        {
            // This sleep blocks the calling thread, which for sendBTData is inside its
            // synchronized lock.
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        byte[] byRet = new byte[] { 0x33, 2, TriggerTypeError,
                (byte) nTriggerID, 0X0A };
        sendClient(nClient, byRet);
    }

    private void sendFloorPlanData(int nClient)
    {
        if (mDCListener != null)
            mDCListener.sendFloorPlan(nClient);
    }

    public void sendClient(int nClient, byte[] byData)
    {
        mBTServer.write(nClient, byData);
    }

    /**
     * Tells one client that this device is dropping its connection, using the DCDisconnect code.
     */
    public void DisconnectClinet(int nClient)
    {
        byte[] byCommand = { 0x33, 0x02, DCDisconnect, 0X00 };
        mBTServer.write(nClient, byCommand);
    }

    /**
     * Polls the UART every 100 ms, starting after 1 s, on the Timer's own thread, reading up to
     * 512 values per call.
     */
    private void startUARTRevTimer()
    {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run()
            {

                byte[] byData;
                int nlen = 0;
                int[] buf = new int[512];
                nlen = UartControl.receiveMsgUart(buf);
                if (nlen > 0)
                {
                    byData = new byte[nlen];
                    for (int i = 0; i < nlen; i++)
                        byData[i] = (byte) buf[i];
                    // An 85-header frame is passed on only if byte 1 plus 2 equals the count read;
                    // byte 1 = 4 needs exactly 6 values. Split or merged reads are dropped, and
                    // frames with other headers are passed on unchecked.
                    if (byData[0] == 85)
                    {
                        if (byData.length > 1)
                        {
                            int nDataLen = byData[1];
                            if (nDataLen + 2 == nlen)
                                mBLEListener.Notification(byData);
                        }
                    }
                    else
                        mBLEListener.Notification(byData);
                }
            }
        };
        timer.schedule(task, 1000, 100);
    }

    /**
     * Keeps mbBcmConnected in step with the link and forwards scan and connection events to the
     * DCListener, if one is set.
     */
    private BLEListener mBLEListener = new BLEListener() {
        @Override
        public void AddDevice(BluetoothDevice device, int rssi,
                byte[] scanRecord)
        {
            if (mDCListener != null)
            {
                mDCListener.AddDevice(device, rssi, scanRecord);
            }
        }

        @Override
        public void DeviceConnected()
        {
            mbBcmConnected = true;
            if (mDCListener != null)
            {
                mDCListener.DeviceConnected();
            }
        }

        @Override
        public void DeviceDisConnected()
        {
            mbBcmConnected = false;
            if (mDCListener != null)
            {
                mDCListener.DeviceDisConnected();
            }
        }

        @Override
        public void ServiceDiscovered()
        {
        }

        @Override
        public void Notification(byte[] byNotify)
        {
            // Raw notifications go to every SPP client except during download mode; parsing still
            // happens either way.
            if (!SysgptCommand.mbDownloadMode)
                mBTServer.write(byNotify);
            if (mCommand != null)
            {
                final byte[] byCommand = byNotify;
                // Parsing runs on the UI thread because notifications can arrive on the BLE or
                // Timer thread.
                mAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        mCommand.praserNotification(byCommand);
                    }
                });
            }
        }
    };
    /**
     * Every handler is empty, so SPP connection and data events are not acted on here; client
     * frames reach this class through parseClientData instead.
     */
    private BTListener mBTListener = new BTListener() {
        @Override
        public void deviceConnect(String strMac)
        {
        }

        @Override
        public void read(byte[] byData)
        {
        }

        @Override
        public void write(byte[] byData)
        {
        }

        @Override
        public void addDevice(BluetoothDevice bd)
        {
        }

        @Override
        public void deviceConnectFalied()
        {
        }

        @Override
        public void Disconnected()
        {
        }

        @Override
        public void finishScanProcess()
        {
        }
    };
}
