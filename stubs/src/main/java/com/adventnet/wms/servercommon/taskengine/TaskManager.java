/*
 * Stand-in for the messaging library's task engine: conf/tasks.properties under the server.home
 * system property maps each operation name to its task class; one worker hands the queued events,
 * in order, to the task named for their operation.
 */
package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskManager
{
	private static final Logger logger = Logger.getLogger(TaskManager.class.getName());
	private static final LinkedBlockingQueue<WmsEvent> queue = new LinkedBlockingQueue<>();
	private static volatile Hashtable<String, WmsTask> tasks = new Hashtable<>();
	private static Thread worker;

	/**
	 * Answers false when the map can't be read or a task class can't be made.
	 */
	public static synchronized boolean initialize()
	{
		String path = System.getProperty("server.home", ".") + File.separator + "conf" + File.separator + "tasks.properties";
		try (FileInputStream in = new FileInputStream(path))
		{
			Properties map = new Properties();
			map.load(in);
			Hashtable<String, WmsTask> loaded = new Hashtable<>();
			for (String opr : map.stringPropertyNames())
			{
				loaded.put(opr, (WmsTask) Class.forName(map.getProperty(opr).trim()).getDeclaredConstructor().newInstance());
			}
			tasks = loaded;
		}
		catch (Exception exp)
		{
			logger.log(Level.WARNING, "Unable to load the task map " + path, exp);
			return false;
		}
		if (worker == null)
		{
			worker = new Thread(TaskManager::work, "TaskManager");
			worker.setDaemon(true);
			worker.start();
		}
		return true;
	}

	public static void delegate(WmsEvent event)
	{
		queue.add(event);
	}

	private static void work()
	{
		while (true)
		{
			try
			{
				WmsEvent event = queue.take();
				WmsTask task = tasks.get(String.valueOf(event.getOpr()));
				if (task == null)
				{
					logger.log(Level.WARNING, "No task for {0}, dropped", event);
					continue;
				}
				task.handle(event);
			}
			catch (Exception exp)
			{
				logger.log(Level.WARNING, "Error while TaskManager.work", exp);
			}
		}
	}
}
