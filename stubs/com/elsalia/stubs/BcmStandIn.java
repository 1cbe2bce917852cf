/*
 * Stand-in for the coach's BCM (body control module), the device the panel links to; no BCM exists
 * on a build machine. It keeps the BCM's state (switches, tank levels and their calibrations,
 * battery voltage, generator and hour meter, motors, travel lock, warnings, over-current and
 * battery protect levels, firmware) and answers each frame the app sends from that state, laid out
 * as SysgptCommand, MainSysgptCommandListener and the activities read them. In bootloader mode it
 * takes the download packets of SysgptCommand's Bcm* methods and flashes the image it receives.
 *
 * It reaches the app in two ways:
 * - BLE (hardware 1), through Robolectric's Bluetooth shadows: while in range it answers LE scans
 *   with its address and name, accepts connectGatt, offers the control service of
 *   SysgptCommandAttributes, takes each write to the control characteristic as a frame and, once
 *   the app has turned notification on, notifies its answers.
 * - UART (hardware 2 and 3), through ShadowUartControl, which feeds this same object.
 *
 * Radio events reach the app on the main looper, as Android's binder threads hand them on; a test
 * lets time pass with run/until, which also advance Robolectric's clock.
 */
package com.elsalia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.elsalia.bt.SysgptCommandAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class BcmStandIn
{
	public static final String	ADDRESS			= "00:1B:35:0C:A1:42";
	public static final String	NAME			= "SYSGPT BCM";

	private static final UUID	SERVICE			= UUID.fromString(SysgptCommandAttributes.CONTROL_SERVICE);
	private static final UUID	NOTIFY			= UUID.fromString(SysgptCommandAttributes.CONTROL_NOTIFY);
	private static final UUID	CONTROL			= UUID.fromString(SysgptCommandAttributes.CONTROL_CHAR);
	private static final UUID	CLIENT_CONFIG	= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final long	CONNECTION_INTERVAL	= 20;	// ms between two notifications

	// bootloader answers
	private static final byte	ACK				= (byte) 0xCC;
	private static final byte	NCK				= 0x33;
	private static final byte	RET_SUCCESS		= 0x40;
	private static final byte	RET_INVALID_CMD	= 0x42;
	private static final byte	RET_CRC_FAIL	= 0x45;

	private static volatile BcmStandIn sCurrent;

	// ---- the BCM's state ----
	private volatile int	mnRssi			= -60;
	private volatile boolean	mbInRange		= true;
	private int			mnBattery		= 126;			// tenths of a volt
	private long		mnHours			= 3005;			// tenths of an hour
	private int[]		mnTank			= new int[9];	// levels 0..3, tank ids of SysgptCommand
	private boolean		mbPump;
	private int			mnWaterHeater;					// 0 off, 1 propane, 2 electric, 3 both
	private boolean[]	mbLight			= new boolean[5];	// light groups 1..4, light 5 (item 7)
	private boolean		mbExterior;
	private boolean		mbSecurity;
	private int			mnTriggers;						// bit i: trigger i+1 on
	private boolean		mbGenerator;					// running
	private boolean		mbPrime;
	private boolean		mbAutoGenerator;
	private int			mnTravelLock;					// 0 free, 1 locked, 2 unlock allowed
	private int			mnWarnings;						// bit 0 water heater, 2 hour meter, 3 generator
	private int			mnOverMotor		= -1;			// over-current channel tripped, -1 none
	private int			mnGeneratorFault;
	private int			mnAlarmInputs;
	private int[]		mnMotor			= new int[19];	// per motor id: -1 stopped, 0 in, 1 out
	private int[]		mnTankCal		= new int[7];
	private int[]		mnOverCurrent	= new int[9];
	private int			mnBatteryProtect;
	private int[]		mnFirmware		= { 1, 2, 5 };

	private boolean					mbBootloader;
	private long					mnImageSize;
	private ByteArrayOutputStream	mImage;
	private byte					mbyBootStatus	= RET_SUCCESS;
	private byte[]					mFlashed;

	private final List<byte[]>		mReceived		= new ArrayList<byte[]>();

	// ---- links ----
	private final Handler			mMain			= new Handler(Looper.getMainLooper());
	private BluetoothAdapter		mAdapter;
	private BluetoothDevice			mDevice;
	private BluetoothGatt			mGatt;
	private BluetoothGattCallback	mAppCallback;
	private BluetoothGattCharacteristic	mNotifyChar;
	private volatile boolean		mbGattUp;
	private volatile boolean		mbNotifyOn;
	private Thread					mRadio;
	private volatile boolean		mbAdvertPending;
	private long					mnNextNotify;

	private volatile boolean		mbUartOpen;
	private int						mnBaud			= -1;
	final ConcurrentLinkedQueue<byte[]>	mUartOut	= new ConcurrentLinkedQueue<byte[]>();

	/**
	 * Powers the stand-in up next to the panel: it becomes reachable over BLE at ADDRESS and over
	 * the UART (when the test runs with ShadowUartControl), with factory settings.
	 */
	public static BcmStandIn attach(Application app)
	{
		if (sCurrent != null)
		{
			sCurrent.mRadio.interrupt();
		}
		BcmStandIn bcm = new BcmStandIn();
		bcm.factoryReset();
		bcm.mAdapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		bcm.mDevice = bcm.mAdapter.getRemoteDevice(ADDRESS);
		shadowOf(bcm.mDevice).setName(NAME);
		final BcmStandIn self = bcm;
		shadowOf(bcm.mDevice).setGattConnectionInterceptor(gatt -> self.gattOpened(gatt));
		bcm.mRadio = new Thread(bcm::advertise, "BCM radio");
		bcm.mRadio.setDaemon(true);
		bcm.mRadio.start();
		sCurrent = bcm;
		return bcm;
	}

	/** The stand-in attached last, or null. */
	public static BcmStandIn current()
	{
		return sCurrent;
	}

	// =====================================================================================
	// Time, as the app sees it
	// =====================================================================================

	/**
	 * Lets ms of time pass: Robolectric's clock and the main looper advance in step with real time,
	 * so the app's handlers, its command threads and this stand-in all move on together.
	 */
	public static void run(long ms)
	{
		until(() -> false, ms);
	}

	/** Lets time pass until the condition holds (checked on the main thread); false on timeout. */
	public static boolean until(BooleanSupplier condition, long timeoutMs)
	{
		for (long t = 0; t < timeoutMs; t += 10)
		{
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean())
			{
				return true;
			}
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
		ShadowLooper.idleMainLooper();
		return condition.getAsBoolean();
	}

	// =====================================================================================
	// What a test reads and changes
	// =====================================================================================

	/** Every frame or packet the app sent, oldest first. */
	public synchronized List<byte[]> received()
	{
		return new ArrayList<byte[]>(mReceived);
	}

	/** How many 0x55 frames with this command ID the app sent. */
	public synchronized int count(int nCommand)
	{
		int n = 0;
		for (byte[] f : mReceived)
		{
			if (f.length > 3 && f[0] == 0x55 && f[2] == (byte) nCommand)
			{
				n++;
			}
		}
		return n;
	}

	/** The last 0x55 frame with this command ID the app sent, or null. */
	public synchronized byte[] last(int nCommand)
	{
		for (int i = mReceived.size() - 1; i >= 0; i--)
		{
			byte[] f = mReceived.get(i);
			if (f.length > 3 && f[0] == 0x55 && f[2] == (byte) nCommand)
			{
				return f;
			}
		}
		return null;
	}

	/** State of a switch item as SetSwitchStatus numbers them (0 pump ... 19 trigger 8). */
	public synchronized boolean isOn(int nItem)
	{
		return switchState(nItem) == 1;
	}

	/** 0 off, 1 propane, 2 electric, 3 both. */
	public synchronized int getWaterHeater()
	{
		return mnWaterHeater;
	}

	/** -1 stopped, 0 moving in (or lowering), 1 moving out (or raising). */
	public synchronized int getMotor(int nMotor)
	{
		return mnMotor[nMotor];
	}

	public synchronized boolean isGeneratorRunning()
	{
		return mbGenerator;
	}

	public synchronized boolean isPriming()
	{
		return mbPrime;
	}

	public synchronized boolean isAutoGenerator()
	{
		return mbAutoGenerator;
	}

	public synchronized float getGeneratorHours()
	{
		return mnHours / 10f;
	}

	public synchronized int getTravelLock()
	{
		return mnTravelLock;
	}

	/** Level set for a tank sensor (0..10, the ADC screen's positions). */
	public synchronized int getTankCalibration(int nTank)
	{
		return mnTankCal[nTank];
	}

	/** Over-current level of item 0..8 (255 = off). */
	public synchronized int getOverCurrentLevel(int nItem)
	{
		return mnOverCurrent[nItem];
	}

	/** Battery protect level in tenths of a volt. */
	public synchronized int getBatteryProtectLevel()
	{
		return mnBatteryProtect;
	}

	public synchronized boolean isBootloader()
	{
		return mbBootloader;
	}

	/** The image the last download flashed, or null. */
	public synchronized byte[] getFlashedImage()
	{
		return mFlashed;
	}

	/** Baud code the app set on the UART, -1 before. */
	public synchronized int getUartBaud()
	{
		return mnBaud;
	}

	public synchronized void setRssi(int nRssi)
	{
		mnRssi = nRssi;
	}

	public synchronized void setFirmware(int nMajor, int nMinor, int nPatch)
	{
		mnFirmware = new int[] { nMajor, nMinor, nPatch };
	}

	/** Sets the battery voltage and notifies it (NotifyBatteryVoltage). */
	public synchronized void setBattery(float fVolts)
	{
		mnBattery = Math.round(fVolts * 10);
		notifyApp(0x08, mnBattery / 10, mnBattery % 10);
	}

	/** Sets a tank's level (0..3) and notifies it (NotifyTankLevelChanged). */
	public synchronized void setTank(int nTank, int nLevel)
	{
		mnTank[nTank] = nLevel;
		notifyApp(0x07, nTank, nLevel);
	}

	/** Sets the hour meter and notifies it (NotifyGeneratorUsage). */
	public synchronized void setGeneratorHours(float fHours)
	{
		mnHours = Math.round(fHours * 10);
		notifyGeneratorUsage();
	}

	/**
	 * Moves the travel lock (0 free, 1 locked, 2 unlock allowed). Locking stops every motor;
	 * 1 and 2 are notified as warnings 8 and 7.
	 */
	public synchronized void setTravelLock(int nMode)
	{
		mnTravelLock = nMode;
		if (nMode == 1)
		{
			Arrays.fill(mnMotor, -1);
		}
		if (nMode != 0)
		{
			notifyApp(0x15, nMode == 1 ? 8 : 7);
		}
	}

	/**
	 * A motor channel draws too much current (channels as the over-current levels number them:
	 * 0, 1 awnings, 2 rear jacks, 3 hitch, 4..8 slides 1..5): the BCM cuts the motors and
	 * reports it (0x13 for the awnings, 0x14 for the others) until the alert is cleared.
	 */
	public synchronized void overCurrent(int nChannel)
	{
		Arrays.fill(mnMotor, -1);
		mnOverMotor = nChannel;
		notifyApp(nChannel < 2 ? 0x13 : 0x14, nChannel, 1);
	}

	/** The generator reports a fault code (2..4 first fault frame 0x32, others 0x34). */
	public synchronized void generatorFault(int nCode)
	{
		mbGenerator = false;
		mnGeneratorFault = nCode;
		notifyApp(nCode >= 2 && nCode <= 4 ? 0x32 : 0x34, nCode);
	}

	/**
	 * Raises a warning (NotifyWarningMessage) and keeps what it means: 2 hour meter, 3 generator,
	 * 6 water heater (which shuts the heater off), 7/8 travel lock, 11 auto generator started,
	 * 13 auto generator off.
	 */
	public synchronized void warn(int nCode)
	{
		switch (nCode)
		{
			case 2:
				mnWarnings |= 0x04;
				break;
			case 3:
				mnWarnings |= 0x08;
				mbGenerator = false;
				break;
			case 6:
				mnWarnings |= 0x01;
				mnWaterHeater = 0;
				break;
			case 7:
				mnTravelLock = 2;
				break;
			case 8:
				mnTravelLock = 1;
				Arrays.fill(mnMotor, -1);
				break;
			case 11:
				mbAutoGenerator = true;
				break;
			case 13:
				mbAutoGenerator = false;
				break;
		}
		notifyApp(0x15, nCode);
	}

	/** Alarm inputs (bit i = input i active), notified as NotifyAlarmInputs. */
	public synchronized void setAlarmInputs(int nBits)
	{
		mnAlarmInputs = nBits;
		notifyApp(0x40, nBits);
	}

	/**
	 * The BCM goes out of radio range: a BLE link drops and it no longer advertises or accepts a
	 * connection.
	 */
	public void leaveRange()
	{
		synchronized (this)
		{
			mbInRange = false;
		}
		mMain.post(() -> {
			if (mGatt != null && mbGattUp)
			{
				shadowOf(mGatt).notifyDisconnection(ADDRESS);
			}
		});
	}

	/** Back in range: it advertises again and accepts the app's next connect. */
	public synchronized void enterRange()
	{
		mbInRange = true;
	}

	public boolean isLinkUp()
	{
		return mbGattUp || mbUartOpen;
	}

	/**
	 * Sends a notification frame {0x55, len, command, 0, params...} over the link that is up.
	 */
	public synchronized void notifyApp(int nCommand, int... params)
	{
		byte[] f = new byte[params.length + 4];
		f[0] = 0x55;
		f[1] = (byte) (params.length + 2);
		f[2] = (byte) nCommand;
		for (int i = 0; i < params.length; i++)
		{
			f[4 + i] = (byte) params[i];
		}
		send(f, mbGattUp);
	}

	// =====================================================================================
	// Frames from the app
	// =====================================================================================

	/**
	 * One write from the app over either link; bBle says which link it came on, so the answers
	 * go back the same way.
	 */
	synchronized void receive(byte[] data, boolean bBle)
	{
		mReceived.add(data);
		if (mbBootloader)
		{
			boot(data, bBle);
			return;
		}
		// Download packets outside the bootloader, e.g. the reset the app sends on every connect,
		// are not frames of the running firmware.
		if (data.length < 4 || data[0] != 0x55)
		{
			return;
		}
		byte id = data[3];
		int p1 = data.length > 4 ? data[4] & 0xFF : 0;
		int p2 = data.length > 5 ? data[5] & 0xFF : 0;
		switch (data[2])
		{
			case 0x00:	// the app's acknowledgement of a notification
				break;
			case 0x01:	// QueryProtocolVersion
				answer(bBle, 0x02, id, 0, 1);
				break;
			case 0x03:	// QueryFirmwareVersion
				answer(bBle, 0x04, id, mnFirmware[0], mnFirmware[1], mnFirmware[2]);
				break;
			case 0x05:	// QueryDeviceStatus
				send(status(id), bBle);
				break;
			case 0x0A:	// SetSwitchStatus
				setSwitch(p1, p2 == 1);
				answer(bBle, 0x00, id, 0x0A, 0, p1, switchState(p1));
				break;
			case 0x10:	// TriggerGeneratorPrime
				mbPrime = true;
				ack(bBle, id, 0x10);
				break;
			case 0x11:	// TriggerMotorActivity, repeated while the button is held
				if (mnTravelLock != 1 && p1 < mnMotor.length)
				{
					mnMotor[p1] = p2;
					setMotorTrigger(p1, true);
				}
				ack(bBle, id, 0x11);
				break;
			case 0x12:	// StopMotorActivity
				if (p1 < mnMotor.length)
				{
					mnMotor[p1] = -1;
					setMotorTrigger(p1, false);
				}
				ack(bBle, id, 0x12);
				break;
			case 0x16:	// TriggerGeneratorActivity
				generator(p1, p2 == 1);
				ack(bBle, id, 0x16);
				break;
			case 0x17:	// DCMessage: unlock (0) or clear the alert with that code
				clearAlert(p1);
				answer(bBle, 0x00, id, 0x17, p1);
				break;
			case 0x20:	// AdjustTankLevel
				if (p1 < mnTankCal.length)
				{
					mnTankCal[p1] = p2;
				}
				send(tankCalibration(id), bBle);
				break;
			case 0x21:	// QueryAdjustTankLevel
				send(tankCalibration(id), bBle);
				break;
			case 0x23:	// AdjustOverCurrentLevel
				if (p1 < mnOverCurrent.length)
				{
					mnOverCurrent[p1] = p2;
				}
				send(overCurrentLevels(id), bBle);
				break;
			case 0x24:	// QueryOverCurrentLevel
				send(overCurrentLevels(id), bBle);
				break;
			case 0x2F:	// Reset: 0 factory settings, 1 hour meter
				if (p1 == 0)
				{
					factoryReset();
				}
				else if (p1 == 1)
				{
					mnHours = 0;
				}
				ack(bBle, id, 0x2F);
				break;
			case 0x30:	// ChangeToBootloader
				mbBootloader = true;
				break;
			case 0x36:	// SetGeneratorHourMeter: 24-bit hours, tenths
				mnHours = (((data[4] & 0xFFL) << 16) + ((data[5] & 0xFF) << 8) + (data[6] & 0xFF)) * 10
						+ (data[7] & 0xFF);
				ack(bBle, id, 0x36);
				break;
			case 0x3A:	// AdjustBatteryCurrentProtectLevel
				mnBatteryProtect = p2;
				answer(bBle, 0x3C, id, 0, mnBatteryProtect);
				ack(bBle, id, 0x3A);
				break;
			case 0x3B:	// QueryBatteryCurrentProtectLevel
				answer(bBle, 0x3C, id, 0, mnBatteryProtect);
				ack(bBle, id, 0x3B);
				break;
			case 0x42:	// AutoGenerator
				mbAutoGenerator = p2 == 1;
				answer(bBle, 0x00, id, 0x42, mbAutoGenerator ? 1 : 0);
				break;
			default:	// unknown command
				answer(bBle, 0x00, id, data[2], 0x41);
				break;
		}
	}

	private void factoryReset()
	{
		Arrays.fill(mnTankCal, 4);
		for (int i = 0; i < mnOverCurrent.length; i++)
		{
			mnOverCurrent[i] = i < 2 ? 10 : 30;
		}
		mnBatteryProtect = 105;
		mbAutoGenerator = false;
		Arrays.fill(mnMotor, -1);
	}

	private int switchState(int nItem)
	{
		switch (nItem)
		{
			case 0:
				return mbPump ? 1 : 0;
			case 1:
			case 2:
			case 3:
				return mnWaterHeater == nItem ? 1 : 0;
			case 4:
				return (mbLight[0] || mbLight[1] || mbLight[2] || mbLight[3]) ? 1 : 0;
			case 5:
				return mbExterior ? 1 : 0;
			case 6:
				return mbSecurity ? 1 : 0;
			case 7:
				return mbLight[4] ? 1 : 0;
			case 8:
			case 9:
			case 10:
			case 11:
				return mbLight[nItem - 8] ? 1 : 0;
			default:
				return nItem >= 12 && nItem <= 19 && (mnTriggers & (1 << (nItem - 12))) != 0 ? 1 : 0;
		}
	}

	/**
	 * Switches an item as SetSwitchStatus numbers them, as the coach's own wall switches do; the
	 * panel learns it from its next status poll.
	 */
	public synchronized void setSwitch(int nItem, boolean bOn)
	{
		switch (nItem)
		{
			case 0:
				mbPump = bOn;
				break;
			case 1:
			case 2:
			case 3:
				if (bOn)
				{
					mnWaterHeater = nItem;
				}
				else
				{
					mnWaterHeater &= ~nItem;
				}
				break;
			case 4:	// the interior switch drives light groups 1 to 4
				Arrays.fill(mbLight, 0, 4, bOn);
				break;
			case 5:
				mbExterior = bOn;
				break;
			case 6:
				mbSecurity = bOn;
				break;
			case 7:
				mbLight[4] = bOn;
				break;
			case 8:
			case 9:
			case 10:
			case 11:
				mbLight[nItem - 8] = bOn;
				break;
			default:
				if (nItem >= 12 && nItem <= 19)
				{
					int bit = 1 << (nItem - 12);
					mnTriggers = bOn ? (mnTriggers | bit) : (mnTriggers & ~bit);
				}
				break;
		}
	}

	/** Motor IDs 0x0B..0x12 are the eight triggers driven as momentary outputs. */
	private void setMotorTrigger(int nMotor, boolean bOn)
	{
		if (nMotor >= 0x0B && nMotor <= 0x12)
		{
			setSwitch(nMotor + 1, bOn);
		}
	}

	/**
	 * Prime runs while held. Start (2) and stop (3) act on the press; a change is notified as
	 * warning 0 (now running) or 1 (now stopped), as the panel's generator button reads them.
	 */
	private void generator(int nId, boolean bPressed)
	{
		if (nId == 0 || nId == 1)
		{
			mbPrime = bPressed;
		}
		else if (bPressed && (nId == 2) != mbGenerator && mnGeneratorFault == 0)
		{
			mbGenerator = nId == 2;
			notifyApp(0x15, mbGenerator ? 0 : 1);
		}
	}

	private void clearAlert(int nCode)
	{
		switch (nCode)
		{
			case 0:
				if (mnTravelLock == 2)
				{
					mnTravelLock = 0;
				}
				break;
			case 1:
			case 2:
				mnOverMotor = -1;
				break;
			case 3:
				mnWarnings &= ~0x01;
				break;
			case 5:
				mnWarnings &= ~0x04;
				break;
			case 6:
				mnWarnings &= ~0x08;
				break;
			case 7:
				mnGeneratorFault = 0;
				break;
			default:
				if (nCode >= 32 && nCode < 40)
				{
					mnAlarmInputs &= ~(1 << (nCode - 32));
				}
				break;
		}
	}

	/** RetDeviceStatus, laid out as MainSysgptCommandListener.updateDeviceState reads it. */
	private byte[] status(byte id)
	{
		byte[] f = new byte[19];
		f[0] = 0x55;
		f[1] = 17;
		f[2] = 0x06;
		f[3] = id;
		f[4] = (byte) (mnTank[0] | mnTank[1] << 2 | mnTank[2] << 4 | mnTank[3] << 6);
		f[5] = (byte) (mnTank[4] | mnTank[5] << 2 | mnTank[6] << 4);
		f[6] = (byte) (mnTank[7] | mnTank[8] << 2);
		f[7] = (byte) (mnBattery / 10);
		f[8] = (byte) (mnBattery % 10);
		long nWhole = mnHours / 10;
		f[9] = (byte) (nWhole >> 16);
		f[10] = (byte) (nWhole >> 8);
		f[11] = (byte) nWhole;
		f[12] = (byte) (mnHours % 10);
		f[13] = (byte) ((mbPump ? 0x01 : 0) | mnWaterHeater << 1 | switchState(4) << 3 | (mbExterior ? 0x10 : 0)
				| (mbSecurity ? 0x20 : 0) | (mbGenerator ? 0x40 : 0));
		f[14] = (byte) ((mbLight[0] ? 0x01 : 0) | (mbLight[1] ? 0x02 : 0) | (mbLight[2] ? 0x04 : 0)
				| (mbLight[3] ? 0x08 : 0) | (mbLight[4] ? 0x20 : 0) | mnTravelLock << 6);
		f[15] = (byte) mnTriggers;
		f[17] = (byte) (mnWarnings | (mnOverMotor + 1) << 4);
		f[18] = (byte) mnGeneratorFault;
		return f;
	}

	/** RetAdjustTankLevel: seven 4-bit levels, low nibble first, as ADCActivity reads them. */
	private byte[] tankCalibration(byte id)
	{
		return frame(0x22, id, mnTankCal[0] | mnTankCal[1] << 4, mnTankCal[2] | mnTankCal[3] << 4,
				mnTankCal[4] | mnTankCal[5] << 4, mnTankCal[6]);
	}

	/** RetOverCurrentLevel: the nine levels from byte 4, as OverCurrentActivity reads them. */
	private byte[] overCurrentLevels(byte id)
	{
		return frame(0x25, id, mnOverCurrent);
	}

	private void notifyGeneratorUsage()
	{
		long nWhole = mnHours / 10;
		notifyApp(0x09, (int) (nWhole >> 16), (int) (nWhole >> 8), (int) nWhole, (int) (mnHours % 10));
	}

	private static byte[] frame(int nCommand, byte id, int... params)
	{
		byte[] f = new byte[params.length + 4];
		f[0] = 0x55;
		f[1] = (byte) (params.length + 2);
		f[2] = (byte) nCommand;
		f[3] = id;
		for (int i = 0; i < params.length; i++)
		{
			f[4 + i] = (byte) params[i];
		}
		return f;
	}

	private void answer(boolean bBle, int nCommand, byte id, int... params)
	{
		send(frame(nCommand, id, params), bBle);
	}

	/** RetResult for a command that carries no data back: byte 4 the command, byte 5 result 0. */
	private void ack(boolean bBle, byte id, int nCommand)
	{
		answer(bBle, 0x00, id, nCommand, 0);
	}

	// =====================================================================================
	// Bootloader
	// =====================================================================================

	/** Download packets: [total length, checksum of the command bytes, command, data...]. */
	private void boot(byte[] p, boolean bBle)
	{
		if (p.length == 1 && p[0] == ACK)	// the app's ACK of a status packet
		{
			return;
		}
		int nSum = 0;
		for (int i = 2; i < p.length; i++)
		{
			nSum += p[i];
		}
		if (p.length < 3 || (p[0] & 0xFF) != p.length || (byte) nSum != p[1])
		{
			send(new byte[] { 0, NCK }, bBle);
			return;
		}
		send(new byte[] { 0, ACK }, bBle);
		switch (p[2])
		{
			case 0x20:	// PING
				break;
			case 0x21:	// DOWNLOAD address(4) size(4)
				mnImageSize = ((p[7] & 0xFFL) << 24) | ((p[8] & 0xFF) << 16) | ((p[9] & 0xFF) << 8) | (p[10] & 0xFF);
				mImage = new ByteArrayOutputStream();
				mbyBootStatus = RET_SUCCESS;
				break;
			case 0x24:	// SEND_DATA
				if (mImage == null || mImage.size() + p.length - 3 > mnImageSize)
				{
					mbyBootStatus = RET_INVALID_CMD;
				}
				else
				{
					mImage.write(p, 3, p.length - 3);
				}
				break;
			case 0x23:	// GET_STATUS
				send(new byte[] { 3, mbyBootStatus, mbyBootStatus }, bBle);
				break;
			case 0x26:	// VERIFY checksum of the whole image
				int nImage = 0;
				byte[] image = mImage == null ? new byte[0] : mImage.toByteArray();
				for (byte b : image)
				{
					nImage += b;
				}
				mbyBootStatus = (image.length == mnImageSize && (byte) nImage == p[3]) ? RET_SUCCESS : RET_CRC_FAIL;
				break;
			case 0x25:	// RESET: run the firmware, the verified image if there is one
				if (mImage != null && mbyBootStatus == RET_SUCCESS && mImage.size() == mnImageSize)
				{
					mFlashed = mImage.toByteArray();
				}
				mImage = null;
				mbBootloader = false;
				break;
			default:
				mbyBootStatus = RET_INVALID_CMD;
				break;
		}
	}

	// =====================================================================================
	// BLE
	// =====================================================================================

	/** Advertises every 100 ms while in range: each LE scan running on the panel sees it. */
	private void advertise()
	{
		while (!Thread.currentThread().isInterrupted())
		{
			if (mbInRange && !mbAdvertPending)
			{
				mbAdvertPending = true;
				mMain.post(() -> {
					mbAdvertPending = false;
					if (!mbInRange)
					{
						return;
					}
					byte[] name = NAME.getBytes();
					byte[] record = new byte[name.length + 2];
					record[0] = (byte) (name.length + 1);
					record[1] = 0x09;	// complete local name
					System.arraycopy(name, 0, record, 2, name.length);
					for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
							shadowOf(mAdapter).getLeScanCallbacks()))
					{
						cb.onLeScan(mDevice, mnRssi, record);
					}
				});
			}
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * connectGatt to ADDRESS: the GATT gets the control service, the app's callback is relayed
	 * through this stand-in, and the link comes up if the BCM is in range.
	 */
	private void gattOpened(BluetoothGatt gatt)
	{
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		mGatt = gatt;
		mAppCallback = shadow.getGattCallback();
		shadow.setGattCallback(mRelay);

		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mNotifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		mNotifyChar.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic control = new BluetoothGattCharacteristic(CONTROL,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(mNotifyChar);
		service.addCharacteristic(control);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(mNotifyChar);

		mMain.post(() -> {
			if (mbInRange)
			{
				shadowOf(gatt).notifyConnection(ADDRESS);
			}
		});
	}

	/** Sits between the GATT and the app's callback, as the BCM's side of the radio link. */
	private final BluetoothGattCallback mRelay = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				if (!mbInRange || mbGattUp)	// nobody answers, or nothing changes
				{
					return;
				}
				mbGattUp = true;
			}
			else
			{
				mbGattUp = false;
				mbNotifyOn = false;
			}
			mAppCallback.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			mAppCallback.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			if (CLIENT_CONFIG.equals(descriptor.getUuid()))
			{
				mbNotifyOn = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			}
			mAppCallback.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if (mbGattUp && CONTROL.equals(characteristic.getUuid()))
			{
				receive(characteristic.getValue().clone(), true);
			}
			mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
		}
	};

	/**
	 * Hands a frame to the app over BLE (a notification, if the app turned them on) or the UART
	 * (the next read of ShadowUartControl.receiveMsgUart).
	 */
	private synchronized void send(byte[] frame, boolean bBle)
	{
		if (bBle)
		{
			// one notification per connection interval
			long nAt = Math.max(SystemClock.uptimeMillis(), mnNextNotify);
			mnNextNotify = nAt + CONNECTION_INTERVAL;
			mMain.postAtTime(() -> {
				if (mbGattUp && mbNotifyOn)
				{
					mNotifyChar.setValue(frame);
					mAppCallback.onCharacteristicChanged(mGatt, mNotifyChar, frame);
					awaitAppThreads();
				}
			}, nAt);
		}
		else if (mbUartOpen)
		{
			mUartOut.add(frame);
		}
	}

	/**
	 * Waits until the app's own looper threads have handled what they were given. The app passes
	 * each notification through a receiver thread to the UI thread in shared fields, so like the
	 * real BCM's pace this keeps one frame from overtaking the one before.
	 */
	private static void awaitAppThreads()
	{
		for (Looper looper : ShadowLooper.getAllLoopers())
		{
			if (looper == Looper.getMainLooper())
			{
				continue;
			}
			CountDownLatch done = new CountDownLatch(1);
			if (new Handler(looper).post(done::countDown))
			{
				try
				{
					done.await(200, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	// =====================================================================================
	// UART (ShadowUartControl)
	// =====================================================================================

	int uartOpen()
	{
		mbUartOpen = true;
		return 3;	// the file descriptor the native side would return
	}

	synchronized void uartBaud(int nBaud)
	{
		mnBaud = nBaud;
	}

	void uartClose()
	{
		mbUartOpen = false;
	}
}
