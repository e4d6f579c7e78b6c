/*
 * Stand-in for the messaging library's TLS set-up: the JDK's default trust (so
 * -Djavax.net.ssl.trustStore applies) and the hosts a socket may be opened to.
 */
package com.adventnet.wms.nioclient;

import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SSLManager
{
	private static String jreHome;
	private static String[] validDomains = new String[0];
	private static SSLContext context;

	public static void setJREHome(String home)
	{
		jreHome = home;
	}

	/**
	 * A comma-separated list of hosts, each may carry its port.
	 */
	public static void setValidDomains(String domains)
	{
		validDomains = domains.split(",");
	}

	public static void initializeClientManager() throws Exception
	{
		context = SSLContext.getDefault();
	}

	public static boolean isValidDomain(String host)
	{
		return Arrays.stream(validDomains).anyMatch(d -> d.trim().replaceFirst(":\\d+$", "").equalsIgnoreCase(host));
	}

	public static SSLSocketFactory getSocketFactory()
	{
		return context.getSocketFactory();
	}
}
