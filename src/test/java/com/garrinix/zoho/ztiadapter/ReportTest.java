package com.garrinix.zoho.ztiadapter;

import static com.garrinix.zoho.ztiadapter.AdapterFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What a PBX adapter reports through ZohoTeleAdapter.ZOHO, as the service receives it.
 */
class ReportTest
{
	private static final ZohoTeleAdapter.Zoho ZOHO = ZohoTeleAdapter.ZOHO;

	@BeforeAll
	static void start() throws Exception
	{
		AdapterFixture.start();
	}

	@Test
	void theAnsweringUserClosesTheOthersRinging() throws Exception
	{
		// Two extensions ring for the same call and 102 answers. The connected report then names
		// in closenotify the other ringing user, agent1 for 101, with a trailing comma after each
		// name.
		ZOHO.callReceived("ring-1", "5550111", "101", "d1");
		ZOHO.callReceived("ring-1", "5550111", "102", "d1");
		ZOHO.callConnected("ring-1", "5550111", "102", "d1");

		Hashtable connected = awaitEvent("handleevent", d -> "ring-1".equals(d.get("callrefid")) && "callconnected".equals(d.get("callstate")));
		assertEquals("agent1,", connected.get("closenotify"));
		assertEquals("agent2", connected.get("zuid"));
		assertEquals("incoming", connected.get("calltype"));
		assertEquals("standinportal", connected.get("zsportal"));
		Hashtable received = awaitEvent("handleevent", d -> "ring-1".equals(d.get("callrefid")) && "callreceived".equals(d.get("callstate")));
		assertEquals("d1", received.get("dateofcreation"));
	}

	@Test
	void internalAndUnknownCallsAreNotSent()
	{
		// Both report methods answer false when nothing is sent: here a call between two
		// extensions, and a call where neither number is an extension.
		assertFalse(ZOHO.callConnected("internal-1", "101", "102", "d2"));
		assertFalse(ZOHO.callEnded("unknown-1", "5550001", "5550002", "d2", 3));
		// findEvent looks once, without waiting, so this shows only that nothing had arrived by
		// the time it ran.
		assertEquals(null, findEvent("handleevent", d -> "internal-1".equals(d.get("callrefid")) || "unknown-1".equals(d.get("callrefid"))));
	}

	@Test
	void aMissingCallIdIsMadeFromTheNumberAndDate() throws Exception
	{
		ZOHO.callEnded(null, "+1 (555) 0122", "102", "2026-01-01 10:00", 42);

		// With a null call id, the id is built from the number's digits and the date's digits
		// joined by an underscore: "+1 (555) 0122" gives 15550122 and "2026-01-01 10:00" gives
		// 202601011000.
		Hashtable ended = awaitEvent("handleevent", d -> "15550122_202601011000".equals(d.get("callrefid")));
		assertEquals(42, ended.get("billablesec"));
		assertEquals("agent2", ended.get("zuid"));
	}

	@Test
	void aTeleInterfaceMessageIsForwarded() throws Exception
	{
		delegate("tele.notifyteleinterface", table("note", "from the telephony interface"));

		awaitEvent("testopr", d -> "from the telephony interface".equals(d.get("note")));
	}
}
