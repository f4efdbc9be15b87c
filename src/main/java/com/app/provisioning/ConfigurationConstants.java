package com.app.provisioning;

public class ConfigurationConstants
{
	/**
	 * PROV marks provisioning requests; BALANCE marks the request sent once provisioning succeeds.
	 */
	public enum RequestType {PROV, BALANCE}

	// The stage a provisioning request was sent from, so that a failure hands it on to the next
	public enum ExceptionType {NONE, HARD_CODED_EX, DNS_EX, GOOGLE_DNS_EX, NEW_DOMAIN_EX, SAVED_DNS_EX, PROV_PROXY_EX}
}
