package com.garrinix.zoho.ztiadapter;

import static com.garrinix.zoho.ztiadapter.AdapterFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Hashtable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ServiceStandIn;

/**
 * A reload command loads the service's extension table again and tells the PBX which extensions
 * came and went.
 */
class ExtensionReloadTest
{
	@BeforeAll
	static void start() throws Exception
	{
		AdapterFixture.start();
	}

	@Test
	void reloadsTheTableAndTellsThePbx() throws Exception
	{
		Hashtable<String, String> table = ServiceStandIn.getExtensions();
		// A copy of the table as shipped; the finally block puts it back and reloads, so that
		// later tests sharing the fixture see 102 again and no 103.
		Hashtable<String, String> before = new Hashtable<>(table);
		try
		{
			table.remove("102");
			table.put("103", "agent3");
			ZTIAdapter.handleDMSEvent(command("reloadExtensions", table("protocol", "pbx")));

			// Checked right after handleDMSEvent returns, with no wait; only the PBX's watch list
			// is awaited.
			assertEquals("agent3", ZTIAdapter.getUserforExtension("103"));
			assertNull(ZTIAdapter.getUserforExtension("102"));
			await("the PBX watching 103 and not 102", () -> pbx().isWatching("103") && !pbx().isWatching("102"));
		}
		finally
		{
			table.clear();
			table.putAll(before);
			ZTIAdapter.handleDMSEvent(command("reloadExtensions", table("protocol", "pbx")));
			await("the PBX watching 102 again", () -> pbx().isWatching("102") && !pbx().isWatching("103"));
		}
	}
}
