/*
 * The phone's side of one Bluetooth link to the panel, for the tests: a phone connects to one of
 * BTSppService's listening sockets (as its Bluetooth stack would after finding the service record)
 * and sends and reads raw bytes on it. authenticate() plays an iPhone's side of the accessory
 * authentication: it reads the certificate, checks the signature of its own challenge with it and
 * accepts the accessory.
 */
package com.elsalia.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneLink
{
	public final BluetoothDevice device;
	public final BluetoothSocket socket;
	private final ShadowBluetoothSocket mShadow;
	private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
	private static final UUID IPHONE_RECORD = UUID.fromString("00000000-DECA-FADE-DECA-DEAFDECACAFE");

	private PhoneLink(BluetoothDevice phone, BluetoothSocket link)
	{
		device = phone;
		socket = link;
		mShadow = shadowOf(socket);
	}

	private static PhoneLink connect(BluetoothServerSocket server, String strName, String strAddress)
	{
		BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(strAddress);
		shadowOf(phone).setName(strName);
		return new PhoneLink(phone, shadowOf(server).deviceConnected(phone));
	}

	/** A phone on Android channel nChannel (0 to 3), which the panel serves as client nChannel + 1. */
	public static PhoneLink android(BTSppService service, int nChannel, String strName, String strAddress)
	{
		AndroidThread[] threads = ReflectionHelpers.getField(service, "mAndroidThreads");
		BluetoothServerSocket server = ReflectionHelpers.getField(threads[nChannel], "mmServerSocket");
		return connect(server, strName, strAddress);
	}

	/** An iPhone reaching the panel's iPhone service record. */
	public static PhoneLink iPhone(BTSppService service, String strName, String strAddress)
	{
		iOSAccept accept = ReflectionHelpers.getField(service, "miOSAccept");
		BluetoothServerSocket server = ReflectionHelpers.getField(accept, "mmServerSocket");
		return connect(server, strName, strAddress);
	}

	/** The link the panel opens itself to the iPhone's service record. */
	public static PhoneLink reachedByPanel(String strAddress) throws IOException
	{
		BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(strAddress);
		return new PhoneLink(phone, phone.createRfcommSocketToServiceRecord(IPHONE_RECORD));
	}

	public void send(int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		try
		{
			mShadow.getInputStreamFeeder().write(data);
			mShadow.getInputStreamFeeder().flush();
			// one read a packet: wait until the panel has taken it
			InputStream panelIn = socket.getInputStream();
			long start = System.currentTimeMillis();
			while (panelIn.available() > 0 && System.currentTimeMillis() - start < 3000)
				Thread.sleep(5);
		}
		catch (IOException | InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/** What the panel wrote, once it is quiet for 400 ms; empty if nothing came within 5 s. */
	public byte[] receive()
	{
		long start = System.currentTimeMillis(), quiet = start;
		while (System.currentTimeMillis() - (mPending.size() == 0 ? start : quiet) < (mPending.size() == 0 ? 5000 : 400))
		{
			if (poll())
				quiet = System.currentTimeMillis();
		}
		byte[] data = mPending.toByteArray();
		mPending.reset();
		return data;
	}

	/** Waits up to 5 s for the panel to write this frame; what came before it is passed over. */
	public boolean got(int... frame)
	{
		long start = System.currentTimeMillis();
		while (true)
		{
			byte[] seen = mPending.toByteArray();
			for (int i = 0; i + frame.length <= seen.length; i++)
			{
				int j = 0;
				while (j < frame.length && seen[i + j] == (byte) frame[j])
					j++;
				if (j == frame.length)
				{
					mPending.reset();
					mPending.write(seen, i + j, seen.length - i - j);
					return true;
				}
			}
			if (System.currentTimeMillis() - start > 5000)
				return false;
			poll();
		}
	}

	/** Takes what the panel wrote so far, else lets 10 ms pass (the app's main looper with them). */
	private boolean poll()
	{
		try
		{
			InputStream in = mShadow.getOutputStreamSink();
			int n = in.available();
			if (n > 0)
			{
				byte[] buf = new byte[n];
				mPending.write(buf, 0, in.read(buf));
				return true;
			}
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
			return false;
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * The phone goes out of range: its last bytes come from a radio that then stops, so the
	 * panel's next read fails as on a lost link.
	 */
	public void drop() throws InterruptedException
	{
		Thread radio = new Thread(() -> {
			try
			{
				mShadow.getInputStreamFeeder().write(0);
			}
			catch (IOException e)
			{
				throw new AssertionError(e);
			}
		});
		radio.start();
		radio.join();
	}

	/** Whether the panel has closed its end of this link. */
	public boolean isClosed()
	{
		return ReflectionHelpers.getField(mShadow, "state").toString().equals("CLOSED");
	}

	/** Sends an iAP packet as the iPhone frames it: 0x55, size, lingo 0, command, transaction, payload, checksum. */
	public void sendIap(int nCommand, int... payload)
	{
		int[] packet = new int[payload.length + 7];
		packet[0] = 0x55;
		packet[1] = payload.length + 4;
		packet[3] = nCommand;
		packet[5] = 1;
		System.arraycopy(payload, 0, packet, 6, payload.length);
		int sum = 0;
		for (int i = 1; i < packet.length - 1; i++)
			sum += packet[i];
		packet[packet.length - 1] = (-sum) & 0xFF;
		send(packet);
	}

	/** Reads one accessory packet (0xFF 0x55 size lingo command ...) and checks its command. */
	public byte[] receiveIap(int nCommand)
	{
		byte[] packet = receive();
		assertTrue("no packet " + Integer.toHexString(nCommand), packet.length > 5);
		assertEquals((byte) 0xFF, packet[0]);
		assertEquals(0x55, packet[1]);
		assertEquals((byte) nCommand, packet[4]);
		assertEquals((packet[2] & 0xFF) + 4, packet.length);
		return packet;
	}

	/** The iPhone's side of the identification and the accessory authentication. */
	public void authenticate() throws Exception
	{
		receiveIap(0x38);							// StartIDPS
		sendIap(0x02, 0x00, 0x38);
		receiveIap(0x11);							// RequestTransportMaxPayloadSize
		sendIap(0x12, 0x01, 0x00);
		receiveIap(0x4B);							// GetiPodOptionsForLingo
		sendIap(0x4C, 0x00);
		receiveIap(0x39);							// SetFIDTokenValues
		sendIap(0x3A, 0x00);
		receiveIap(0x3B);							// EndIDPS
		sendIap(0x3C, 0x00);

		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		sendIap(0x14);								// GetDevAuthenticationInfo
		while (true)
		{
			byte[] part = receiveIap(0x15);
			cert.write(part, 11, part.length - 12);
			if (part[9] == part[10])
				break;
			sendIap(0x02, 0x00, 0x15);
		}
		X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(cert.toByteArray()));
		sendIap(0x16, 0x00);

		int[] challenge = new int[20];
		byte[] byChallenge = new byte[20];
		new Random().nextBytes(byChallenge);
		for (int i = 0; i < 20; i++)
			challenge[i] = byChallenge[i] & 0xFF;
		sendIap(0x17, challenge);					// GetDevAuthenticationSignature
		byte[] signed = receiveIap(0x18);
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify(x509.getPublicKey());
		check.update(byChallenge);
		assertTrue("signature", check.verify(Arrays.copyOfRange(signed, 7, signed.length - 1)));
		sendIap(0x19, 0x00);						// AckDevAuthenticationStatus: passed
	}

	/** Waits up to 5 s for a condition the panel's threads bring about. */
	public static void waitFor(String strWhat, java.util.concurrent.Callable<Boolean> cond) throws Exception
	{
		long start = System.currentTimeMillis();
		while (!cond.call())
		{
			if (System.currentTimeMillis() - start > 5000)
				throw new AssertionError("timed out: " + strWhat);
			Thread.sleep(10);
		}
	}
}
