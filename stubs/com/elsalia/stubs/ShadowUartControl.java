/*
 * Stand-in for libUartControl.so, the native side of com.elsalia.bt.UartControl, which does not
 * exist off the panel: a Robolectric shadow that wires the UART to BcmStandIn.current(). Bytes the
 * app sends reach the stand-in as one frame; each receive hands over the stand-in's next answer.
 * Use it with
 *   @Config(shadows = ShadowUartControl.class, instrumentedPackages = "com.elsalia.bt")
 */
package com.elsalia.stubs;

import com.elsalia.bt.UartControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = UartControl.class, isInAndroidSdk = false)
public class ShadowUartControl
{
	/** In place of the static block, which loads the native library. */
	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected static int setUart(int baudrate)
	{
		BcmStandIn bcm = BcmStandIn.current();
		if (bcm != null)
		{
			bcm.uartBaud(baudrate);
		}
		return 0;
	}

	/** The port's file descriptor, or 0 when no BCM is wired to it. */
	@Implementation
	protected static int openUart()
	{
		BcmStandIn bcm = BcmStandIn.current();
		return bcm == null ? 0 : bcm.uartOpen();
	}

	@Implementation
	protected static int sendMsgUart(int[] buffer)
	{
		BcmStandIn bcm = BcmStandIn.current();
		if (bcm == null)
		{
			return -1;
		}
		byte[] data = new byte[buffer.length];
		for (int i = 0; i < buffer.length; i++)
		{
			data[i] = (byte) buffer[i];
		}
		bcm.receive(data, false);
		return buffer.length;
	}

	/** Copies the next frame the BCM sent into buffer and returns its length, 0 when none. */
	@Implementation
	protected static int receiveMsgUart(int[] buffer)
	{
		BcmStandIn bcm = BcmStandIn.current();
		byte[] frame = bcm == null ? null : bcm.mUartOut.poll();
		if (frame == null)
		{
			return 0;
		}
		int n = Math.min(frame.length, buffer.length);
		for (int i = 0; i < n; i++)
		{
			buffer[i] = frame[i] & 0xFF;
		}
		return n;
	}

	@Implementation
	protected static void closeUart(int fileDescriptor)
	{
		BcmStandIn bcm = BcmStandIn.current();
		if (bcm != null)
		{
			bcm.uartClose();
		}
	}
}
