/*
 * Loads the telephony adapters listed in teleadapter.properties and keeps retrying them while the
 * PBX server is marked down. initialize builds each adapter by reflection from a
 * protocol=className,checkInterval entry, initializes it against the current server index and
 * stores the ones that succeed by protocol. A single PBXServerMonitor thread, started before
 * loading, reruns initialize on each interval while isPBXServerDown is set, then rotates the
 * server index round-robin. A load failure or startRetry sets the down flag and pauseRetry clears
 * it, while loading any protocol other than avaya stops the monitor. Only the monitoring flag is
 * volatile, and no other shared static is locked.
 */
package com.garrinix.zoho.ztiadapter;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the telephony adapters and monitors the PBX server
 */
public class TeleAdapterEngine {

	private static HashMap<String , ZohoTeleAdapter> protocolMap = new HashMap<String, ZohoTeleAdapter>();
	private static Logger logger = Logger.getLogger(TeleAdapterEngine.class.getName());
	private static int retryIntravelTime = 30*1000; //30 Sec in milisecond
	private static PBXServerMonitor pbxServerMonitor;
	private static volatile boolean isPBXServerMonitoring = false;
	private static boolean isPBXServerDown = false;
	private static int runningServerIdx = 0;
	private static int totalNoOfServers = 1;
	private static int lastRunServerIdx = 0;

	public static boolean initialize() {
		
		// start the PBX server monitor if it is not running yet
		startMonitoring();

		Properties classMap = ConfManager.getProperties(ConfManager.getTeleAdapterConfFilePath());
		Enumeration e = classMap.propertyNames();
		
		while (e.hasMoreElements()) {
			String protocol = (String) e.nextElement();
			String pvalue = (String) classMap.get(protocol);
			
			try {
				// each entry has the form protocol=className,checkInterval
				int checkInterval = new Integer(pvalue.split(",")[1]);
				String className = pvalue.split(",")[0];
				
				Class adptclass = Class.forName(className);
				// Adapter classes need a public constructor taking (String, Integer); without one,
				// NoSuchMethodException is handled as a failed load.
				Constructor cons = adptclass.getConstructor(String.class, Integer.class);
				Object[] argObj = { protocol, checkInterval };
				ZohoTeleAdapter padapter = (ZohoTeleAdapter) cons.newInstance(argObj);
				
				// Only avaya keeps the monitor running; any other protocol stops it before that
				// adapter's own init.
				if(!("avaya".equals(protocol))) {
					stopMonitoring();
				}
				
				// The adapter connects using the current server index, which the monitor rotates
				// after each retry.
				if (padapter.init(getRunningServerIdx()) == false) {
					throw new Exception("Unable to initialize");
				}
				// A rerun replaces the adapter stored for the same protocol.
				protocolMap.put(protocol, padapter);
			} catch (Exception exp) {
				logger.log(Level.INFO,"Unable to load protocol {0}" , protocol);
				// Marks the server down so the monitor's next wake retries, as long as the monitor
				// is still running.
				isPBXServerDown = true;
			}
		}
		return true;
	}
	
	
	private static void startMonitoring() {
		// The flag becomes true before the thread starts, so a stop made before its run method
		// starts still ends it.
		if(!isPBXServerMonitoring ) {
			logger.log(Level.INFO,"The PBX server monitor is triggered");
			isPBXServerMonitoring = true;
			pbxServerMonitor = new PBXServerMonitor(getRetryIntravelTime());
			pbxServerMonitor.start();
		}
	}
	
	public static void startRetry() {
		// The logged serverId is the creation time of the current monitor.
		isPBXServerDown = true;
		logger.log(Level.INFO,"startRetry - {0}" ,pbxServerMonitor.serverId);
	}
	
	public static void pauseRetry() {
		isPBXServerDown = false;
		logger.log(Level.INFO,"pauseRetry - {0}" ,pbxServerMonitor.serverId);
		// Restores the index used before the last rotation, undoing the step taken by
		// updateServerIdxToRun.
		setRunningServerIdx(lastRunServerIdx);
	}
	
