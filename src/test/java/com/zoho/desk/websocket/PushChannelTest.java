package com.zoho.desk.websocket;

import static com.garrinix.zoho.ztiadapter.AdapterFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrinix.zoho.ztiadapter.AdapterFixture;
import com.garrinix.zoho.ztiadapter.ZTIAdapter;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.PushStandIn;
import standin.ServiceStandIn;

/**
 * The push channel against the push-server stand-in, opened as ZTIAdapter.registerDMS opens it.
 */
class PushChannelTest
{
	private static PushStandIn push;

	@BeforeAll
	static void connect() throws Exception
	{
		AdapterFixture.start();
		// Gets hold of the push server. The channel is opened here only if none is open yet, so a
		// channel the fixture's start already opened is not opened twice.
		push = PushStandIn.start(ServiceStandIn.getSettings());
		if (push.getConnections().isEmpty())
		{
			// The org zuid is set before connecting, as PushChannelChild does too.
			DMSConstants.setAgentOrgZuid(AuthUtil.getOrgZuid());
			DMSClient.getInstance().initializeConnectivity();
		}
		await("the push channel open", () -> push.getConnections().size() == 1);
		// The stand-in counts the socket before it sends the session (uid and sid), so a first
		// push may pass the session on the socket. The stand-in reads that push's ack on the
		// thread that sent the session; the next push follows the session, and its ack means the
		// client holds the session before any test runs.
		for (int i = 0; i < 2; i++)
		{
			String seq = push.push(table("mtype", "1"));
			await("the ack of " + seq, () -> push.getAcks().contains(seq));
		}
	}

	private static int state()
	{
		return DMSStatusHandler.getAgentState();
	}

	@Test
	void connectsOverTlsAndAcknowledgesWhatIsPushed() throws Exception
	{
		assertEquals("localhost:" + ServiceStandIn.getSettings().getProperty("push.port"), DMSConstants.getDmsServer());
		// a database password, here the message's last field, is logged masked
		List<String> logged = new CopyOnWriteArrayList<>();
		Consumer<LogRecord> keep = record -> logged.add(new SimpleFormatter().formatMessage(record));
		Handler[] handlers = { onLog(DMSEventHandler.class, keep), onLog(ZTIAdapter.class, keep) };
		String seq = push.push(table("mtype", "1", "dbpw", "pw-1"));
		await("the ack of " + seq, () -> push.getAcks().contains(seq));
		// Waiting for the log line, and not only for the ack, makes sure the message has been
		// logged before the password check below.
		await("the message logged", () -> logged.stream().anyMatch(m -> m.startsWith("#msg") && m.contains("seq=" + seq)));
		Logger.getLogger(DMSEventHandler.class.getName()).removeHandler(handlers[0]);
		Logger.getLogger(ZTIAdapter.class.getName()).removeHandler(handlers[1]);
		assertEquals(DMSStatusHandler.AgentStatus.ACTIVE.ordinal(), state());
		assertTrue(logged.stream().noneMatch(m -> m.contains("pw-1")), String.valueOf(logged));
	}

	@Test
	void runsTheCommandsItIsSent() throws Exception
	{
		// A type-650 command that comes over the channel reaches the PBX just as through
		// handleDMSEvent; extension 102 reports agent2.
		push.push(command("tele.makecall", table("protocol", "pbx", "fromnumber", "102", "tonumber", "5550202")));
		Hashtable connected = awaitEvent("handleevent", d -> "callconnected".equals(d.get("callstate")) && "5550202".equals(d.get("tonumber")));
		assertEquals("agent2", connected.get("zuid"));
		delegate("tele.endcall", table("extn", "102"));
		awaitEvent("handleevent", d -> "callended".equals(d.get("callstate")) && connected.get("callrefid").equals(d.get("callrefid")));

		Hashtable<String, String> table = ServiceStandIn.getExtensions();
		table.put("104", "agent4");
		try
		{
			push.push(command("reloadExtensions", table("protocol", "pbx")));
			// Awaited rather than checked at once, as a pushed command is handled on the channel's
			// side and not in this thread.
			await("extension 104 loaded", () -> "agent4".equals(ZTIAdapter.getUserforExtension("104")));
		}
		finally
		{
			table.remove("104");
			push.push(command("reloadExtensions", table("protocol", "pbx")));
			await("extension 104 gone", () -> ZTIAdapter.getUserforExtension("104") == null);
		}
	}

	@Test
	void statusMessagesSetTheAgentState() throws Exception
	{
		// Type 660 with b set to temporary or always, and type 670, each set a different state.
		// The type 1 at the end brings the state back to ACTIVE, which leaves the shared channel
		// as the other tests expect it.
		push.push(table("mtype", "660", "b", "temporary"));
		await("DOS_TEMP", () -> state() == DMSStatusHandler.AgentStatus.DOS_TEMP.ordinal());
		push.push(table("mtype", "660", "b", "always"));
		await("DOS_PERM", () -> state() == DMSStatusHandler.AgentStatus.DOS_PERM.ordinal());
		push.push(table("mtype", "670"));
		await("SERVICE_DOWN", () -> state() == DMSStatusHandler.AgentStatus.SERVICE_DOWN.ordinal());
		push.push(table("mtype", "1"));
		await("ACTIVE", () -> state() == DMSStatusHandler.AgentStatus.ACTIVE.ordinal());
	}

	@Test
	void anUnknownKeyEndsTheProcess() throws Exception
	{
		Object[] result = AdapterFixture.runJava(PushChannelChild.class.getName(), "unknownkey");
		// Status 1 means the unknown key ended the child; 3 would mean the child's own 20 s wait
		// ran out first.
		assertEquals(1, result[0], (String) result[1]);
		assertTrue(((String) result[1]).contains("Authentication failure"), (String) result[1]);
	}

	@Test
	void reconnectsByItselfWhenDropped() throws Exception
	{
		int resumes = push.getResumes().size();
		push.dropAll();
		await("a resume", () -> push.getResumes().size() > resumes && push.getConnections().size() == 1);
		String seq = push.push(table("mtype", "1"));
		await("the ack of " + seq, () -> push.getAcks().contains(seq));
	}

	@Test
	void connectErrorsKeepThePrimaryForFourTriesThenTurnToTheSecondary() throws Exception
	{
		String primary;
		// The port is freed at once, so nothing listens there and every connect to the primary
		// fails.
		try (ServerSocket free = new ServerSocket(0))
		{
			primary = "localhost:" + free.getLocalPort();
		}
		String secondary = "localhost:" + ServiceStandIn.getSettings().getProperty("push.port");
		Object[] result = AdapterFixture.runJava(PushChannelChild.class.getName(), "dc", primary, secondary);
		String output = (String) result[1];
		// The child prints the host it turned to after each handled error: the primary after
		// errors one to four, the secondary after the fifth.
		for (int error = 1; error <= 4; error++)
		{
			assertTrue(output.contains("after connect error " + error + ": " + primary), output);
		}
		assertTrue(output.contains("after connect error 5: " + secondary), output);
		assertTrue(output.contains("connected to " + secondary), output);
	}
}
