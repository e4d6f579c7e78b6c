/*
 * Handles a make-call task event. It takes the protocol name, the "fromnumber" and "tonumber"
 * entries of the "msg" table and the attachments, and asks the protocol's adapter from
 * TeleAdapterEngine to place the call. Exceptions are logged and swallowed. The list and drain
 * handlers only log.
 */
package com.garrinix.zoho.ztiadapter.ztitask.tele;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.TeleAdapterEngine;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MakeCall extends DefaultZTITask
	{
	private static Logger logger = Logger.getLogger(MakeCall.class.getName());

	@Override
	public void handle(WmsEvent event)
		{
		try
			{
			logger.log(Level.INFO, new StringBuilder().append("JR -> MakeCall recd-").append(event).toString());
			String protocol = event.getDataAsString("protocol");
			Hashtable<String, String> msg = (Hashtable) event.getData("msg");
			Hashtable attachments = (Hashtable) event.getData("attachments");
			// Absent keys give null numbers, which are passed to the adapter without checks.
			String fromNumber = msg.get("fromnumber");
			String toNumber = msg.get("tonumber");
			TeleAdapterEngine.getAdapter(protocol).makeCall(fromNumber, toNumber, attachments);
			}
		catch (Exception ex)
			{
			logger.log(Level.WARNING, "Error while MakeCall.handle : ", ex);
			}
		}
	
	public void handle(List<WmsEvent> events)
		{
		logger.log(Level.WARNING, "MakeCall.handle : ", events);
		}

	public void handleDrain(WmsEvent event)
		{
		logger.log(Level.WARNING, "MakeCall.handleDrain : ", event);
		}
	}
