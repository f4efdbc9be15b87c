package com.app.provisioning;

import java.util.Arrays;

public class BalanceProxy
{
	// The payload of a balance proxy's packet: type, key, length, then the balance
	public static byte[] getProxyPacket(byte[] msg, int len)
	{
		// The length is big-endian in msg[2] and msg[3]; a shorter msg is padded with zero bytes.
		return Arrays.copyOfRange(msg, 4, 4 + new PacketStructure().twoByteToInt(msg, 2));
	}
}
