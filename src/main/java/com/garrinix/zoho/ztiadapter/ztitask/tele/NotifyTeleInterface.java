/*
 * Relays a message. The "msg" payload is copied unchanged into a new event with operation
 * "zoho.notify" and ztiopr "testopr", and that event is delegated to TaskManager. There is no
 * try/catch here, so exceptions reach the caller.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotifyTeleInterface extends DefaultZTITask
	{
	private static Logger logger = Logger.getLogger(NotifyTeleInterface.class.getName());

	@Override
	public void handle(WmsEvent event)
		{
		logger.log(Level.INFO, new StringBuilder().append("JR -> NotifyTeleInterface recd-").append(event).toString());
		Object msg = event.getData("msg");
		logger.log(Level.INFO, new StringBuilder().append("JR -> data received in NotifyTeleInterfac ").append(msg).toString());
		// The new event carries no retry or attachments entries, only msg and ztiopr.
		WmsEvent evt = new WmsEvent();
		evt.setOpr("zoho.notify");
		evt.putData("msg", msg);
		evt.putData("ztiopr", "testopr");
		TaskManager.delegate(evt);
		}

	public void handleDrain(WmsEvent event)
		{
		}
	
	public void handle(List<WmsEvent> events)
		{
		}
	}