	public static void stopMonitoring() {
		isPBXServerMonitoring = false;	
		if( pbxServerMonitor != null ) {
			pbxServerMonitor.stopThread();
		}
		logger.log(Level.INFO,"The monitor stopped to monitoring the PBX server({0}).",getRunningServerIdx());
	}
	
	private static void updateServerIdxToRun() {
		lastRunServerIdx = getRunningServerIdx();
		// Round-robin: with 3 servers, index 2 gives plusOne 3, which is not below 3, so the index
		// wraps to 0. With the default of 1 server the index stays 0.
		setRunningServerIdx(( getRunningServerIdxPlusOne() < getTotalNoOfServers() ) ?  getRunningServerIdxPlusOne() : 0 );
	}
	
	public static ZohoTeleAdapter getAdapter(String protocol) {
		return protocolMap.get(protocol);
	}
	
	public static int getTotalNoOfServers() {
		return totalNoOfServers;
	}
	public static void setTotalNoOfServers(int totalNoOfServers) {
		TeleAdapterEngine.totalNoOfServers = totalNoOfServers;
	}
	public static int getRunningServerIdx() {
		return runningServerIdx;
	}
	/**
	 * The 1-based server number, used in log lines and in the rotation test.
	 */
	public static int getRunningServerIdxPlusOne() {
		return runningServerIdx+1;
	}
	public static void setRunningServerIdx(int runningServerIdx) {
		TeleAdapterEngine.runningServerIdx = runningServerIdx;
	}
	
	public static int getRetryIntravelTime() {
		return retryIntravelTime;
	}
	public static void setRetryIntravelTime(int retryIntravelTime) {
		TeleAdapterEngine.retryIntravelTime = retryIntravelTime;
	}
	static class PBXServerMonitor extends Thread
	{
		/**
		 * Replaced by the creation time in millis, which tells monitor instances apart in logs.
		 */
		long serverId = 1;
		/**
		 * Overwritten by the constructor, which the engine calls with retryIntravelTime, 30000 ms
		 * by default.
		 */
		private int intravelTime = 60 * 1000;
		private Logger monitorLogger = Logger.getLogger(PBXServerMonitor.class.getName());
		public PBXServerMonitor(int intravelTime) {
			super("PBX Server Monitor");
			this.intravelTime = intravelTime;
			serverId = System.currentTimeMillis();
			monitorLogger.log(Level.INFO,"The monitor is ready to monitor the PBX server({0}).",TeleAdapterEngine.getRunningServerIdxPlusOne());
		}
		@Override
		public void run() {
			logger.log(Level.INFO,"The monitor starts to monitoring the PBX server({0}).",TeleAdapterEngine.getRunningServerIdxPlusOne());
			while(isPBXServerMonitoring) {
				try {
					logger.log(Level.INFO,"The monitor is monitoring the PBX server({0}). Is PBX Server is Down? {1} ",new Object[] {TeleAdapterEngine.getRunningServerIdxPlusOne(),isPBXServerDown});
					if( isPBXServerDown ) {
						monitorLogger.log(Level.INFO,"Our monitor is waiting for PBX server({0}) wakeup.",TeleAdapterEngine.getRunningServerIdxPlusOne());
						// Called from this thread, initialize finds the flag already true and
						// starts no second monitor. Reloading a non-avaya adapter clears the flag,
						// so this loop ends after the coming sleep.
						TeleAdapterEngine.initialize();
						TeleAdapterEngine.updateServerIdxToRun();
						
					}
					//Wake up for each intravel interval
					Thread.sleep(intravelTime);
				}catch(Exception exp) {
					// Exceptions, including an interrupted sleep, are logged and the loop
					// continues while the flag holds.
					monitorLogger.log(Level.WARNING,"Error while monitoring PBX Server",exp);
				}
			}
			isPBXServerMonitoring = false;
		}
		/**
		 * Only clears the flag, so the thread ends after its current sleep, up to one interval
		 * later.
		 */
		public void stopThread() {
			isPBXServerMonitoring = false;
		}
	}
}
