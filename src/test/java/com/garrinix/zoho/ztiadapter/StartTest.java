package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ServiceStandIn;

/**
 * The start, as its users run it, in a child JVM against the service stand-in.
 */
class StartTest
{
	@BeforeAll
	static void standIns() throws Exception
	{
		ServiceStandIn.start("stubs/standins.properties");
	}

	@Test
	void logsInThenEndsAtTheRefusedLicence() throws Exception
	{
		// Status 1, with getOrgZuid.do in the output, shows that the login reached the service
		// before the licence check ended the process.
		Object[] result = AdapterFixture.runJava(ZTIAdapter.class.getName(), "conf/zti.properties");
		assertEquals(1, result[0]);
		assertTrue(((String) result[1]).contains("getOrgZuid.do"), (String) result[1]);
		assertTrue(((String) result[1]).contains("License check failed"), (String) result[1]);
	}

	@Test
	void missingSettingsOrUnknownKeyEndTheStart() throws Exception
	{
		Object[] missing = AdapterFixture.runJava(ZTIAdapter.class.getName(), "conf/no-such.properties");
		assertEquals(1, missing[0]);
		assertTrue(((String) missing[1]).contains("Unable to initialize ZTIAdapter"), (String) missing[1]);

		File unknownKey = File.createTempFile("zti", ".properties");
		unknownKey.deleteOnExit();
		Files.writeString(unknownKey.toPath(), "zapikey=unknown-key\nproxy=false\n");
		Object[] refused = AdapterFixture.runJava(ZTIAdapter.class.getName(), unknownKey.getPath());
		assertEquals(1, refused[0]);
		assertTrue(((String) refused[1]).contains("Unable to login"), (String) refused[1]);
		assertTrue(!((String) refused[1]).contains("License check"), (String) refused[1]);
	}
}
