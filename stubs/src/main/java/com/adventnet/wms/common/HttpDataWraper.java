/*
 * Stand-in for the messaging library's data wrapper: writes Hashtables, lists, strings and numbers
 * as JSON text and reads such text back, handing the work on to org.json.
 */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpDataWraper
{
	public static String getString(Object obj)
	{
		return JSONObject.valueToString(obj);
	}

	/**
	 * Answers a Hashtable for a JSON object, an ArrayList for a list, else a String, Number or
	 * Boolean. Null members are left out, as a Hashtable holds no null.
	 */
	public static Object getObject(String text)
	{
		return convert(new JSONTokener(text).nextValue());
	}

	private static Object convert(Object value)
	{
		if (value instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) value;
			Hashtable<String, Object> table = new Hashtable<>();
			for (String key : obj.keySet())
			{
				Object member = convert(obj.get(key));
				if (member != null)
				{
					table.put(key, member);
				}
			}
			return table;
		}
		if (value instanceof JSONArray)
		{
			ArrayList<Object> list = new ArrayList<>();
			for (Object member : (JSONArray) value)
			{
				list.add(convert(member));
			}
			return list;
		}
		return JSONObject.NULL.equals(value) ? null : value;
	}
}
