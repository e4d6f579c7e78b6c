package com.zoho.desk.websocket;

import com.garrinix.zoho.ztiadapter.ConfManager;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Run in a child JVM by PushChannelTest, on the shipped settings, with the stand-ins running in
 * the parent. "unknownkey": connects with a key the push server does not know. "dc PRIMARY
 * SECONDARY": connects with a domain list of those two hosts, and after each connect error
 * prints the host it turned to and connects again at once.
 */
public class PushChannelChild
{
	private static final Logger EVENTS = Logger.getLogger(DMSEventHandler.class.getName());

	public static void main(String[] args) throws Exception
	{
		ConfManager.initialize("conf/zti.properties");
		AuthUtil.login();
		DMSConstants.setAgentOrgZuid(AuthUtil.getOrgZuid());
		if ("unknownkey".equals(args[0]))
		{
			DMSClient.getInstance();
			ConfManager.setZAPIkey("unknown-key");
			DMSClient.getInstance().initializeConnectivity();
			Thread.sleep(20000);
			// This is reached only if the failed authentication has not ended the process within
			// 20 s; the test expects 1.
			System.exit(3);
		}
		else
		{
			DMSDomainHandler.getInstance();
			// connect errors handled to the end: the host chosen and the retry set
			AtomicInteger handled = new AtomicInteger();
			// The filter only counts; by answering true it still lets every record be logged.
			EVENTS.setFilter(record -> {
				if (record.getMessage().startsWith("onConnectError - RECONNECT"))
				{
					handled.incrementAndGet();
				}
				return true;
			});
			DMSConstants.setDmsDomains("[{\"primarydc\":\"dc1\",\"secondarydc\":\"dc2\",\"dc1\":\"" + args[1] + "\",\"dc2\":\"" + args[2] + "\"}]");
			DMSDomainHandler.getInstance().connectToPrimaryDomain();
			for (int error = 1; error <= 5; error++)
			{
				DMSClient.getInstance().initializeConnectivity();
				// This waits until this error's handling is logged, so the host printed is the one
				// chosen after it; the parent's 60 s limit bounds the wait.
				while (handled.get() < error)
				{
					Thread.sleep(50);
				}
				System.out.println("after connect error " + error + ": " + DMSConstants.getDmsServer());
			}
			DMSClient.getInstance().initializeConnectivity();
			while (DMSStatusHandler.getAgentState() != DMSStatusHandler.AgentStatus.ACTIVE.ordinal())
			{
				Thread.sleep(50);
			}
			System.out.println("connected to " + DMSConstants.getDmsServer());
			System.exit(0);
		}
	}
}
