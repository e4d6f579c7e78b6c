package com.garrinix.zoho.ztiadapter;

import static com.garrinix.zoho.ztiadapter.AdapterFixture.*;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ServiceStandIn;

/**
 * Reports sent with retry set while the service is away, with the fixture's expiry of 15 s.
 */
class RetryTest
{
	@BeforeAll
	static void start() throws Exception
	{
		AdapterFixture.start();
	}

	@Test
	void aFailedReportIsSentWhenTheServiceIsBackUnlessItExpired() throws Exception
	{
		List<String> logged = new CopyOnWriteArrayList<>();
		// A concurrent list, because records may be added on another thread than the one that
		// polls it in await.
		Handler handler = onLog(RetryEngine.class, record -> logged.add(record.getMessage()));
		// the retry queue tells what it takes in at FINE
		Logger.getLogger(RetryEngine.class.getName()).setLevel(Level.FINE);
		ServiceStandIn.stop();
		try
		{
			ZohoTeleAdapter.ZOHO.callConnected("retry-expired", "5550131", "101", "d3", true);
			// await gives up after 30 s, so the 15 s expiry has to run out within this single
			// wait.
			await("the expired report dropped", () -> logged.stream().anyMatch(m -> m.startsWith("event dropped") && m.contains("retry-expired")));

			ZohoTeleAdapter.ZOHO.callConnected("retry-sent", "5550132", "101", "d3", true);
			await("retry-sent queued", () -> logged.stream().anyMatch(m -> m.startsWith("Message added") && m.contains("retry-sent")));
		}
		finally
		{
			ServiceStandIn.start("stubs/standins.properties");
			Logger.getLogger(RetryEngine.class.getName()).removeHandler(handler);
			// A null level makes the logger take its level from its parent again.
			Logger.getLogger(RetryEngine.class.getName()).setLevel(null);
		}
		// Only after the restart can the queued report get through, while the expired one must
		// never arrive.
		awaitEvent("handleevent", d -> "retry-sent".equals(d.get("callrefid")));
		assertNull(findEvent("handleevent", d -> "retry-expired".equals(d.get("callrefid"))));
	}
}
