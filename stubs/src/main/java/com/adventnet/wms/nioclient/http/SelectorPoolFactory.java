/*
 * Stand-in for the messaging library's selector pools. The served WebSocket package runs its own
 * threads, so there is nothing to set up.
 */
package com.adventnet.wms.nioclient.http;

public class SelectorPoolFactory
{
	public static void init(int port, int threads)
	{
	}

	public static void init(int port, int threads, int minThreads, int maxThreads)
	{
	}
}
