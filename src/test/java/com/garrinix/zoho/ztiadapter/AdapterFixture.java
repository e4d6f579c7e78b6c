package com.garrinix.zoho.ztiadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.TaskManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import standin.PBXStandIn;
import standin.PushStandIn;
import standin.ServiceStandIn;

/**
 * Starts the stand-ins, runs the program's own start-up against them up to its refused licence check, then the
 * steps behind it: the extension table (through a reload command) and the PBX adapters. Its home
 * is a copy of conf/ with a short retry expiry.
 */
public final class AdapterFixture
{
	static final String HOME = "target/test-home";
	private static boolean started;

	/**
	 * Every test class calls this; the set-up runs once per JVM and is shared by all of them.
	 */
	public static synchronized void start() throws Exception
	{
		if (started)
		{
			return;
		}
		Path conf = Path.of(HOME, "conf");
		Files.createDirectories(conf);
		// Run from the project root: without a conf folder, listFiles gives null and this throws.
		for (File file : new File("conf").listFiles())
		{
			Files.copy(file.toPath(), conf.resolve(file.getName()), StandardCopyOption.REPLACE_EXISTING);
		}
		// The copy replaced the file, so the line is appended only once per run.
		Files.writeString(conf.resolve("server.properties"), "retryexpiry=15000\n", StandardOpenOption.APPEND);
		System.setProperty("adapter.home", HOME);
		ServiceStandIn.start("stubs/standins.properties");
		PushStandIn.start(ServiceStandIn.getSettings());
		// Start-up asks for exit 1 at the refused licence check; the steps past that check follow
		// by hand.
		assertEquals(1, exitStatusOf(() -> ZTIAdapter.initialize(conf.resolve("zti.properties").toString())));
		assertNotNull(com.garrinix.zoho.ztiadapter.util.AuthUtil.getOrgZuid());
		ZTIAdapter.handleDMSEvent(command("reloadExtensions", table("protocol", "pbx")));
		TeleAdapterEngine.initialize();
		// Set only at the end, so after a failed step the next call starts over.
		started = true;
	}

	/**
	 * Runs the code and answers the status it asked System.exit for, -1 for none; the process
	 * goes on.
	 */
	@SuppressWarnings("removal")
	static int exitStatusOf(Runnable code)
	{
		int[] status = { -1 };
		// From Java 18 this throws unless the JVM is started allowing a security manager. Every
		// permission but exit is granted.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int code)
			{
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try
		{
			code.run();
		}
		catch (SecurityException exit)
		{
			// an exit asked for in the catch that took the exception of an earlier one
		}
		finally
		{
			System.setSecurityManager(null);
		}
		return status[0];
	}

	/**
	 * Runs a main class in a child JVM on the shipped settings and answers its exit code and output.
	 */
	public static Object[] runJava(String mainClass, String... args) throws Exception
	{
		String[] command = new String[7 + args.length];
		// The child reads the shipped conf/ from the working directory, not the test copy, and
		// trusts stubs/localhost.p12 for TLS.
		String[] head = { System.getProperty("java.home") + "/bin/java", "-Dadapter.home=.", "-Djavax.net.ssl.trustStore=stubs/localhost.p12",
				"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", "target/classes:target/test-classes:target/dependency/*", mainClass };
		System.arraycopy(head, 0, command, 0, 7);
		System.arraycopy(args, 0, command, 7, args.length);
		File output = File.createTempFile("child", ".log");
		output.deleteOnExit();
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		// The output is read before the assertion, so a timeout failure shows it.
		String text = Files.readString(output.toPath());
		assertTrue(ended, text);
		return new Object[] { process.exitValue(), text };
	}

	/**
	 * Hands each record of the class's logger to the consumer until the answered handler is removed.
	 */
	public static Handler onLog(Class<?> source, Consumer<LogRecord> consumer)
	{
		// The logger's own level still filters records before this handler sees them.
		Handler handler = new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				consumer.accept(record);
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		};
		Logger.getLogger(source.getName()).addHandler(handler);
		return handler;
	}

	static PBXStandIn pbx()
	{
		return (PBXStandIn) TeleAdapterEngine.getAdapter("pbx");
	}

	public static Hashtable table(Object... keysAndValues)
	{
		// An odd count of arguments, or a null key or value, throws.
		Hashtable table = new Hashtable();
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			table.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return table;
	}

	/**
	 * A type-650 message of the push channel.
	 */
	public static Hashtable command(String opr, Hashtable data)
	{
		return table("mtype", 650, "msg", table("opr", opr, "data", data));
	}

	public static void delegate(String opr, Hashtable msg)
	{
		WmsEvent event = new WmsEvent();
		event.setOpr(opr);
		event.putData("protocol", "pbx");
		event.putData("msg", msg);
		TaskManager.delegate(event);
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			if (condition.getAsBoolean())
			{
				return;
			}
		}
		fail("waited in vain for " + what);
	}

	/**
	 * The first event the service stand-in received with this opr whose data matches.
	 */
	public static Hashtable awaitEvent(String opr, Predicate<Hashtable> data) throws InterruptedException
	{
		Hashtable[] found = new Hashtable[1];
		await(opr + " event", () -> (found[0] = findEvent(opr, data)) != null);
		return (Hashtable) found[0].get("data");
	}

	public static Hashtable findEvent(String opr, Predicate<Hashtable> data)
	{
		// Events from every test class in this JVM are searched, so a predicate must match only
		// its own call; the first match wins.
		for (Hashtable event : new ArrayList<>(ServiceStandIn.getEvents()))
		{
			if (opr.equals(event.get("opr")) && data.test((Hashtable) event.get("data")))
			{
				return event;
			}
		}
		return null;
	}
}
