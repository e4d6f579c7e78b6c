/*
 * Holds the DMS connection state as static fields shared by every thread, read and written through
 * plain getters and setters. The only per-instance state is retryInvoked. The two enums list agent
 * statuses and message types, and MType pairs each type with a numeric code.
 */
package com.zoho.desk.websocket;

public abstract class DMSStatusHandler {

	public static enum AgentStatus {
		ACTIVE, AUTH_FAILED, DOS_TEMP, DOS_PERM, SERVICE_DOWN, ON_CONNECT_ERROR
	}

	public static enum MType {
		EMPTY_KEY(-2), DCSWITCH_RECONNECT(-1), SESSION_CLOSE(-11), AUTH_FAIL(-5), ACKNOWLEDGEMENT(0), DOS_BLOCK(660),
		SERVICE_DOWN(670);
		/**
		 * Fixed per constant by the constructor; for example, AUTH_FAIL holds -5 and DOS_BLOCK
		 * holds 660.
		 */
		public final int value;
		
		MType(int value){
			this.value = value;
		}
	}

	public static int getAgentState() {
		return DMSStatusHandler.agentState;
	}

	public static void setAgentState(int agentState) {
		DMSStatusHandler.agentState = agentState;
	}

	public static boolean isDmsConnected() {
		return DMSStatusHandler.dmsConnected;
	}

	public static void setDmsConnected(boolean dmsConnected) {
		DMSStatusHandler.dmsConnected = dmsConnected;
	}

	public static int getRetryTime() {
		return DMSStatusHandler.retryTime;
	}

	public static void setRetryTime(int retryTime) {
		DMSStatusHandler.retryTime = retryTime;
	}

	/**
	 * Unlike the static fields, retryInvoked belongs to one object of a subclass and is not
	 * volatile.
	 */
	public boolean isRetryInvoked() {
		return retryInvoked;
	}

	public void setRetryInvoked(boolean retryInvoked) {
		this.retryInvoked = retryInvoked;
	}

	public static int getPrimaryDCRetryCount() {
		return DMSStatusHandler.primaryDCRetryCount;
	}

	/**
	 * A get followed by a set is two separate steps, so two threads counting up this way at once
	 * can lose an increment.
	 */
	public static void setPrimaryDCRetryCount(int primaryDCRetryCount) {
		DMSStatusHandler.primaryDCRetryCount = primaryDCRetryCount;
	}

	public static boolean isPrimaryDC() {
		return primaryDC;
	}

	public static boolean isCreateNewSession() {
		return createNewSession;
	}

	public static void setCreateNewSession(boolean createNewSession) {
		DMSStatusHandler.createNewSession = createNewSession;
	}

	public static void setPrimaryDC(boolean primaryDC) {
		DMSStatusHandler.primaryDC = primaryDC;
	}

	public static boolean isAgentDisconnect() {
		return agentDisconnect;
	}

	public static void setAgentDisconnect(boolean agentDisconnect) {
		DMSStatusHandler.agentDisconnect = agentDisconnect;
	}

	public static long getPingTime() {
		return pingTime;
	}

	public static void setPingTime(long pingTime) {
		DMSStatusHandler.pingTime = pingTime;
	}

	/**
	 * The shared fields are volatile, so a write from one thread is seen in the others; none is
	 * guarded by a lock.
	 */
	private boolean retryInvoked;
	private static volatile int retryTime, primaryDCRetryCount, agentState;
	private static volatile boolean dmsConnected, primaryDC, agentDisconnect;
	/**
	 * Being volatile also makes each read and write of this 64-bit value atomic, which a plain
	 * long doesn't guarantee.
	 */
	private static volatile long pingTime;
	private static volatile boolean createNewSession;
}
