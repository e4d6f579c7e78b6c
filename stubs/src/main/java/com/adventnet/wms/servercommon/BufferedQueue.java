/*
 * Stand-in for the messaging library's buffered queue: a FIFO that holds up to n objects in
 * memory and writes the rest, one file each, into its folder under its prefix.
 */
package com.adventnet.wms.servercommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BufferedQueue
{
	private static final Logger logger = Logger.getLogger(BufferedQueue.class.getName());
	private final File folder;
	private final String prefix;
	private final int limit;
	// Every object gets a sequence number when added, so files keep the queue's order.
	private long nextSeq = 0;
	private final ArrayDeque<Object[]> memory = new ArrayDeque<>();
	private final ArrayDeque<File> files = new ArrayDeque<>();

	/**
	 * Starts with the files that an earlier queue left in the folder.
	 */
	public BufferedQueue(String folder, String prefix, int limit)
	{
		this.folder = new File(folder);
		this.prefix = prefix;
		this.limit = limit;
		this.folder.mkdirs();
		File[] left = this.folder.listFiles((dir, name) -> name.matches(prefix + "\\d+"));
		Arrays.sort(left, Comparator.comparingLong(this::seqOf));
		for (File file : left)
		{
			files.add(file);
			nextSeq = seqOf(file) + 1;
		}
	}

	private long seqOf(File file)
	{
		return Long.parseLong(file.getName().substring(prefix.length()));
	}

	public synchronized void add(Object obj)
	{
		long seq = nextSeq++;
		if (files.isEmpty() && memory.size() < limit)
		{
			memory.add(new Object[] { seq, obj });
		}
		else
		{
			files.add(write(seq, obj));
		}
	}

	/**
	 * Answers null when empty.
	 */
	public synchronized Object get()
	{
		if (!memory.isEmpty())
		{
			return memory.poll()[1];
		}
		File file = files.poll();
		if (file == null)
		{
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			return in.readObject();
		}
		catch (Exception exp)
		{
			logger.log(Level.WARNING, "Unable to read " + file, exp);
			return null;
		}
		finally
		{
			file.delete();
		}
	}

	public synchronized int size()
	{
		return memory.size() + files.size();
	}

	public synchronized boolean isEmpty()
	{
		return size() == 0;
	}

	/**
	 * Writes what is in memory to the folder.
	 */
	public synchronized void close()
	{
		for (Object[] entry : memory)
		{
			write((Long) entry[0], entry[1]);
		}
		memory.clear();
	}

	private File write(long seq, Object obj)
	{
		File file = new File(folder, prefix + seq);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject(obj);
		}
		catch (Exception exp)
		{
			logger.log(Level.WARNING, "Unable to write " + file, exp);
		}
		return file;
	}
}
