package com.app.provisioning;

import android.util.Log;

import com.app.fine_call.MainActivity;
import com.app.fine_call.StartProv;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DnsResolverAPI
{
	// The address of provDomain from the DNS JSON API after ip
	public static void sendFromApi(byte[] info, String ip)
	{
		// Each address the API gives gets provPort. When none is left after ip, newDomain comes
		// next.
		if(!Transport_Type.sendAfter(Transport_Type.addresses(askApi(Transport_Type.setting("provDomain"))), ip, ConfigurationConstants.ExceptionType.GOOGLE_DNS_EX, info))
			sendFromNewDomain(info, null);
	}

	// The address of newDomain from the system resolver after ip
	public static void sendFromNewDomain(byte[] info, String ip)
	{
		// The names are looked up again on every call, and a null ip starts at the first address.
		if(!Transport_Type.sendAfter(Transport_Type.addresses(Transport_Type.list("newDomain")), ip, ConfigurationConstants.ExceptionType.NEW_DOMAIN_EX, info))
			StartProv.sendFromSavedDns(info, null);
	}

	// The "data" values of the DNS JSON API's answer for the domain
	static String[] askApi(String domain)
	{
		// An empty domain sends no request at all.
		if(domain.isEmpty())
			return new String[0];
		List<String> data = new ArrayList<String>();
		// The dnsApi setting replaces the default endpoint, and the domain is appended as it is.
		String api = MainActivity.sharedpreferences.getString("dnsApi", "https://dns.google/resolve?name=");
		try(Scanner in = new Scanner(new URL(api + domain).openStream(), "UTF-8"))
		{
			// The "\A" delimiter reads the whole answer as one token. Every "data" string is
			// taken, whatever its record type.
			Matcher m = Pattern.compile("\"data\"\\s*:\\s*\"([^\"]*)\"").matcher(in.useDelimiter("\\A").next());
			while(m.find())
				data.add(m.group(1));
		}
		catch(Exception e)
		{
			// A failed request or an empty answer gives only the values found before it.
			Log.d("ng", "DNS API: " + e);
		}
		return data.toArray(new String[0]);
	}
}
