package com.app.provisioning;

public class PacketStructure
{
	// The big-endian number in msg[offset] and msg[offset + 1]
	public int twoByteToInt(byte[] msg, int offset)
	{
		// The & 0xFF stops bytes above 127 from sign-extending: 0x01, 0x90 gives 400.
		return ((msg[offset] & 0xFF) << 8) | (msg[offset + 1] & 0xFF);
	}
}
