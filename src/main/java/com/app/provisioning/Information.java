package com.app.provisioning;

import java.nio.charset.StandardCharsets;

public class Information
{
	// The provisioning packet before encryption, so that every retry encrypts it afresh
	public static byte[] infoWithoutChange;

	// A request packet: the type (1 provisioning, 2 balance), the key, the user's length, then the user
	public static byte[] createPacket(int type, String user)
	{
		byte[] name = user.getBytes(StandardCharsets.UTF_8);
		// msg[1] stays 0 for encrypt to fill. "alice" gives 1, 0, 0, 5, then its bytes.
		byte[] msg = new byte[4 + name.length];
		msg[0] = (byte) type;
		// The length keeps only 16 bits, so a user of 65536 bytes is recorded as 0.
		msg[2] = (byte) (name.length >> 8);
		msg[3] = (byte) name.length;
		System.arraycopy(name, 0, msg, 4, name.length);
		return msg;
	}
}
