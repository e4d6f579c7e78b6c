package com.garrinix.zoho.ztiadapter;

import static com.garrinix.zoho.ztiadapter.AdapterFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Logger;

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
			if (record.getMessage().startsWith("Unable to load protocol") && "broken".equals(record.getParameters()[0]))
			{
				attempts.add(TeleAdapterEngine.getRunningServerIdx());
			}
		});
		Files.writeString(conf, "broken=no.such.PbxAdapter,30\n");
		// A monitor marks itself running only once its thread runs: stopped before then, the
		// start-up's monitor would go on at its 30 s interval in place of a new one. Asleep, it runs.
		await("the start-up's monitor asleep", () -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> "PBX Server Monitor".equals(t.getName())).allMatch(t -> t.getState() == Thread.State.TIMED_WAITING));
		TeleAdapterEngine.stopMonitoring();
		TeleAdapterEngine.setRetryIntravelTime(200);
		TeleAdapterEngine.setTotalNoOfServers(2);
		try
		{
			TeleAdapterEngine.initialize();
			assertNull(TeleAdapterEngine.getAdapter("broken"));
			await("a load on the next server", () -> attempts.contains(1));
			assertEquals(0, attempts.get(0));
		}
		finally
		{
			TeleAdapterEngine.stopMonitoring();
			TeleAdapterEngine.pauseRetry();
			Thread.sleep(500);
			TeleAdapterEngine.setTotalNoOfServers(1);
			TeleAdapterEngine.setRunningServerIdx(0);
			Files.writeString(conf, shipped);
			Logger.getLogger(TeleAdapterEngine.class.getName()).removeHandler(handler);
		}
	}
}
