/*
 * Stand-in for the Apple authentication coprocessor that AppleService reaches through its native
 * calls (libAppleAuthentication.so exists only on the panel). It is a Robolectric shadow of
 * AppleService: the loadLibrary block is skipped and open/read/write/applechipctrl/close act on
 * one chip on bus "/dev/i2c-2" at slave 0x10 that keeps an accessory certificate and its private
 * key (a self-signed RSA-1024 X.509 certificate made for this stand-in) and answers a challenge.
 * Registers, as AppleService uses them:
 *   0x10 control/status: writing 1 signs the challenge; reads give the result in the upper nibble
 *        (0 = none yet, 1 = signature ready, 8 = no challenge to sign)
 *   0x11 signature length (2 bytes, high first)   0x12 signature (SHA1withRSA of the challenge)
 *   0x20 challenge length (2 bytes, high first)   0x21 challenge
 *   0x30 certificate length (2 bytes, high first) 0x31.. certificate, 128 bytes a page
 * The chip answers nothing while held in reset (applechipctrl(0)) or on another bus or slave.
 * Use: @Config(shadows = ShadowAppleService.class)
 */
package com.elsalia.stubs;

import com.elsalia.bt.AppleService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

@Implements(value = AppleService.class, isInAndroidSdk = false)
public class ShadowAppleService
{
	private static final String BUS = "/dev/i2c-2";
	private static final int SLAVE = 0x10;
	private static final int FD = 3;
	private static final byte[] CERTIFICATE = Base64.getDecoder().decode(
			"MIICSjCCAbOgAwIBAgIUK5XKntZQ8ZuelzukIMzQYt0+4q4wDQYJKoZIhvcNAQELBQAwNjERMA8GA1UECgwIU3RhbmQtaW4xITAfBgNVBAMMGFBhbmVsIGFjY2Vzc29yeSBzdGFuZC1pbjAgFw0yNjEyMTYxOTExMzlaGA8yMTI2MTEyMjE5MTEzOVowNjERMA8GA1UECgwIU3RhbmQtaW4xITAfBgNVBAMMGFBhbmVsIGFjY2Vzc29yeSBzdGFuZC1pbjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAsnc0vvelgv+77oyc1dC3cIRur2TycsKmWqGm1Oo1nDdS5lK2nwSg2dI9mWbFp8+Pw8yM5RrL5OvxqxYgGcietXmy6ZR3B8hDj65qXnNKwvzn80NJ1wYU23Q2MDpJvg5Yl3khim/k9iS9T+8s7WaUs/YIWUfBG9UzY+KgMHwtHdECAwEAAaNTMFEwHQYDVR0OBBYEFDIqJKdd4VnIA/w7QvzD68MKebKrMB8GA1UdIwQYMBaAFDIqJKdd4VnIA/w7QvzD68MKebKrMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADgYEABNMOu/pL6PM61dQiYMapI/4BOE46LrBEJj9QaUbF8/yF8REoUTqXvcnDJVhfxKfCO9jiZy7nM8Yr0Pf/AouMeAHcs6NGm2G081w1xzj1h2cdmwMomZ+42Q7UP44VWJRzXz5ZHTVLY/xC0MceLrm09EI03KFBG9ZWWdez6lDVuKg=");
	private static final byte[] PRIVATE_KEY = Base64.getDecoder().decode(
			"MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBALJ3NL73pYL/u+6MnNXQt3CEbq9k8nLCplqhptTqNZw3UuZStp8EoNnSPZlmxafPj8PMjOUay+Tr8asWIBnInrV5sumUdwfIQ4+ual5zSsL85/NDSdcGFNt0NjA6Sb4OWJd5IYpv5PYkvU/vLO1mlLP2CFlHwRvVM2PioDB8LR3RAgMBAAECgYAEIu0vC/BjI+hINCwibI8D5Z3nJNDVxhsy+JI0VyVc9I9QVVR0RRgxVEUnPBGSvSXY5PHTEZbuPGXCkGW4E0VSZ46mBhSaJK+JXWduWE/eYEpS2bJ7vUoCjz9hSjzsCJhhkUpsv8+y3ccCmY0lvKq8kLLbsZLIp9SOZHe3/KeGEQJBAOFFZNG0pLI4H1i12z9xYAJ5ggaHurdMxkRmnZnEEZ/vsJ53h8hxPKjJEtrn7lZMl+tvRGr0cReKvPk+D0XV/DUCQQDKz1Z1zaQXR0JV6HZv+qPWFEEIoCl92B5poKFai7Hn2fWSXX15XgnLL1RpFWv3bXwH/6a9CPZ6CrM14MoEtLatAkAv7SqY7vzHKeeJYQ9nPQC3JhDCwOe5jaz06nwHNc6mH0GNRVLvEyBbrIPFbOipFZyQq1h8BMt2vb6crFZlfjQtAkAEgkGI0u6P+eyWnllrueXEj6S2fWEOxCxA6upLagmlfun/vAZbGWUcWEwHHgvNb2ivgNaDI1zfb7d2Pi4flqjtAkEAvSGwkBHFc6jl0BxBoT7HQilC5CGeTzkcysLMhruvLqBjjdaQXbhwKLtc2yP71K3Urx3QVQcvn5Mja6WNzBz7AQ==");

