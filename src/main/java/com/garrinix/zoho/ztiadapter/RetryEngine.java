/*
 * Holds events whose delivery failed and retries them in the background. add wraps each event with
 * the time it was first queued and stores it in a disk-backed BufferedQueue under the adapter
 * home. One processor thread repeatedly drains a snapshot of the queue, sends each event to the
 * notify server over HTTP GET, puts failures back and drops events older than the configured retry
 * threshold. The shared rlock monitor lets producers wake the processor when it sleeps. initialize
 * must run before add, startNow or close, after ConfManager is initialized, since the queue path
 * and dispatch URL come from it.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.BufferedQueue;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Retry event handling
 */
public class RetryEngine {

	private static final Logger logger = Logger.getLogger(RetryEngine.class.getName());
	private static RetryQueue retryque;
	private static Thread retrythread;
	private static Object rlock = new Object();
	private static volatile boolean closed = false;

	public static boolean initialize() {
		retryque = new RetryQueue();
		retrythread = new RetryQueueProcessor(retryque);
		retrythread.start();
		logger.info("RSRetryEngine started sucessfully");
		return true;
	}

	public static void startNow() {
		logger.fine("Notifying retryengine on notification");
		synchronized (rlock) {
			rlock.notify();
		}
	}

	/**
	 * retrytime holds epoch millis as a string and is never updated, because addAgain re-queues
	 * the same wrapper. An event first added at T is dropped on the first pass after T plus the
	 * threshold.
	 */
	public static void add(Hashtable event) {
		Hashtable retryevt = new Hashtable();
		retryevt.put("retrytime", System.currentTimeMillis() + "");
		retryevt.put("data", event);
		retryque.add(retryevt);
	}

	private static void addAgain(Hashtable retryevt) {
		retryque.add(retryevt);
	}

	/**
	 * Stops the processor and waits for it to end before the queue is closed.
	 */
	public static void close() {
		// The flag is set before the interrupt so that the loop, once the interrupted wait throws
		// and is logged, sees closed and exits. join keeps the queue open until the processor has
		// stopped using it.
		closed = true;
		retrythread.interrupt();
		try {
			retrythread.join();
		} catch (InterruptedException exp) {
			logger.log(Level.WARNING, "Error while RetryEngine.close : ", exp);
		}
		retryque.close();
		logger.fine(" RSRetryEngine closed Successfully ..");
	}

	private static boolean dispatch(Hashtable event) {
		try {
			// The event is sent URL-encoded as UTF-8, and the key comes from AuthUtil rather than
			// ConfManager.
			String dispatchURL = ConfManager.getNotifyServer()
					+ "/wms/newZtilistener.do?event="
					+ URLEncoder.encode(HttpDataWraper.getString(event),
							StandardCharsets.UTF_8.toString())
					+ "&zapikey=" + URLEncoder.encode(AuthUtil.getZAPIKey(), StandardCharsets.UTF_8.toString());
			// The API key is masked before logging
			logger.log(Level.WARNING,"dispatch URL : {0}",dispatchURL.replaceFirst("&zapikey=.*$", "&zapikey=****"));
			// Any exception while building the URL or making the request yields false, and the
			// caller then re-queues the event.
			ZohoHTTPClient cli = new ZohoHTTPClient();
			cli.setDiscardCookies(true);
			cli.get(dispatchURL);
		}
		catch (Exception exp) {
			logger.info("Unable to dispatch event " + event);
			logger.log(Level.WARNING, "Error while RetryEngine.dispatch : ", exp);
			return false;
		}
		return true;
	}

	static class RetryQueue {
		private BufferedQueue bq;

		public RetryQueue() {
			bq = new BufferedQueue(ConfManager.getAdapterHome() + File.separator + "retry_temp", "rty", 100);
		}

		public void add(Object obj) {
			// Takes rlock before the queue, as the processor does, and holds it from the add to
			// the state check, so the processor can't pass its empty check in between.
			synchronized (rlock) {
				synchronized (this) {
					bq.add(obj);
				}
				logger.fine("Message added in the retry que "+obj);

				// Only an untimed wait shows as WAITING. During the 10-second timed wait the state
				// is TIMED_WAITING, so no notify is sent and the new entry is picked up when the
				// timeout ends.
				if(retrythread.getState() == Thread.State.WAITING){
					logger.info("Thread under indefnite sleep notifying");
					rlock.notify();
				}
			}
		}
		public synchronized Object remove() {
			return bq.get();
		}

		public synchronized int size() {
			return bq.size();
		}
		public synchronized boolean isEmpty() {
			return bq.isEmpty();
		}

		public void close() {
			bq.close();
		}
	}

	static class RetryQueueProcessor extends Thread {
		private RetryQueue queue;

		public RetryQueueProcessor(RetryQueue que) {
			super("ZohoRetryEngineProcessor");
			queue = que;
		}

		@Override
		public void run() {
			while (!closed) {
				try {
					// Taking the size first means each entry, including ones re-added after
					// failing in this pass, is tried at most once per pass. With three entries of
					// which two fail, the loop stops after three removals, and the two failures
					// wait for the next pass.
					int snapsize = queue.size();
					logger.info("retyr running for snap size " + snapsize);
					for (int i = 0; i < snapsize && !closed; i++) {
						Hashtable rtyevent = (Hashtable) retryque.remove();
						long rtytime = Long.parseLong("" + rtyevent.get("retrytime"));
						Hashtable data = (Hashtable) rtyevent.get("data");
						if (System.currentTimeMillis() - rtytime > ConfManager.getRetrythreshold()) {
							logger.severe("event dropped retry failed after retrythreshold :" + data);
							continue;
						}
						boolean status = dispatch(data);
						if (!status) {
							addAgain(rtyevent);
						}
					}
					synchronized (rlock) {
						// An empty queue waits without a limit until add or startNow notifies. A
						// non-empty queue, including one just refilled by that notify, then waits
						// up to 10 seconds before the next pass, which paces the retries.
						if(queue.isEmpty()){
							try {
								rlock.wait();
							} catch (Exception exp) {
							logger.log(Level.WARNING, "Error while RetryEngine.run : ", exp);
							}
						}
						if(!queue.isEmpty()){
							try {
								rlock.wait(10*1000);
							} catch (Exception exp) {
							logger.log(Level.WARNING, "Error while RetryEngine.run : ", exp);
							}
						}
					}
				} catch (Exception exp) {
					// Any other failure, such as a malformed retrytime, is logged and the loop
					// starts a new pass.
					logger.log(Level.WARNING, "Error while RetryEngine.run : ", exp);
				}

			}
		}
	}

}
