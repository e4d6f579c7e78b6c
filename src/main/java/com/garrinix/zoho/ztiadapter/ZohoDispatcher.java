/*
 * Sends one event to the notify server as a GET request, with the event and API key in the query
 * string. A null event is ignored. On failure the event is queued for retry only when retry is
 * true, and is otherwise dropped.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.HttpDataWraper;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoDispatcher {
	
	private static Logger logger = Logger.getLogger(ZohoDispatcher.class.getName());
	
	public static void dispatch(Hashtable event) {
		dispatch(event, false);
	}
	public static void dispatch(Hashtable event, boolean retry) {
		if(event == null) return;
		try {
			String dispatchURL = ConfManager.getNotifyServer() + "/wms/newZtilistener.do"
					+ "?event="
					+ URLEncoder.encode(HttpDataWraper.getString(event), StandardCharsets.UTF_8.toString()) + "&zapikey="
					+URLEncoder.encode(AuthUtil.getZAPIKey(), StandardCharsets.UTF_8.toString());

			// the API key is left out of the log
			logger.log(Level.WARNING, "dispatch URL : {0}", dispatchURL.substring(0, dispatchURL.indexOf("&zapikey=")));
			ZohoHTTPClient cli = new ZohoHTTPClient();
			cli.setDiscardCookies(true);
			// The response body is not read; only an exception counts as a failure.
			cli.get(dispatchURL);			
		}catch (Exception e) {
			if(retry) 
			{
				RetryEngine.add(event);
			}
		}
	}
}
