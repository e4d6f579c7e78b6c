/*
 * Builds a table from an event and dispatches it through ZohoDispatcher. The table holds the msg
 * payload as data, the ztiopr value as opr, the part of AuthUtil's organisation identifier after
 * its first "_" as zuid, and any attachments. The event's retry flag is passed to
 * ZohoDispatcher.dispatch. This depends on AuthUtil.login having succeeded earlier.
 */
package com.garrinix.zoho.ztiadapter.ztitask.zoho;

import com.adventnet.wms.common.WmsEvent;
import com.garrinix.zoho.ztiadapter.ZohoDispatcher;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;
import com.garrinix.zoho.ztiadapter.ztitask.DefaultZTITask;

import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NotifyZoho extends DefaultZTITask
	{
	private static Logger logger = Logger.getLogger(NotifyZoho.class.getName());

	@Override
	public void handle(WmsEvent event)
		{
		logger.log(Level.INFO, new StringBuilder().append(" JR -> NotifyZoho recd-").append(event).toString());
		Hashtable msg = (Hashtable) event.getData("msg");
		String opr = event.getDataAsString("ztiopr");
		// Boolean(String) is true only for "true" in any case; a null or absent value gives false.
		boolean retry = new Boolean(event.getDataAsString("retry"));
		try
			{
			Hashtable ht = new Hashtable();
			ht.put("data", msg);
			// Takes element 1 of the split, e.g. "x_y" gives "y". A null identifier or one without
			// "_" throws, and the catch below logs that.
			ht.put("zuid", AuthUtil.getOrgZuid().split("_")[1]);
			ht.put("opr", opr);
			// The attachments key is added only when present, so the table omits it rather than
			// holding a null.
			if(event.getData("attachments")!=null)
				{
				ht.put("attachments", event.getData("attachments"));
				}
			ZohoDispatcher.dispatch(ht, retry);
			}
		catch (Exception ex)
			{
			logger.log(Level.WARNING, "Error while NotifyZoho.handle : ", ex);
			}
		}

	public void handleDrain(WmsEvent event)
		{
		}

	public void handle(List<WmsEvent> events)
		{
		}
	}
