/*
 * Starts the telephony adapter from a configuration path and keeps it alive. initialize runs the
 * setup steps in order, then StartEvent launches a keep-alive thread and registers a websocket
 * client whose messages arrive in handleDMSEvent. A static table maps phone extensions to user
 * ids. It is loaded over HTTP from the notify server and reloaded on request. Each reload is
 * diffed against the previous table and delegated to the task engine as an extension-update event,
 * once a protocol is known. The keep-alive thread logs in again and rechecks the licence roughly
 * once a day.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.taskengine.TaskManager;
import com.zoho.desk.websocket.DMSClient;
import com.zoho.desk.websocket.DMSConstants;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZTIAdapter
{
	private static Logger logger = Logger.getLogger(ZTIAdapter.class.getName());
	/**
	 * Set to true by ZohoEvent.run when the thread begins; StartEvent starts a thread only while
	 * it is false.
	 */
	private static boolean isServerRunning = false;
	/**
	 * Maps extension to user id; it is replaced as a whole on each reload rather than edited entry
	 * by entry.
	 */
	private static Hashtable<String, String> userExtensions = new Hashtable<>();	
	/**
	 * Null until the first websocket message of type 650 carries one; while it is null, extension
	 * changes are not announced.
	 */
	private static String protocol = null;
	
	public static void main(String[] args) {
		// Expects the configuration path as the first argument; with no arguments, args[0] throws
		// before any setup runs.
		initialize(args[0]);
	}
	
	public static void initialize(String confPath) {
		try {
			// Startup order matters: configuration first, then the task engine and the retry queue, then login,
			// licence, extensions, the adapter engine, and last the keep-alive thread. Any failed
			// step before the thread ends the process with exit code 1.
			if(ConfManager.initialize(confPath)) {
				if(!TaskManager.initialize()) {
					logger.severe("Unable to start the ZTIAdapter->TaskManager initialization fails");
					System.exit(1);	
				}
				RetryEngine.initialize();
				
				if(AuthUtil.login())
				{
					if (!verifyLicense())
					{
						logger.severe("License check failed. Contact Zoho Support");
						System.exit(1);
					}
					if(!loadUserExtensions()) {
						logger.severe("Unable to start the ZTIAdapter->loadUserExtensions fails");
						System.exit(1);	
					}
					TeleAdapterEngine.initialize();
					StartEvent();
				}else {
					logger.severe(" Unable to login, quiting....");
					System.exit(1);
				}
			}
			else {
				logger.severe("Unable to initialize ZTIAdapter quiting.....");
				System.exit(1);
			}
		}
		catch (Exception e) {
			logger.log(Level.WARNING, "Error while ZohoTeleAdapter.initialize ", e);
			System.exit(1);
		}		
	}
	
	/**
	 * Hashtable.get rejects a null key, hence the null check. An unknown or null extension yields
	 * null, which decideCallType reads as not an agent number.
	 */
	public static String getUserforExtension(String extn) {
		if(extn != null && userExtensions.containsKey(extn)) {
			return userExtensions.get(extn);
		}
		return null;
	}
	
	/**
	 * Sends a verifylicense request and returns true only when the response body parses as the
	 * boolean true, ignoring case; any other body or any exception gives false. The licence
	 * configuration table, if present, travels as attachments, with the portal added when one is
	 * configured.
	 */
	private static boolean verifyLicense()
	{
		ZohoHTTPClient cli = new ZohoHTTPClient();
		cli.setDiscardCookies(true);
		try
		{
			Hashtable attachments = ConfManager.getLicenseConfigurations();
			Hashtable event = new Hashtable();
			// Sends the second underscore-separated part of the org zuid; a value with no
			// underscore throws here and the method returns false.
			event.put("zuid", AuthUtil.getOrgZuid().split("_")[1]);
			event.put("opr", "verifylicense");
			if (ConfManager.getZSPortal() != null) {
				if (attachments == null) {
					attachments = new Hashtable();
				}
				attachments.put("zsportal", ConfManager.getZSPortal());
			}
			if (attachments != null) {
				event.put("attachments", attachments);
			}
			byte[] verifyurl = cli.get(ConfManager.getNotifyServer()+"/wms/newZtilistener.do?" + "event="
					+ URLEncoder.encode(HttpDataWraper.getString(event), StandardCharsets.UTF_8.toString()) + "&zapikey="
					+ URLEncoder.encode(AuthUtil.getZAPIKey(), StandardCharsets.UTF_8.toString()));
			return Boolean.parseBoolean(new String(verifyurl));	
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Error while ZohoTeleAdapter.verifyLicense ", ex);
		}
		return false;
	}
	
	/**
	 * Fetches the extension table, announces its differences from the current one, then swaps it
	 * in. Returns false on any failure, and the current table is then left as it was.
	 */
	private static boolean loadUserExtensions() {
		ZohoHTTPClient cli = new ZohoHTTPClient();
		cli.setDiscardCookies(true);
		try {
			Hashtable event = new Hashtable();
			event.put("zuid", AuthUtil.getOrgZuid().split("_")[1]);
			event.put("opr", "getextensions");
			if (ConfManager.getZSPortal() != null) {
				Hashtable attachments = new Hashtable();
				attachments.put("zsportal", ConfManager.getZSPortal());
				event.put("attachments", attachments);
			}
			
			String getUserExtnURL = ConfManager.getNotifyServer()+"/wms/newZtilistener.do?" + "event="
					+ URLEncoder.encode(HttpDataWraper.getString(event), StandardCharsets.UTF_8.toString()) + "&zapikey="
					+ URLEncoder.encode(AuthUtil.getZAPIKey(), StandardCharsets.UTF_8.toString());

			// the API key is left out of the log
			logger.log(Level.WARNING, "userExtensions URL : {0}", getUserExtnURL.substring(0, getUserExtnURL.indexOf("&zapikey=")));
			
			byte[] resp = cli.get(getUserExtnURL);
			
			// The body must be a serialized Hashtable; anything else fails the cast and the method
			// returns false.
			Hashtable<String, String> newUserExtensions = (Hashtable<String, String>) HttpDataWraper.getObject(new String(resp));
			// The diff has to be taken before the assignment below, otherwise old and new would be
			// the same table and nothing would be announced.
			updateUserExtnChanges(userExtensions, newUserExtensions);
			userExtensions = newUserExtensions;	
						
			logger.log(Level.WARNING, "userExtensions : {0}", userExtensions);
			return true;
		}
		catch (Exception ex) {
			logger.log(Level.WARNING, "Error while ZohoTeleAdapter.loadUserExtensions ", ex);
		}
		return false;
	}
	
	public static Hashtable getUserExtensions()
	{
		return userExtensions;
	}
	
	/**
	 * The org zuid is set on the websocket constants before initializeConnectivity is called.
	 */
	private static void registerDMS() throws Exception {
		DMSConstants.setAgentOrgZuid(AuthUtil.getOrgZuid());
		DMSClient.getInstance().initializeConnectivity();
	}
	/**
	 * Entry point for websocket messages. Only messages whose mtype parses to 650 are handled.
	 * Each such message records the protocol it carries; then tele.makecall is delegated to the
	 * task engine and reloadExtensions triggers a fresh fetch. Any parse or cast error is logged
	 * and the message is dropped.
	 */
	public static void handleDMSEvent(Hashtable msg) {
		// Masks values of keys that start with dbpw before logging, so dbpwd=x1, is logged as
		// dbpwd=******,.
		logger.severe("#msg =======> "+String.valueOf(msg).replaceAll("(dbpw[^=,]*=)[^,}]+", "$1******"));
		try {
		// A missing mtype becomes the text null, which fails to parse and lands in the catch.
		int mtype = Integer.parseInt(msg.get("mtype")+"");
		if(mtype == 650) {
		  Hashtable details = (Hashtable) msg.get("msg");
		  Hashtable data = (Hashtable) details.get("data");
		  // A missing protocol is stored as the text null, not as a null reference.
		  protocol = data.get("protocol")+"";
		  if("tele.makecall".equals(details.get("opr"))) {
				WmsEvent evt = new WmsEvent();
				evt.setOpr(details.get("opr") + "");
				evt.putData("msg", data);
				evt.putData("protocol", protocol);
				// The same data table is sent both as msg and as attachments.
				evt.putData("attachments", data);
				TaskManager.delegate(evt);
		  }else if("reloadExtensions".equals(details.get("opr"))) {
			  loadUserExtensions();
		  }
		}
		}catch (Exception exp) {
			logger.log(Level.WARNING, "Error while ZohoTeleAdapter.initialize ", exp);
		}
	}
	/**
	 * Always returns true; setup failures surface as exceptions, which initialize turns into exit
	 * code 1.
	 */
	private static boolean StartEvent() throws Exception {
		if(!isServerRunning) {
			ZohoEvent newServer = new ZohoEvent();
			newServer.start();
			registerDMS();
			logger.severe("Started serverId "+newServer.serverId);
		}
		return true;
	}
	
	/**
	 * Keep-alive thread that wakes every 30 seconds. It checks whether the last login is more than
	 * a day old (86,400,000 ms) and, if so, logs in again and repeats the licence check. A failed
	 * licence check or any exception during a cycle ends the process.
	 */
	static class ZohoEvent extends Thread
	{
		int timeout = 30000;
		long serverId = 1;
		public ZohoEvent()
		{
			super("ZohoEvent");
			// serverId is the thread's creation time in milliseconds, logged on every cycle.
			serverId = new Date().getTime();
		}
		@Override
		public void run()
		{
            isServerRunning = Boolean.TRUE;
			while(isServerRunning)
			{
				logger.severe("Running serverId "+serverId);
				try
				{
					Thread.sleep(timeout);
                    // Example: with the last login at time t, a check at t + 86,400,001 ms
                    // triggers a relogin, while one at t + 86,400,000 does not.
                    if(System.currentTimeMillis() - AuthUtil.getLastLoginTime() > 86400000){
                        logger.info("Relogin...."+System.currentTimeMillis());
                        AuthUtil.relogin();
                        if (!verifyLicense())
                        {
                            logger.severe("License check failed. Contact Zoho Support");
                            System.exit(1);
                        }
                    }
				}
				catch (Exception e)
				{
					logger.severe("Unable to relogin. Please check the zapikey. Contact Zoho Support");
					System.exit(1);
				}
			}
            isServerRunning = Boolean.FALSE;
		}
	}

	/**
	 * Announces changes as a tele.notifyextnupdate event carrying the add and delete lists. During
	 * startup no websocket message has arrived yet, so protocol is still null and the first load
	 * sends nothing.
	 */
	private static void updateUserExtnChanges(Hashtable<String,String> oldExtnVsZuid, Hashtable<String,String> newExtnVsZuid){
        logger.log(Level.INFO, "Old Extns List =>{0}", new Object[]{oldExtnVsZuid});
        logger.log(Level.INFO, "New Extns List =>{0}", new Object[]{newExtnVsZuid});
        logger.log(Level.INFO, "protocol =>{0}", new Object[]{protocol});
        if(protocol != null){
            Hashtable<String,Hashtable<String,String>> modifiedExtnVsZuid = getModifiedExtensions(oldExtnVsZuid, newExtnVsZuid);
            WmsEvent evt = new WmsEvent();
            evt.putData("protocol", protocol);
            evt.putData("attachments", modifiedExtnVsZuid);
            evt.setOpr("tele.notifyextnupdate");
            TaskManager.delegate(evt);
        }
    }

    /**
     * Compares key-value pairs, not keys: addlist holds pairs found only in the new table and
     * deletelist holds pairs found only in the old one. A changed user for an extension shows up
     * in both, e.g. old {101=A} and new {101=B} give addlist {101=B} and deletelist {101=A}.
     * Unchanged pairs appear in neither.
     */
    private static Hashtable<String,Hashtable<String,String>> getModifiedExtensions(Hashtable<String,String> old_extns_list, Hashtable<String,String> new_extns_list){
        Hashtable<String,Hashtable<String,String>> returnTable = new Hashtable<String,Hashtable<String,String>>();
        logger.log(Level.INFO, "Old Extns List =>{0}", new Object[]{old_extns_list});
        logger.log(Level.INFO, "New Extns List =>{0}", new Object[]{new_extns_list});
        Set<Map.Entry<String,String>> add_extns_list = new HashSet<Map.Entry<String,String>>(old_extns_list.entrySet());
        Set<Map.Entry<String,String>> del_extns_list = new HashSet<Map.Entry<String,String>>(old_extns_list.entrySet());
        // Both sets become the union of old and new; removing the old pairs leaves additions, and
        // removing the new pairs leaves deletions.
        add_extns_list.addAll(new_extns_list.entrySet());
        del_extns_list.addAll(new_extns_list.entrySet());
        add_extns_list.removeAll(old_extns_list.entrySet());
        del_extns_list.removeAll(new_extns_list.entrySet());
        Hashtable<String,String> add_extn_table = new Hashtable<String,String>();
        Hashtable<String,String> delete_extn_table = new Hashtable<String,String>();
        for (Map.Entry<String,String> entry  : add_extns_list) {
            add_extn_table.put(entry.getKey(),entry.getValue());
        }
        for (Map.Entry<String,String> entry : del_extns_list) {
            delete_extn_table.put(entry.getKey(),entry.getValue());
        }
        logger.log(Level.INFO, "Listerners to be added to the extns =>{0} ", new Object[]{add_extn_table});
        logger.log(Level.INFO, "Listerners to be removed to the extns =>{0} ", new Object[]{delete_extn_table});
        returnTable.put("addlist", add_extn_table);
        returnTable.put("deletelist", delete_extn_table);
        return returnTable;
    }
}
