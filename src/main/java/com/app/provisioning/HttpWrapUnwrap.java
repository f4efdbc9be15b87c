package com.app.provisioning;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HttpWrapUnwrap
{
	// Direct: the HTTP request header, then the body; proxy: the start delimiter, the body, the end delimiter
	public static byte[] httpWrapClientSide(byte[] data, int len, int isProxyON, int encodingVal)
	{
		// Only the first len bytes of data are used, matching Content-Length.
		String head = Send_Http.HTTP_REQUEST_HEADER + "Content-Length: " + len + "\r\n\r\n", tail = "";
		if(isProxyON == 1)
		{
			// The delimiter is stored as hex: "2a2a" gives "**".
			head = IncomingInformation.hexToString(Transport_Type.setting("storeStartDelim"));
			if(head.isEmpty())
				head = Send_Http.HTTP_REQUEST_START_DELIMITER;
			tail = endDelimiter(encodingVal);
		}
		byte[] start = head.getBytes(), end = tail.getBytes();
		byte[] msg = new byte[start.length + len + end.length];
		System.arraycopy(start, 0, msg, 0, start.length);
		System.arraycopy(data, 0, msg, start.length, len);
		System.arraycopy(end, 0, msg, start.length + len, end.length);
		return msg;
	}

	// Direct: the body between the headers and the closing "\r\n\r\n"; proxy: the body before the end delimiter
	public static byte[] httpUnwrapClientSide(byte[] msg, int isProxyON, int encodingVal)
	{
		// With a proxy, as many bytes as the end delimiter has are dropped from the end; the start
		// is kept.
		if(isProxyON == 1)
			return Arrays.copyOf(msg, msg.length - endDelimiter(encodingVal).getBytes().length);
		// ISO-8859-1 maps each byte to one char, so the index is a byte offset. http("ab") has its
		// body at 19, ending 4 before length 25.
		int start = new String(msg, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
		return Arrays.copyOfRange(msg, start, msg.length - 4);
	}

	// As in Send_Http.receiveHttpMsg: the stored end delimiter, else "\r\n" with Base64, else "####"
	static String endDelimiter(int encodingVal)
	{
		String end = IncomingInformation.hexToString(Transport_Type.setting("storeEndDelim"));
		if(!end.isEmpty())
			return end;
		// An encodingVal of 1 is Base64.
		return encodingVal == 1 ? "\r\n" : "####";
	}
}
