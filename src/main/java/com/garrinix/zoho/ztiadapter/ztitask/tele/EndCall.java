/*
 * Handles an end-call task event. It reads the protocol name, the "extn" entry of the "msg" table
 * and any attachments, and passes them to the adapter that TeleAdapterEngine returns for that
 * protocol. Failures, including a missing msg table, are logged and swallowed, so the task engine
 * sees no error. The list and drain handlers do nothing.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EndCall extends DefaultZTITask
	{
	private static Logger logger = Logger.getLogger(EndCall.class.getName());

	@Override
	public void handle(WmsEvent event)
		{
		try
			{
			logger.log(Level.INFO, new StringBuilder().append("JR -> EndCall recd-").append(event).toString());
			String protocol = event.getDataAsString("protocol");
			Hashtable<String, String> msg = (Hashtable) event.getData("msg");
			Hashtable attachments = (Hashtable) event.getData("attachments");
			String extn = msg.get("extn");
			TeleAdapterEngine.getAdapter(protocol).endCall(extn, attachments);
			}
		catch (Exception ex)
			{
			logger.log(Level.WARNING, "Error while EndCall.handle : ", ex);
			}
		}

	public void handleDrain(WmsEvent event)
		{
		}

	public void handle(List<WmsEvent> events)
		{
		}
	}
