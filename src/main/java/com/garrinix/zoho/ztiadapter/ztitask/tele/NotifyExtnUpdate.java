/*
 * Handles an extension-update task event. Only the protocol name and the attachments table are
 * read; the attachments go to the matching adapter's handleExtnUpdate via TeleAdapterEngine. Any
 * exception is logged at WARNING and not propagated. The list and drain handlers do nothing.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotifyExtnUpdate extends DefaultZTITask
	{
	private static Logger logger = Logger.getLogger(NotifyExtnUpdate.class.getName());

	@Override
	public void handle(WmsEvent event)
		{
		try
			{
			logger.log(Level.INFO, new StringBuilder().append("JR -> NotifyExtnUpdate recd-").append(event).toString());
			String protocol = event.getDataAsString("protocol");
			Hashtable attachments = (Hashtable) event.getData("attachments");
			TeleAdapterEngine.getAdapter(protocol).handleExtnUpdate(attachments);
			}
		catch (Exception ex)
			{
			logger.log(Level.WARNING, "Error while NotifyExtnUpdate.handle : ", ex);
			}
		}

	public void handleDrain(WmsEvent event)
		{
		}

	public void handle(List<WmsEvent> events)
		{
		}
	}
