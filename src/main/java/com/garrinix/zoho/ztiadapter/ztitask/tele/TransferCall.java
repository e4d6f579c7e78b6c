/*
 * Handles a transfer-call task event. It reads the protocol, the "transferfrom" and "transferto"
 * entries of the "msg" table and the attachments, and forwards them to the protocol's adapter from
 * TeleAdapterEngine. Exceptions, including a null msg table, are logged and swallowed. The list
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

public class TransferCall extends DefaultZTITask
	{
	private static Logger logger = Logger.getLogger(TransferCall.class.getName());

	@Override
	public void handle(WmsEvent event)
		{
		try
			{
			logger.log(Level.INFO, new StringBuilder().append("JR -> TransferCall recd-").append(event).toString());
			String protocol = event.getDataAsString("protocol");
			Hashtable<String, String> msg = (Hashtable) event.getData("msg");
			Hashtable attachments = (Hashtable) event.getData("attachments");
			String fromNumber = msg.get("transferfrom");
			String toNumber = msg.get("transferto");
			TeleAdapterEngine.getAdapter(protocol).transferCall(fromNumber, toNumber, attachments);
			}
		catch (Exception ex)
			{
			logger.log(Level.WARNING, "Error while TransferCall.handle : ", ex);
			}
		}

	public void handleDrain(WmsEvent event)
		{
		}
	
	public void handle(List<WmsEvent> events)
		{
		}
	}
