package com.garrinix.zoho.ztiadapter;

import static com.garrinix.zoho.ztiadapter.AdapterFixture.*;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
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
		List<String> dropped = new CopyOnWriteArrayList<>();
		Handler handler = onLog(RetryEngine.class, record -> {
			if (record.getMessage().startsWith("event dropped"))
			{
				dropped.add(record.getMessage());
			}
		});
		ServiceStandIn.stop();
		try
		{
			ZohoTeleAdapter.ZOHO.callConnected("retry-expired", "5550131", "101", "d3", true);
			await("the expired report dropped", () -> dropped.stream().anyMatch(m -> m.contains("retry-expired")));

			ZohoTeleAdapter.ZOHO.callConnected("retry-sent", "5550132", "101", "d3", true);
			Thread.sleep(1000);
		}
		finally
		{
			ServiceStandIn.start("stubs/standins.properties");
			Logger.getLogger(RetryEngine.class.getName()).removeHandler(handler);
		}
		awaitEvent("handleevent", d -> "retry-sent".equals(d.get("callrefid")));
		assertNull(findEvent("handleevent", d -> "retry-expired".equals(d.get("callrefid"))));
	}
}
