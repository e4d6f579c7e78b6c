/*
 * Handles a hold-call task event. It reads the protocol name, the "extn" entry of the "msg" table
 * and the attachments, and hands them to the protocol's adapter from TeleAdapterEngine. Any
 * exception, for example from a missing msg table, is logged at WARNING and not rethrown. The list
 * and drain handlers are empty.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HoldCall extends DefaultZTITask
	{
	private static Logger logger = Logger.getLogger(HoldCall.class.getName());

	@Override
	public void handle(WmsEvent event)
		{
		try
			{
			logger.log(Level.INFO, new StringBuilder().append("JR -> HoldCall recd-").append(event).toString());
			String protocol = event.getDataAsString("protocol");
			Hashtable<String, String> msg = (Hashtable) event.getData("msg");
			Hashtable attachments = (Hashtable) event.getData("attachments");
			String extn = msg.get("extn");
			TeleAdapterEngine.getAdapter(protocol).holdCall(extn, attachments);
			}
		catch (Exception ex)
			{
			logger.log(Level.WARNING, "Error while HoldCall.handle : ", ex);
			}
		}

	public void handleDrain(WmsEvent event)
		{
		}

	public void handle(List<WmsEvent> events)
		{
		}
	}
