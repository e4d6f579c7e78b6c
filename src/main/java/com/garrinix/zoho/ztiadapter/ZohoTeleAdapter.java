/*
 * Base class for PBX adapters plus a shared reporter for call events. Its call operations return
 * true without doing anything. The static Zoho instance turns call state changes into zoho.notify
 * events for the task engine. It first decides from the extension table whether a call is incoming
 * or outgoing, and it tracks which users were notified of each ringing call so the others can be
 * told once the call is answered.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.WmsEvent;
import com.adventnet.wms.servercommon.FixedHashMap;
import com.adventnet.wms.servercommon.taskengine.TaskManager;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ZohoTeleAdapter {

	private static Logger logger = Logger.getLogger(ZohoTeleAdapter.class.getName());
	public static final Zoho ZOHO = new Zoho();
	
	/**
	 * Maps call reference id to a comma-terminated list of notified user ids, e.g. 111,222,. The
	 * list is built on callreceived, trimmed for callconnected and removed on callended, and is
	 * shared by all adapters.
	 */
	public static FixedHashMap notifiedCallMap=new FixedHashMap(50);
	private int checkInterval;
	private boolean active;
	private String protocol;
	private String pbxName;
	public ZohoTeleAdapter(String protocol , Integer interval) {
		this.protocol = protocol;
		// A null interval throws here when it is unboxed.
		this.checkInterval = interval;
		// The PBX name is the protocol with its digits removed, e.g. pbx12 becomes pbx; getHome
		// uses it as a folder name.
		this.pbxName = protocol.replaceAll("[0-9]","");
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	protected String getHome() {
		// Example: adapter home /opt/a and protocol pbx12 give /opt/a/teleadapters/pbx on Unix.
		return ConfManager.getAdapterHome()+File.separator+"teleadapters"+ File.separator+ this.getPbxName();
	}
	
	private int getHealthCheckInterval() {
		return checkInterval;
	}

	public boolean init() {
		return true;
	}
	
	public boolean init(int monitoringServerIdx) {
		return true;
	}
	
	public boolean isServiceable() {
		return this.active;
	}
	
	protected void setServiceable(boolean active) {
		this.active = active;
	}
	
	protected boolean isLive() {
		return true;
	}
	
	public boolean restart() {
		return true;
	}
	
	public boolean makeCall(String fromNumber , String toNumber, Hashtable attachments) {
		return true;
	}
	
	public boolean endCall(String extn, Hashtable attachments) {
		return true;
	}
	
	public boolean transferCall(String transferFrom, String transferTo, Hashtable attachments) {
		return true;
	}
	
	public boolean holdCall(String extn, Hashtable attachments) {
		return true;
	}
	
	public boolean handleExtnUpdate(Hashtable attachments) {
		return true;
	}

	public String getPbxName() {
		return pbxName;
	}

	public void setPbxName(String pbxName) {
		this.pbxName = pbxName;
	}
	
	/**
	 * The overloads fill in null attachments and retry=false, and each ends in a notifyEvent or
	 * callInitiated variant that hands a WmsEvent to TaskManager.
	 */
	public static class Zoho {
						
		public boolean callReceived(String calluid, String fromNumber, String toNumber, String dateOfCreation) {
			return callReceived(calluid, fromNumber, toNumber, dateOfCreation , null, false);
		}

		public boolean callReceived(String calluid, String fromNumber, String toNumber, String dateOfCreation, boolean retry) {
			return callReceived(calluid, fromNumber, toNumber, dateOfCreation , null, retry);
		}
		
		public boolean callReceived(String calluid, String fromNumber, String toNumber, String dateOfCreation, Hashtable attachments) {
			return callReceived(calluid, fromNumber, toNumber, dateOfCreation , attachments, false);			
		}
		
		public boolean callReceived(String calluid, String fromNumber, String toNumber, String dateOfCreation, Hashtable attachments, boolean retry) {
			return notifyEvent("callreceived", calluid, fromNumber, toNumber, dateOfCreation, attachments, retry);
		}

		public boolean callEnded(String calluid, String oprNumber, String otherNumber, String dateOfCreation, int billablesec) {
			return callEnded(calluid, oprNumber, otherNumber, dateOfCreation, billablesec, null, false);
		}
		
		public boolean callEnded(String calluid, String oprNumber, String otherNumber, String dateOfCreation, int billablesec, boolean retry) {
			return callEnded(calluid, oprNumber, otherNumber, dateOfCreation, billablesec, null, retry);
		}
		
		public boolean callEnded(String calluid, String oprNumber, String otherNumber, String dateOfCreation, int billablesec, Hashtable attachments) {
			return callEnded(calluid, oprNumber, otherNumber, dateOfCreation, billablesec, attachments, false);
		}

		/**
		 * The parameter names differ from the other callEnded overloads, but the order is the
		 * same: first number, then second number.
		 */
		public boolean callEnded(String calluid, String fromNumber, String toNumber, String dateOfCreation, int billablesec, Hashtable attachments, boolean retry) {
			return notifyEvent("callended", calluid, fromNumber, toNumber,dateOfCreation, billablesec, attachments, retry);
		}
		
		public boolean callConnected(String calluid, String fromNumber, String toNumber, String dateOfCreation) {
			return callConnected(calluid, fromNumber, toNumber, dateOfCreation, null, false);
		}
		
		public boolean callConnected(String calluid, String fromNumber, String toNumber, String dateOfCreation, boolean retry) {
			return callConnected(calluid, fromNumber, toNumber, dateOfCreation, null, retry);
		}

		public boolean callConnected(String calluid, String fromNumber, String toNumber, String dateOfCreation, Hashtable attachments) {
			return callConnected(calluid, fromNumber, toNumber, dateOfCreation, attachments, false);
		}
		
		public boolean callConnected(String calluid, String fromNumber, String toNumber, String dateOfCreation, Hashtable attachments, boolean retry) {
			return notifyEvent("callconnected", calluid, fromNumber, toNumber, dateOfCreation, attachments, retry);		
		}
		
		public boolean callInitiated(String fromNumber, String toNumber) {
			return callInitiated(fromNumber, toNumber, null, false);
		}
		
		public boolean callInitiated(String fromNumber, String toNumber, boolean retry) {
			return callInitiated(fromNumber, toNumber, null, retry);		
		}
		
		public boolean callInitiated(String fromNumber, String toNumber, Hashtable attachments) {
			return callInitiated(fromNumber, toNumber, attachments, false);		
		}
		
		/**
		 * Skips the agent check and the call id, sending only the two numbers as a handlenewcall
		 * event; since Hashtable rejects null values, both numbers must be non-null.
		 */
		public boolean callInitiated(String fromNumber, String toNumber, Hashtable attachments, boolean retry) {
			Hashtable ht = new Hashtable();
			ht.put("fromnumber", fromNumber);
			ht.put("tonumber", toNumber);
			WmsEvent event = new WmsEvent();
			event.setOpr("zoho.notify");
			event.putData("ztiopr", "handlenewcall");
			event.putData("msg", ht);
			// retry travels as the text true or false.
			event.putData("retry", retry + "");
			if(attachments != null) {
				event.putData("attachments", attachments);
			}
			TaskManager.delegate(event);
			return true;			
		}
		
		public boolean notifyEvent(Hashtable msgObj) {
			return notifyEvent(msgObj, null, false);
		}
		
		public boolean notifyEvent(Hashtable msgObj, Hashtable attachments) {
			return notifyEvent(msgObj, attachments, false);
		}
		
		/**
		 * The true result only means the event was handed to TaskManager.
		 */
		public boolean notifyEvent(Hashtable msgObj, Hashtable attachments, boolean retry) {
			WmsEvent event = new WmsEvent();
			event.setOpr("zoho.notify");
			event.putData("ztiopr", "handleevent");
			event.putData("msg", msgObj);
			event.putData("retry", retry + "");
			if(attachments != null) {
				event.putData("attachments", attachments);
			}
			TaskManager.delegate(event);
			return true;			
	    }	

		public boolean notifyEvent(String callstate, String calluid, String fromNumber, String toNumber, String dateOfCreation, Hashtable attachments, boolean retry) {
			// billablesec is 0 here; only callEnded passes a real value.
			return notifyEvent(callstate, calluid, fromNumber, toNumber, dateOfCreation, 0, attachments, retry);
		}

		/**
		 * Builds the message from the numbers, portal, call id, state, user id and call type, plus
		 * fields that depend on the state. Returns false without sending when decideCallType finds
		 * no single agent.
		 */
		public boolean notifyEvent(String callstate, String calluid, String fromNumber, String toNumber, String dateOfCreation, int billablesec, Hashtable attachments, boolean retry) {
			Hashtable ht = new Hashtable();
			// Hashtable rejects null values, so both numbers must be non-null.
			ht.put("fromnumber", fromNumber);
			ht.put("tonumber", toNumber);
				
			Hashtable calltype = decideCallType(fromNumber, toNumber);
			if(calltype == null) {
				logger.log(Level.INFO, "zuid is not available for both from & to numbers. Nothing to do. Omit.");
				return false;
			}

			if (ConfManager.getZSPortal() != null) {
				ht.put("zsportal", ConfManager.getZSPortal());
			}
			
			//call uid
			if(calluid == null) {
				// A caller-supplied id wins; otherwise the id is derived from the caller number
				// and date, so the same pair yields the same id in every state.
				calluid = generateCallUID(fromNumber, dateOfCreation);
				logger.log(Level.INFO, "generated call UID = "+calluid);					
			}
			ht.put("callrefid", calluid);			
			
			ht.put("callstate", callstate);
			ht.put("zuid", calltype.get("zuid"));	
			ht.put("calltype", calltype.get("calltype"));
				
			if("callreceived".equals(callstate)) {
				// dateOfCreation must be non-null here. Each callreceived appends its user, e.g.
				// 111, and then 111,222, for a second user on the same call id.
				ht.put("dateofcreation", dateOfCreation);
				String zuidlist =(String)notifiedCallMap.get(calluid);
				if(zuidlist==null) {
					zuidlist ="";
				}
				zuidlist = zuidlist+calltype.get("zuid")+",";
				notifiedCallMap.put(calluid,zuidlist);				
			}
			else if("callconnected".equals(callstate)) {
				String zuidlist =(String)notifiedCallMap.get(calluid);				
				if(zuidlist!=null) {
					// The answering user is taken out of the list, only where a whole value
					// matches. The rest go out as "closenotify" so their ringing notices can be
					// closed.
					zuidlist = zuidlist.replaceAll("(?<=^|,)"+Pattern.quote(calltype.get("zuid")+"")+",", "");
				}
				else {
					// With no earlier callreceived for this id, closenotify is empty.
					zuidlist ="";
				}
				ht.put("closenotify",zuidlist);
			}
			else if("callended".equals(callstate)) {				
				// Dropping the entry keeps finished calls out of the map; billablesec is sent only
				// in this state.
				notifiedCallMap.remove(calluid);				
				ht.put("billablesec", billablesec);
			}			
			logger.log(Level.INFO, "Notify Event =  "+ht );
			return notifyEvent(ht, attachments, retry);
		}
		
		public String getUserforExtension(String extn) {	
			return ZTIAdapter.getUserforExtension(extn);
		}
		
		public Hashtable getUserExtensions()
		{
			return ZTIAdapter.getUserExtensions();
		}
		
		/**
		 * Exactly one side must be a known extension. From only gives outgoing with the caller's
		 * user id, and to only gives incoming with the callee's. Both (an internal call) or
		 * neither gives null.
		 */
		private Hashtable decideCallType(String fromNumber, String toNumber) {
			Hashtable ht = new Hashtable();
			String fromzuid = getUserforExtension(fromNumber);
			String tozuid = getUserforExtension(toNumber);
			if(fromzuid != null) {
				if(tozuid != null) {
					return null; //both of them are agent numbers ; Internal call
				}	
				ht.put("calltype","outgoing");
				ht.put("zuid",fromzuid);				
				return ht; //outgoing call				
			}
			
			if(tozuid != null) {
				ht.put("calltype","incoming");
				ht.put("zuid",tozuid);				
				return ht; //incoming call				
			}
			
			return null; //none of them is agent numbers
		}							
		
		public String generateCallUID(String fromNumber, String dateOfCreation) {
			// A null number or date becomes the text null in the result.
			String newstr = fromNumber+"_"+dateOfCreation;
			try {
				// Strips punctuation and spaces but keeps the underscore. For example,
				// "+1 (555)_2024-01-01 10:00" becomes "1555_202401011000".
				String pattern = "[-+)(*&^%$#@!~`\"';:/?.>,< ]";
				newstr = newstr.replaceAll(pattern, "");
			}catch(Exception e)
			{
				logger.log(Level.WARNING, "Error while ZohoTeleAdapter.generateCallUID ", e);
			}
			return newstr;
		}		
	}	
}
