package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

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

	/**
	 * Runs the program and answers its exit code and output.
	 */
	static Object[] run(String mainClass, String... args) throws Exception
	{
		String[] command = new String[6 + args.length];
		String[] head = { System.getProperty("java.home") + "/bin/java", "-Dadapter.home=.", "-Djavax.net.ssl.trustStore=stubs/localhost.p12", "-cp",
				"target/classes:target/test-classes:target/dependency/*", mainClass };
		System.arraycopy(head, 0, command, 0, 6);
		System.arraycopy(args, 0, command, 6, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return new Object[] { process.exitValue(), output };
	}

	@Test
	void logsInThenEndsAtTheRefusedLicence() throws Exception
	{
		Object[] result = run(ZTIAdapter.class.getName(), "conf/zti.properties");
		assertEquals(1, result[0]);
		assertTrue(((String) result[1]).contains("getOrgZuid.do"), (String) result[1]);
		assertTrue(((String) result[1]).contains("License check failed"), (String) result[1]);
	}

	@Test
	void missingSettingsOrUnknownKeyEndTheStart() throws Exception
	{
		Object[] missing = run(ZTIAdapter.class.getName(), "conf/no-such.properties");
		assertEquals(1, missing[0]);
		assertTrue(((String) missing[1]).contains("Unable to initialize ZTIAdapter"), (String) missing[1]);

		File unknownKey = File.createTempFile("zti", ".properties");
		unknownKey.deleteOnExit();
		Files.writeString(unknownKey.toPath(), "zapikey=unknown-key\nproxy=false\n");
		Object[] refused = run(ZTIAdapter.class.getName(), unknownKey.getPath());
		assertEquals(1, refused[0]);
		assertTrue(((String) refused[1]).contains("Unable to login"), (String) refused[1]);
		assertTrue(!((String) refused[1]).contains("License check"), (String) refused[1]);
	}
}
