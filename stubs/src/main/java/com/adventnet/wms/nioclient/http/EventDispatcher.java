/*
 * Stand-in for the messaging library's event dispatcher threads. The served WebSocket package runs
 * its own threads, so there is nothing to set up.
 */
package com.adventnet.wms.nioclient.http;

public class EventDispatcher
{
	public static void initialize(int threads)
	{
	}
}
