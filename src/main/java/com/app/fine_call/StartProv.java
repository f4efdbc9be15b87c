package com.app.fine_call;

import android.os.Message;

import com.app.provisioning.ConfigurationConstants;
import com.app.provisioning.ContinuousEncryption;
import com.app.provisioning.Information;
import com.app.provisioning.Transport_Type;

// Builds the provisioning request for the user and sends it, the saved servers first
public class StartProv implements Runnable
{
	@Override
	public void run()
	{
		// Fresh counters, so each run starts every stage at its first entry.
		Transport_Type.tried = new int[3];
		byte[] info = Information.createPacket(1, Transport_Type.setting("user"));
		// Copied before encrypt changes info in place.
		Information.infoWithoutChange = info.clone();
		// Only the user bytes are encrypted. For "alice" the packet has 9 bytes, and bytes 4 to 8
		// are encrypted.
		ContinuousEncryption.encrypt(info, info.length - 4);
		// Saved servers, when there are any, are tried before the built-in ones.
		Transport_Type.updateDetails = Transport_Type.list("servers").length > 0;
		if(Transport_Type.updateDetails)
			new Transport_Type().sendProvisioningRequestFromDetailsElse(info);
		else
			new Transport_Type().sendProvisioningRequest(info);
	}

	// The saved address after ip, then the proxy; with neither left the app quits
	public static void sendFromSavedDns(byte[] info, String ip)
	{
		if(Transport_Type.sendAfter(Transport_Type.list("savedDns"), ip, ConfigurationConstants.ExceptionType.SAVED_DNS_EX, info))
			return;
		String proxy = Transport_Type.setting("proxy");
		// With no proxy set, message 14 closes MainActivity.
		if(proxy.isEmpty())
			Message.obtain(MainActivity.handler_, 14).sendToTarget();
		else
			Transport_Type.send(proxy, info, ConfigurationConstants.RequestType.PROV, ConfigurationConstants.ExceptionType.PROV_PROXY_EX);
	}
}
