/*
 * Loads the adapter's settings from properties files under the adapter home's conf folder into
 * static fields, which the rest of the program reads through static getters. The static block
 * fixes the home directory and the file paths when the class loads. initialize must then run once;
 * until it does, the getters return the field defaults. Only initialize and the two setters change
 * this state, and nothing here is synchronized.
 */
package com.garrinix.zoho.ztiadapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manage the server and user properties
 */
public class ConfManager {

	/**
	 * Logger
	 */
	private static Logger logger = null;
	private static String ztiConfFile = null;
	private static String teleConfFile = null;
	private static String adapterhome = null;
	private static String zapikey = null;
	private static boolean ssl = true;
	private static Properties licenseConf = null;
	private static boolean useproxy = false;
	private static String proxyusername = null;
	private static String proxypasswd = null;
	private static String proxyhost = null;
	private static String proxyport = null;
	private static String scope = "desktelephony";
	private static String prdcode = "ZS";
	private static String licenseConfFile;
	private static String notifyserver = null;
	private static String serverConfFile;
	private static String zsportal = null;
	private static int retryexpiry = 43200000; // 12 Hours Expiry. Any retry
												// events older than 12Hr should
												// be dropped
	// Configuration Values
	static {
		// Taken from the adapter.home system property, falling back to "." so the conf paths
		// resolve against the working directory.
		adapterhome = System.getProperty("adapter.home");
		if (adapterhome == null) {
			adapterhome = ".";
		}

		// Copies the chosen home into server.home for code that reads that property.
		System.setProperty("server.home", adapterhome);

		licenseConf = null;
		logger = Logger.getLogger(ConfManager.class.getName());
		// With the default home on a Unix system this is ./conf/server.properties.
		serverConfFile = adapterhome + File.separator + "conf" + File.separator + "server.properties";
		ztiConfFile = adapterhome + File.separator + "conf" + File.separator + "zti.properties";
		teleConfFile = adapterhome + File.separator + "conf" + File.separator + "teleadapter.properties";
		licenseConfFile = adapterhome + File.separator + "conf" + File.separator + "license.properties";
	}

	public static boolean initialize(String confpath) {
		// Only the zti file path is overridden; the server and license files stay under the home's
		// conf folder.
		ztiConfFile = confpath;

		try {
			Properties serverConf = getProperties(serverConfFile);
			if (serverConf == null) {
				logger.log(Level.INFO,"Unable to load properties file. Check the file " + "server.properties under conf folder");
			}
			Properties ztiConf = getProperties(ztiConfFile);
			if (ztiConf == null) {
				logger.log(Level.INFO, "Unable to load properties file. Check the file " + "zti.properties under conf folder");
			}

			licenseConf = getProperties(licenseConfFile);
			if (licenseConf != null)
				logger.log(Level.INFO, "License configuration files loaded...");

			// SSL stays on unless the value is exactly "false", so "False" or a missing key both
			// leave it true. If server.properties couldn't be read, serverConf is null, this line
			// throws, and initialize returns false.
			ssl = !serverConf.getProperty("ssl", "true").equals("false");
			// The notify key has no default. If it is absent, toString on null throws and
			// initialize returns false, and the fields set above keep their new values.
			setNotifyServer((ssl ? "https://" : "http://") + serverConf.getProperty("notify").toString());
			prdcode = serverConf.getProperty("prdcode").toString();
			// Proxy use needs the exact value "true"; anything else turns it off.
			useproxy = ztiConf.getProperty("proxy", "false").equals("true");
			proxyusername = ztiConf.getProperty("proxy.user");
			proxypasswd = ztiConf.getProperty("proxy.passwd");
			proxyport = ztiConf.getProperty("proxy.port");
			proxyhost = ztiConf.getProperty("proxy.host");
			// Defaults to the current value, 43200000 ms. A non-numeric value throws
			// NumberFormatException and initialize returns false.
			retryexpiry = Integer.parseInt(serverConf.getProperty("retryexpiry", retryexpiry + ""));

			setZAPIkey(ztiConf.getProperty("zapikey"));
			scope = serverConf.getProperty("scope", scope);
			zsportal = ztiConf.getProperty("zsportal", zsportal);
			logger.log(Level.INFO, "ConfManager zsportal : "+zsportal);
			logger.log(Level.INFO, "ConfManager server prop: "+serverConf.toString());
			
			// An empty or missing key is only logged; initialize still returns true.
			if (getZAPIKey() == null || getZAPIKey().equals("")) {
				logger.log(Level.INFO, "ConfManager invalid empty zapikey");
			}

		} catch (Exception exp) {
			logger.log(Level.WARNING, "Error while ConfManager.initialize : ", exp);
			return false;
		}
		return true;
	}

	/**
	 * Returns null on any failure to open or parse, so callers must check for null.
	 * try-with-resources closes the stream in every case.
	 */
	public static Properties getProperties(String propsFile) {
		Properties props = null;
		try (FileInputStream in = new FileInputStream(propsFile)) {
			props = new Properties();
			props.load(in);
		} catch (Exception exp) {
			return null;
		}
		return props;
	}

	public static String getTeleAdapterConfFilePath() {
		return teleConfFile;
	}

	public static String getAdapterHome() {
		return adapterhome;
	}

	public static boolean isProxyEnabled() {
		return useproxy;
	}

	public static String getProxyUserName() {
		return proxyusername;
	}

	public static String getProxyPasswd() {
		return proxypasswd;
	}

	public static String getProxyHost() {
		return proxyhost;
	}

	public static String getProxyPort() {
		return proxyport;
	}

	public static boolean isSSLEnabled() {
		return ssl;
	}

	public static int getRetrythreshold() {
		return retryexpiry;
	}

	public static String getScope() {
		return scope;
	}

	public static String getZSPortal() {
		return zsportal;
	}

	public static String getPrd() {
		return prdcode;
	}

	/**
	 * Properties extends Hashtable, so the loaded license settings are returned as they are. The
	 * result is null before initialize or when license.properties couldn't be read.
	 */
	public static Hashtable getLicenseConfigurations() {
		return licenseConf;
	}

	public static String getZAPIKey() {
		return zapikey;
	}
	public static void setZAPIkey(String zapikey) {
		ConfManager.zapikey = zapikey;
	}
	public static String getNotifyServer() {
		return notifyserver;
	}

	public static void setNotifyServer(String notifyserver) {
		ConfManager.notifyserver = notifyserver;
	}

}
