/*
 * Stand-in for a PBX and its adapter: keeps the extensions it watches and at most one call per
 * extension in memory, and reports what its calls do through ZohoTeleAdapter.ZOHO.
 */
package standin;

import com.garrinix.zoho.ztiadapter.ZohoTeleAdapter;

import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PBXStandIn extends ZohoTeleAdapter
{
	private final Set<String> watched = ConcurrentHashMap.newKeySet();
	// extension -> { call id, other number, start millis, held }
	private final Hashtable<String, Object[]> calls = new Hashtable<>();

	public PBXStandIn(String protocol, Integer interval)
	{
		super(protocol, interval);
	}

	@Override
	public boolean init(int monitoringServerIdx)
	{
		watched.addAll(ZOHO.getUserExtensions().keySet());
		setServiceable(true);
		return true;
	}

	@Override
	public synchronized boolean makeCall(String fromNumber, String toNumber, Hashtable attachments)
	{
		if (!watched.contains(fromNumber) || calls.containsKey(fromNumber))
		{
			return false;
		}
		long start = System.currentTimeMillis();
		String date = String.valueOf(start);
		String id = ZOHO.generateCallUID(fromNumber, date);
		calls.put(fromNumber, new Object[] { id, toNumber, start, false });
		ZOHO.callInitiated(fromNumber, toNumber, attachments);
		// the far end answers at once
		ZOHO.callConnected(id, fromNumber, toNumber, date, attachments);
		return true;
	}

	@Override
	public synchronized boolean endCall(String extn, Hashtable attachments)
	{
		Object[] call = calls.remove(extn);
		if (call == null)
		{
			return false;
		}
		long now = System.currentTimeMillis();
		ZOHO.callEnded((String) call[0], extn, (String) call[1], String.valueOf(now), (int) ((now - (Long) call[2]) / 1000), attachments);
		return true;
	}

	@Override
	public synchronized boolean holdCall(String extn, Hashtable attachments)
	{
		Object[] call = calls.get(extn);
		if (call == null)
		{
			return false;
		}
		call[3] = true;
		return true;
	}

	@Override
	public synchronized boolean transferCall(String transferFrom, String transferTo, Hashtable attachments)
	{
		Object[] call = calls.remove(transferFrom);
		if (call == null)
		{
			return false;
		}
		calls.put(transferTo, call);
		ZOHO.callReceived((String) call[0], (String) call[1], transferTo, String.valueOf(System.currentTimeMillis()), attachments);
		return true;
	}

	/**
	 * A changed mapping stands in both lists, so the removed ones go first.
	 */
	@Override
	public boolean handleExtnUpdate(Hashtable attachments)
	{
		watched.removeAll(((Hashtable) attachments.get("deletelist")).keySet());
		watched.addAll(((Hashtable) attachments.get("addlist")).keySet());
		return true;
	}

	public boolean isWatching(String extn)
	{
		return watched.contains(extn);
	}

	public boolean isHeld(String extn)
	{
		Object[] call = calls.get(extn);
		return call != null && (Boolean) call[3];
	}
}
