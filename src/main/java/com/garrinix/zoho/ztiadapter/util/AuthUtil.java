/*
 * Keeps shared static login state: an API key read from configuration and an organisation
 * identifier fetched over HTTP from the notify server. login() loads the key, then fetches the
 * identifier, and returns false instead of throwing. relogin() fetches again with the key already
 * stored, so it relies on an earlier login() call. Other classes read the results through the
 * getters.
 */
package com.garrinix.zoho.ztiadapter.util;

import com.garrinix.zoho.ztiadapter.ConfManager;
import com.garrinix.zoho.ztiadapter.ZohoHTTPClient;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthUtil
		{
	private static Logger logger = Logger.getLogger(AuthUtil.class.getName());
	private static String zapikey = null;
	private static String orgZuid = null;
	private static long lastlogintime = 0L;
	
	/**
	 * Resets orgZuid first, so a failed fetch leaves it null rather than stale. Any non-null
	 * response body is taken as the identifier and updates lastlogintime.
	 */
	private static void setOrgZuid() throws Exception
		{
		orgZuid = null;
		String orgZuidUrl = new StringBuilder().append(ConfManager.getNotifyServer()).append("/wms/getOrgZuid.do?zdportal=").append(ConfManager.getZSPortal()).append("&zapikey=").append(zapikey).append("&scope=").append(ConfManager.getScope()).toString();
		// keep the API key out of the log
		String maskedUrl = orgZuidUrl.replace("&zapikey=" + zapikey + "&scope=", "&zapikey=****&scope=");
		logger.log(Level.WARNING, "Get getOrgZuid URL : {0}", maskedUrl);
		ZohoHTTPClient cli = new ZohoHTTPClient();
		cli.setDiscardCookies(true);
		byte[] response = cli.get(orgZuidUrl);
		if (response != null)
			{
			// The body is decoded with the platform default charset and stored unparsed;
			// NotifyZoho later splits it on "_".
			orgZuid = new String(response);
			lastlogintime = System.currentTimeMillis();
			}
		if (orgZuid == null)
			{
			throw new Exception("Unable to get ZUID for the zapikey");
			}
		}
	
	public static String getOrgZuid()
		{
		return orgZuid;
		}
	
	public static String getZAPIKey()
		{
		return zapikey;
		}
	
	public static long getLastLoginTime()
		{
		return lastlogintime;
		}
	
	public static boolean login()
		{
		try
			{
			zapikey = ConfManager.getZAPIKey();
			setOrgZuid();
			return true;
			}
		catch (Exception ex)
			{
			logger.log(Level.WARNING, "Error while resolving Zoho Identifier for...", ex);
			return false;
			}
		}
	
	/**
	 * Reuses the stored zapikey and does not reread configuration.
	 */
	public static void relogin() throws Exception
		{
		setOrgZuid();
		}
	}
