/*
 * Rewrites the PBX adapter settings file to a single protocol, restarts TeleAdapterEngine on it,
 * and watches its log and its monitor threads. The engine's state is static and shared with the
 * other tests of the fixture. So each test stops the monitor before it starts, and in its finally
 * block stops it again and restores the file; where it changed them, it also resets the server
 * count and index.
 */
package com.garrinix.zoho.ztiadapter;

import static com.garrinix.zoho.ztiadapter.AdapterFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A PBX adapter that can't be loaded marks the PBX down; the monitor loads it again, each time on
 * the next server index.
 */
class TeleAdapterEngineTest
{
	@BeforeAll
	static void start() throws Exception
	{
		AdapterFixture.start();
	}

	@Test
	void aProtocolThatCannotLoadIsTriedAgainOnTheNextServer() throws Exception
	{
		Path conf = Path.of(ConfManager.getTeleAdapterConfFilePath());
		String shipped = Files.readString(conf);
		// the server index at each failed load
		List<Integer> attempts = new CopyOnWriteArrayList<>();
		Handler handler = AdapterFixture.onLog(TeleAdapterEngine.class, record -> {
			// The first parameter holds the protocol name of the failed load. The index is read
			// while the record is logged, so it names the server that load was tried on.
			if (record.getMessage().startsWith("Unable to load protocol") && "broken".equals(record.getParameters()[0]))
			{
				attempts.add(TeleAdapterEngine.getRunningServerIdx());
			}
		});
		// The class doesn't exist, so every load of this protocol fails; the line keeps the file's
		// protocol=class,number form.
		Files.writeString(conf, "broken=no.such.PbxAdapter,30\n");
		TeleAdapterEngine.stopMonitoring();
		// A 200 ms retry interval and two servers let the monitor reach index 1 well within
		// await's 30 s.
		TeleAdapterEngine.setRetryIntravelTime(200);
		TeleAdapterEngine.setTotalNoOfServers(2);
		try
		{
			TeleAdapterEngine.initialize();
			assertNull(TeleAdapterEngine.getAdapter("broken"));
			await("a load on the next server", () -> attempts.contains(1));
			// The first failure is the one made by initialize itself, on index 0.
			assertEquals(0, attempts.get(0));
		}
		finally
		{
			TeleAdapterEngine.stopMonitoring();
			// Pausing retry and sleeping half a second give any load already under way time to
			// finish before the server count and index are set back.
			TeleAdapterEngine.pauseRetry();
			Thread.sleep(500);
			TeleAdapterEngine.setTotalNoOfServers(1);
			TeleAdapterEngine.setRunningServerIdx(0);
			Files.writeString(conf, shipped);
			Logger.getLogger(TeleAdapterEngine.class.getName()).removeHandler(handler);
		}
	}

	@Test
	void aMonitorStoppedBeforeItRunsEnds() throws Exception
	{
		Path conf = Path.of(ConfManager.getTeleAdapterConfFilePath());
		String shipped = Files.readString(conf);
		// A protocol other than avaya stops the monitor that the same load has just started. The
		// monitor's first log line is held until that stop is logged.
		Files.writeString(conf, "other=standin.PBXStandIn,30\n");
		TeleAdapterEngine.stopMonitoring();
		TeleAdapterEngine.setRetryIntravelTime(200);
		CountDownLatch stopped = new CountDownLatch(1);
		Handler handler = AdapterFixture.onLog(TeleAdapterEngine.class, record -> {
			if (record.getMessage().startsWith("The monitor stopped"))
			{
				stopped.countDown();
			}
			else if (record.getMessage().startsWith("The monitor starts"))
			{
				try
				{
					// Blocks the monitor's thread inside its own logging call until the stop has
					// been logged, so the stop surely comes before the monitor does anything more.
					stopped.await(30, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		// The monitor threads alive before this load. The test passes once every monitor left is
		// one from this set, which shows that the new monitor ended.
		Set<Thread> before = monitors();
		try
		{
			TeleAdapterEngine.initialize();
			assertNotNull(TeleAdapterEngine.getAdapter("other"));
			await("the new monitor ended", () -> before.containsAll(monitors()));
		}
		finally
		{
			Logger.getLogger(TeleAdapterEngine.class.getName()).removeHandler(handler);
			TeleAdapterEngine.stopMonitoring();
			Files.writeString(conf, shipped);
		}
	}

	private static Set<Thread> monitors()
	{
		// Monitors are found by thread name across the whole JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> "PBX Server Monitor".equals(t.getName())).collect(Collectors.toSet());
	}
}
