/*
 * Stand-in for the messaging library's event: an operation name and named data.
 */
package com.adventnet.wms.common;

import java.util.Hashtable;

public class WmsEvent
{
	private String opr;
	private Hashtable<String, Object> data = new Hashtable<>();

	public void setOpr(String opr)
	{
		this.opr = opr;
	}

	public String getOpr()
	{
		return opr;
	}

	public void putData(String key, Object value)
	{
		data.put(key, value);
	}

	public Object getData(String key)
	{
		return data.get(key);
	}

	/**
	 * Answers null for an absent key.
	 */
	public String getDataAsString(String key)
	{
		Object value = data.get(key);
		return value == null ? null : value.toString();
	}

	@Override
	public String toString()
	{
		return "WmsEvent[opr=" + opr + ", data=" + data + "]";
	}
}
