/*
 * Stand-in for the messaging library's task: what the task engine hands events to.
 */
package com.adventnet.wms.servercommon.taskengine;

import com.adventnet.wms.common.WmsEvent;

import java.util.Hashtable;
import java.util.List;

public interface WmsTask
{
	void handle(WmsEvent event);

	void handle(List<WmsEvent> events);

	void handleDrain(WmsEvent event);

	void handleBounce(Hashtable bounceDetails, WmsEvent event);
}
