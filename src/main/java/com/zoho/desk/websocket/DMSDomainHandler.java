/*
 * Fetches the list of DMS domains over HTTP and chooses which host the websocket connects to. The
 * fetch runs once, when the singleton is first built, and stores the array in DMSConstants. The
 * primary and secondary connect methods then copy the matching host into DMSConstants' server
 * field. changeDC, called on connect errors, picks between the two using the primary flag and the
 * retry count shared through DMSStatusHandler.
 */
package com.zoho.desk.websocket;

import com.garrinix.zoho.ztiadapter.ConfManager;
import com.garrinix.zoho.ztiadapter.ZohoHTTPClient;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DMSDomainHandler extends DMSStatusHandler {
    
    /**
     * A failed fetch is only logged, so the instance is still created and the domain array keeps
     * its previous value, which may be null.
     */
    public DMSDomainHandler()
    {
        try
        {
            updateLatestDMSDomains();
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING,"Unable to update Latest DMS Domains",e);
        }
    }
    
    private static final Logger LOGGER = Logger.getLogger(DMSDomainHandler.class.getName());
    private static DMSDomainHandler dmsDomainHandler;
    
    /**
     * Builds the instance, and so fetches the domains, on first use only; later calls reuse the
     * stored array.
     */
    public static DMSDomainHandler getInstance()
    {
        if (dmsDomainHandler == null)
        {
            dmsDomainHandler = new DMSDomainHandler();
        }
        return dmsDomainHandler;
    }

    public void connectToPrimaryDomain() throws Exception
    {
        setDmsDomain(DMSConstants.PRIMARYDC);
        LOGGER.log(Level.INFO,"connected PrimaryDomain {0}",DMSConstants.getDmsServer());
    }
    
    public void connectToSecondaryDomain() throws Exception
    {
        setDmsDomain(DMSConstants.SECONDARYDC);
        LOGGER.log(Level.INFO,"connected SecondaryDomain {0}",DMSConstants.getDmsServer());
    }
    
    /**
     * Each entry names, under domainDc, another of its keys whose value is the host. Every entry
     * overwrites the server, so with several entries the last one's host is used. A null array or
     * a missing key throws to the caller.
     */
    void setDmsDomain(String domainDc) throws Exception
    {
        JSONArray dmsDomain = DMSConstants.getDmsDomains();
        LOGGER.log(Level.INFO,"DMS Domains {0}",DMSConstants.getDmsDomains());
        for (int i = 0; i < dmsDomain.length(); i++)
        {
            JSONObject domainObject = (JSONObject) dmsDomain.get(i);
            String domainKey = domainObject.getString(domainDc);
            DMSConstants.setDmsSERVER(domainObject.getString(domainKey));
            LOGGER.log(Level.INFO,"DMS Server {0}",DMSConstants.getDmsServer());
        }
    }
    
    void changeDC() throws Exception
    {
        if(DMSConstants.getDmsDomains() != null )
        {
            LOGGER.log(Level.INFO, "Change DC Action is called");
            // Stays on the primary while it has been tried fewer than four times, or when the last
            // try was the secondary. From a reset count, errors one to four pick the primary (at
            // counts 0 to 3) and the fifth picks the secondary. The sixth returns to the primary
            // with count 5, and from then on the two alternate until resetStatusOnSuccess zeroes
            // the count.
            if(isPrimaryDC() && getPrimaryDCRetryCount() < 4 || !isPrimaryDC())
            {
                LOGGER.log(Level.INFO, "Connecting to primary DC.");
                setPrimaryDC(true);
                connectToPrimaryDomain();
                setPrimaryDCRetryCount(getPrimaryDCRetryCount()+1);
            }
            else
            {
                LOGGER.log(Level.INFO, "Connecting to primary DC.");
                setPrimaryDC(false);
                connectToSecondaryDomain();
            }
        }
    }
    
    private static void updateLatestDMSDomains() throws Exception
    {
        DMSConstants.setDmsDomains(getLatestDMSDomains());
        LOGGER.log(Level.INFO,"DMS Server Details - {0}",DMSConstants.getDmsDomains());
    }

    private static JSONArray getLatestDMSDomains() throws Exception
    {
        JSONArray dmsDomains=null;
        // The request carries the API key and scope; the log line on failure leaves out the key. A
        // null body yields a null array, which replaces the stored domains.
        String url = ConfManager.getNotifyServer()+"/wms/getDMSDomain.do?zapikey="+ConfManager.getZAPIKey()+"&scope="+ConfManager.getScope();
        try
        {
            ZohoHTTPClient cli = new ZohoHTTPClient();
            cli.setDiscardCookies(true);
            byte[] response = cli.get(url);
            if(response != null)
            {
                JSONObject resp = new JSONObject(new String(response));
                dmsDomains = resp.getJSONArray("domains");
            }
            return dmsDomains;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, " getDMSDomain URL : {0}", ConfManager.getNotifyServer()+"/wms/getDMSDomain.do?scope="+ConfManager.getScope());
            // The caught exception is not attached as the cause, so callers see only this message.
            throw new Exception("Unable to get LatestDMSDomains");
        }
    }
}
