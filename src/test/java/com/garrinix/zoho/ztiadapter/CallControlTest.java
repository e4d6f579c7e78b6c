package com.garrinix.zoho.ztiadapter;

import static com.garrinix.zoho.ztiadapter.AdapterFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Commands of the service reach the PBX through the task engine, and the PBX's reports reach the
 * service.
 */
class CallControlTest
{
	@BeforeAll
	static void start() throws Exception
	{
		AdapterFixture.start();
	}

	@Test
	void placesTheCallTheServiceAsksFor() throws Exception
	{
		// Sent as a whole push message, so the protocol has to sit inside the data; delegate puts
		// it into the event on its own.
		ZTIAdapter.handleDMSEvent(command("tele.makecall", table("protocol", "pbx", "fromnumber", "101", "tonumber", "5550101")));

		awaitEvent("handlenewcall", d -> "101".equals(d.get("fromnumber")) && "5550101".equals(d.get("tonumber")));
		Hashtable connected = awaitEvent("handleevent", d -> "callconnected".equals(d.get("callstate")) && "5550101".equals(d.get("tonumber")));
		assertEquals("outgoing", connected.get("calltype"));
		assertEquals("agent1", connected.get("zuid"));

		delegate("tele.endcall", table("extn", "101"));
		// The end is matched by the callrefid of the connected report, so a call ended by another
		// test can't satisfy this wait.
		awaitEvent("handleevent", d -> "callended".equals(d.get("callstate")) && connected.get("callrefid").equals(d.get("callrefid")));
	}

	@Test
	void holdsTransfersAndEndsACall() throws Exception
	{
		delegate("tele.makecall", table("fromnumber", "102", "tonumber", "5550102"));
		Hashtable connected = awaitEvent("handleevent", d -> "callconnected".equals(d.get("callstate")) && "5550102".equals(d.get("tonumber")));

		delegate("tele.holdcall", table("extn", "102"));
		await("the call held", () -> pbx().isHeld("102"));

		delegate("tele.transfercall", table("transferfrom", "102", "transferto", "101"));
		// After the transfer, the same callrefid is reported again as received, now at extension
		// 101, the transfer target.
		Hashtable received = awaitEvent("handleevent", d -> "callreceived".equals(d.get("callstate")) && connected.get("callrefid").equals(d.get("callrefid")));
		assertEquals("101", received.get("tonumber"));
		assertEquals("agent1", received.get("zuid"));
		assertEquals("incoming", received.get("calltype"));

		delegate("tele.endcall", table("extn", "101"));
		Hashtable ended = awaitEvent("handleevent", d -> "callended".equals(d.get("callstate")) && connected.get("callrefid").equals(d.get("callrefid")));
		assertTrue(ended.get("billablesec") instanceof Number);
		assertEquals("agent1", ended.get("zuid"));
	}
}