	private static boolean sPowered;
	private static int sStatus;
	private static byte[] sChallenge = new byte[0];
	private static byte[] sSignature = new byte[0];

	@Resetter
	public static void reset()
	{
		sPowered = false;
		sStatus = 0;
		sChallenge = new byte[0];
		sSignature = new byte[0];
	}

	@Implementation
	protected static void __staticInitializer__()
	{
	}

	@Implementation
	protected void applechipctrl(int mode)
	{
		sPowered = mode != 0;
		if (!sPowered)
			reset();
	}

	@Implementation
	protected int open(String devname)
	{
		return BUS.equals(devname) ? FD : -1;
	}

	@Implementation
	protected void close(int file)
	{
	}

	@Implementation
	protected int read(int file, int slaveid, int subaddr, int[] buf, int num)
	{
		if (!answers(file, slaveid))
			return -1;
		byte[] data;
		if (subaddr == 0x10)
			data = new byte[] { (byte) (sStatus << 4) };
		else if (subaddr == 0x11)
			data = length(sSignature);
		else if (subaddr == 0x12)
			data = sSignature;
		else if (subaddr == 0x30)
			data = length(CERTIFICATE);
		else if (subaddr > 0x30 && (subaddr - 0x31) * 128 < CERTIFICATE.length)
			data = Arrays.copyOfRange(CERTIFICATE, (subaddr - 0x31) * 128,
					Math.min(CERTIFICATE.length, (subaddr - 0x30) * 128));
		else
			return -1;
		if (num > data.length || num > buf.length)
			return -1;
		for (int i = 0; i < num; i++)
			buf[i] = data[i] & 0xFF;
		return num;
	}

	@Implementation
	protected int write(int file, int slaveid, int subaddr, int[] buf, int num)
	{
		if (!answers(file, slaveid))
			return -1;
		if (subaddr == 0x20)
		{
			sChallenge = new byte[((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF)];
			sStatus = 0;
		}
		else if (subaddr == 0x21)
		{
			if (num != sChallenge.length)
				return -1;
			for (int i = 0; i < num; i++)
				sChallenge[i] = (byte) buf[i];
		}
		else if (subaddr == 0x10 && buf[0] == 1)
			sign();
		else
			return -1;
		return num;
	}

	private static boolean answers(int file, int slaveid)
	{
		return sPowered && file == FD && slaveid == SLAVE;
	}

	private static byte[] length(byte[] data)
	{
		return new byte[] { (byte) (data.length >> 8), (byte) data.length };
	}

	private static void sign()
	{
		if (sChallenge.length == 0)
		{
			sStatus = 8;
			return;
		}
		try
		{
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(PRIVATE_KEY));
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(key);
			signer.update(sChallenge);
			sSignature = signer.sign();
			sStatus = 1;
		}
		catch (Exception e)
		{
			sStatus = 8;
		}
	}
}
