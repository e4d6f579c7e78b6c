package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import standin.ServiceStandIn;

/**
 * The keep-alive thread logs in again and checks the licence once the last login is a day old; the
 * refused check ends the process.
 */
class KeepAliveTest
{
	/**
	 * Run in a child JVM: logs in, ages the login by a day and starts the keep-alive thread with a
	 * short wake-up.
	 */
	public static void main(String[] args) throws Exception
	{
		ConfManager.initialize("conf/zti.properties");
		AuthUtil.login();
		// The field name must match AuthUtil's; renaming that field breaks this test.
		Field lastLogin = AuthUtil.class.getDeclaredField("lastlogintime");
		lastLogin.setAccessible(true);
		// 86 400 000 ms is one day; the extra millisecond puts the login past it.
		lastLogin.setLong(null, System.currentTimeMillis() - 86400001L);
		ZTIAdapter.ZohoEvent keepAlive = new ZTIAdapter.ZohoEvent();
		keepAlive.timeout = 100;
		keepAlive.start();
		Thread.sleep(20000);
		// This is reached only if the thread has not ended the process within 20 s; the test
		// expects 1.
		System.exit(3);
	}

	@Test
	void aDayAfterTheLoginItLogsInAgainAndTheRefusedLicenceEndsTheProcess() throws Exception
	{
		ServiceStandIn.start("stubs/standins.properties");
		Object[] result = AdapterFixture.runJava(KeepAliveTest.class.getName());
		assertEquals(1, result[0], (String) result[1]);
		String output = (String) result[1];
		assertTrue(output.indexOf("Relogin") < output.indexOf("License check failed") && output.contains("Relogin"), output);
		assertEquals(2, output.split("getOrgZuid.do").length - 1, output);
	}
}
