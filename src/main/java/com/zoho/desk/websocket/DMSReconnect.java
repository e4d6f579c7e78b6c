/*
 * Schedules a single delayed reconnect of the DMS client on a one-thread executor. getInstance
 * makes a new instance and a fresh executor, and execute submits that instance.
 * interruptReconnectThread shuts the executor down, interrupting a pending sleep so that no
 * reconnect happens.
 */
package com.zoho.desk.websocket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMSReconnect extends Thread {

	private static final Logger LOGGER = Logger.getLogger(DMSReconnect.class.getName());
	private static int reconnectSleepTime;
	private static DMSClient dmsClient = null;
	private static DMSReconnect dmsReconnect;
	private static ExecutorService executor = Executors.newSingleThreadExecutor();	

	public DMSReconnect() {
		reconnectSleepTime = DMSConstants.DMS_RECONNECTTIMEINSEC;
	}

	public static synchronized DMSReconnect getInstance() {
		dmsReconnect = new DMSReconnect();
		executor = Executors.newSingleThreadExecutor();
		return dmsReconnect;
	}
	
	public static void setDmsReconnect(DMSReconnect dmsReconnect) {
		DMSReconnect.dmsReconnect = dmsReconnect;
	}

	public static synchronized DMSReconnect getDmsReconnect() {
		return DMSReconnect.dmsReconnect;
	}

	@Override
	public void run() {
		try {
			LOGGER.log(Level.INFO, "STARTING RECONNECT - AGENT THREAD");
			// Sleeps 35 seconds less than the reconnect delay, so a 60-second delay gives 25000
			// ms. A delay under 35 seconds makes the argument negative, which Thread.sleep rejects
			// with IllegalArgumentException, logged by the last catch.
			Thread.sleep(reconnectSleepTime * 1000 - 35 * 1000);
			LOGGER.log(Level.INFO, "RECONNECTING - AGENT");
			dmsClient = DMSClient.getInstance();
			dmsClient.initializeConnectivity();
			DMSStatusHandler.setAgentDisconnect(true);
		} catch (InterruptedException ex) {
			LOGGER.log(Level.WARNING,"INTERRUPTING - AGENT - RECONNECT THREAD",ex);
			DMSStatusHandler.setAgentDisconnect(false);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING,"ERROR OCCURED - RECONNECT THREAD",e);
		}
	}
	
	public synchronized void execute() {
		// Submits the static instance from getInstance, which need not be this one.
		executor.execute(dmsReconnect);
	}

	public static synchronized void interruptReconnectThread() {
		if (!executor.isTerminated()) {
			LOGGER.log(Level.INFO, "INTERRUPTING - RECONNECT THREAD");
			executor.shutdownNow();
		}
	}

}
