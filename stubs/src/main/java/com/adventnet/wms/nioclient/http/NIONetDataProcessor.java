/*
 * Stand-in for the messaging library's data processor threads. The served WebSocket package runs
 * its own threads, so there is nothing to set up.
 */
package com.adventnet.wms.nioclient.http;

public class NIONetDataProcessor
{
	public static void initialize(int readers, int writers)
	{
	}
}
