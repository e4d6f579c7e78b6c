/*
 * Stand-in for the messaging library's bounded map: drops its oldest entry past its size.
 */
package com.adventnet.wms.servercommon;

import java.util.LinkedHashMap;
import java.util.Map;

public class FixedHashMap extends LinkedHashMap<Object, Object>
{
	private final int size;

	public FixedHashMap(int size)
	{
		this.size = size;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest)
	{
		return size() > size;
	}
}
