package com.app.provisioning;

import android.content.SharedPreferences;
import android.os.Message;

import com.app.fine_call.MainActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class IncomingInformation
{
	/**
	 * Static flags shared by all request threads. ignoreMoreReq is set once details are stored,
	 * and stopBalanceRequest once a non-empty balance is shown.
	 */
	public static boolean ignoreMoreReq, stopBalanceRequest, BalProxyFlag, balSipFlag;

	// "2a2a" gives "**"; an empty or missing value gives ""
	public static String hexToString(String hex)
	{
		StringBuilder text = new StringBuilder();
		// An odd trailing digit is dropped: "2a2" gives "*".
		for(int i = 0; hex != null && i + 1 < hex.length(); i += 2)
			text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		return text.toString();
	}

	// Stores the details (one key=value a line) in the settings, then asks the balance server for the balance
	public void processInformation(byte[] msg, int len, boolean viaProxy) throws IOException
	{
		SharedPreferences.Editor editor = MainActivity.sharedpreferences.edit();
		int found = 0;
		// Lines may end in LF or CRLF. Only the first '=' splits a line, so a value may hold '='.
		// A line with no key is skipped.
		for(String line : new String(msg, 0, len, StandardCharsets.UTF_8).split("\r?\n"))
		{
			int eq = line.indexOf('=');
			if(eq > 0)
			{
				store(editor, line.substring(0, eq), line.substring(eq + 1));
				found++;
			}
		}
		// This throws before commit, so an answer without details stores nothing.
		if(found == 0)
			throw new IOException("No details in the answer");
		// Written before balSip and balanceServer are read, so values from this answer apply.
		editor.commit();
		ignoreMoreReq = true;
		BalProxyFlag = viaProxy;
		balSipFlag = Transport_Type.setting("balSip").equals("1");
		show("Provisioned");
		String balanceServer = Transport_Type.setting("balanceServer");
		// Without a balance server, provisioning ends on the screen "Provisioned".
		if(!balanceServer.isEmpty())
		{
			stopBalanceRequest = false;
			// The balance request is built and encrypted like the provisioning one, but it is sent
			// with NONE.
			byte[] info = Information.createPacket(2, Transport_Type.setting("user"));
			ContinuousEncryption.encrypt(info, info.length - 4);
			Transport_Type.send(balanceServer, info, ConfigurationConstants.RequestType.BALANCE, ConfigurationConstants.ExceptionType.NONE);
		}
	}

	// Shows the balance; an empty one changes nothing, so the next slot asks again
	public void processBalanceInformation(byte[] msg, int len)
	{
		String balance = new String(msg, 0, len, StandardCharsets.UTF_8).trim();
		// After trim, a balance of only whitespace counts as empty.
		if(balance.isEmpty())
			return;
		stopBalanceRequest = true;
		show("Balance: " + balance);
	}

	// A setting as the app reads it: sigAttempt is a number, the rest text
	public static void store(SharedPreferences.Editor editor, String key, String value)
	{
		// Stored as an int, so it must be read with getInt. A non-numeric value throws
		// NumberFormatException.
		if(key.equals(MainActivity.sigAttempt))
			editor.putInt(key, Integer.parseInt(value.trim()));
		else
			editor.putString(key, value);
	}

	static void show(String text)
	{
		// Message 1 puts text on the screen from any thread.
		Message.obtain(MainActivity.handler_, 1, text).sendToTarget();
	}
}
