/*
 * Abstract base for task handlers: subclasses must supply single-event handling, while bounce
 * handling is a no-op by default.
 */
package com.garrinix.zoho.ztiadapter.ztitask;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.WmsTask;

import java.util.Hashtable;

public abstract class DefaultZTITask implements WmsTask
	{
	public abstract void handle(WmsEvent event);
	
	public void handleBounce(Hashtable bounceDetails, WmsEvent event)
		{
		}
	}
