package com.app.provisioning;

import android.util.Log;

import com.app.fine_call.MainActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

// The stages that send a provisioning request, each handing it on to the next when it has nothing left
public class Transport_Type
{
	public static IncomingInformation provInfo;
	/**
	 * Static state, shared by the request threads.
	 */
	public static boolean showInit, networkOff, updateDetails;
	public static int balanceThreadRunning, balanceSlotRestart;
	/**
	 * Shown when the main thread gets message 0.
	 */
	public static String networReasonSet;
	// How many of the saved servers, the built-in servers and the DNS stage's addresses were tried
	public static int[] tried = new int[3];

	public void sendProvisioningRequestFromDetailsElse(byte[] info)
	{
		// Each call sends to the next saved server. Once all have been tried, the built-in
		// provServers follow.
		if(!sendNext(list("servers"), 0, ConfigurationConstants.ExceptionType.HARD_CODED_EX, info))
			sendProvisioningRequest(info);
	}

	public void sendProvisioningRequest(byte[] info)
	{
		if(!sendNext(list("provServers"), 1, ConfigurationConstants.ExceptionType.HARD_CODED_EX, info))
			sendDnsRequest(info);
	}

	// The addresses of provDomain from the system resolver, kept in savedDns
	public void sendDnsRequest(byte[] info)
	{
		// The lookup runs on every call, with tried[2] counting through the addresses found.
		String[] found = addresses(list("provDomain"));
		// savedDns is overwritten only when something resolved, so a failed lookup keeps the
		// previous list.
		if(found.length > 0)
			MainActivity.sharedpreferences.edit().putString("savedDns", String.join(",", found)).commit();
		if(!sendNext(found, 2, ConfigurationConstants.ExceptionType.DNS_EX, info))
			DnsResolverAPI.sendFromApi(info, null);
	}

	static boolean sendNext(String[] entries, int stage, ConfigurationConstants.ExceptionType exp, byte[] info)
	{
		// One entry is sent per call, and the counter moves on, so the next call tries the
		// following entry.
		if(tried[stage] >= entries.length)
			return false;
		send(entries[tried[stage]++], info, ConfigurationConstants.RequestType.PROV, exp);
		return true;
	}

	// Sends to the entry after the last whose host is ip, the first when ip is null or not there; false when none is left
	public static boolean sendAfter(String[] entries, String ip, ConfigurationConstants.ExceptionType exp, byte[] info)
	{
		// The last match wins, and a null ip never matches. lastIndexOf keeps IPv6 hosts whole:
		// "::1:80" gives host "::1".
		int next = 0;
		for(int i = 0; i < entries.length; i++)
			if(entries[i].substring(0, entries[i].lastIndexOf(':')).equals(ip))
				next = i + 1;
		if(next >= entries.length)
			return false;
		send(entries[next], info, ConfigurationConstants.RequestType.PROV, exp);
		return true;
	}

	public static void send(String entry, byte[] info, ConfigurationConstants.RequestType rqst, ConfigurationConstants.ExceptionType exp)
	{
		int colon = entry.lastIndexOf(':');
		// Each request gets its own thread. A port that is not a number throws here, on the
		// caller's thread.
		new Thread(new Send_Http(info, entry.substring(0, colon), Integer.parseInt(entry.substring(colon + 1)), rqst, exp)).start();
	}

	// host:port entries for the addresses of the hosts, on provPort
	static String[] addresses(String[] hosts)
	{
		List<String> entries = new ArrayList<String>();
		for(String host : hosts)
		{
			try
			{
				// Every address of each host is used, in resolver order.
				for(InetAddress address : InetAddress.getAllByName(host))
					entries.add(address.getHostAddress() + ":" + setting("provPort"));
			}
			catch(UnknownHostException e)
			{
				// A host that does not resolve is skipped; the rest are still used.
				Log.d("ng", "No address for " + host);
			}
		}
		return entries.toArray(new String[0]);
	}

	public static String setting(String key)
	{
		// A missing key gives "", never null.
		return MainActivity.sharedpreferences.getString(key, "");
	}

	// A setting that lists entries: host:port,host:port
	public static String[] list(String key)
	{
		String value = setting(key).trim();
		// Spaces around commas are dropped: " a:1 , b:2 " gives {"a:1", "b:2"}. An empty setting
		// gives no entries, not one empty entry.
		return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
	}
}
