package com.app.provisioning;

import java.util.Random;

public class ContinuousEncryption
{
	static Random random = new Random();

	// Puts a new key into msg[1] and chains each of the len payload bytes to the one before (c = p ^ k, k = c);
	// returns the packet's length, or -1 when msg is shorter
	public static int encrypt(byte[] msg, int len)
	{
		if(msg.length < 4 + len)
			return -1;
		// The key is drawn anew on every call, so the same packet never encrypts the same way
		// twice.
		byte key = (byte) random.nextInt(256);
		msg[1] = key;
		// With key 5 and bytes 1, 2, the result is 4 (1 ^ 5), then 6 (2 ^ 4).
		for(int i = 4; i < 4 + len; i++)
			key = msg[i] ^= key;
		return 4 + len;
	}
}
