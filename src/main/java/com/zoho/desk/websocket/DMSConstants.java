/*
 * Holds the fixed request settings for the websocket session and the shared state it depends on:
 * the domain array, the host currently in use and the org zuid sent on a fresh connect. Every
 * member is static, so all classes in the package read and write the same values.
 */
package com.zoho.desk.websocket;

import org.json.JSONArray;
import org.json.JSONException;

public class DMSConstants {
    
    public static final String PRIMARYDC = "primarydc";
    public static final String SECONDARYDC = "secondarydc";
    public static final String DMS_REQUESTURI = "/wsconnect"; 
    public static final String DMS_CONFIG = "16";
    public static final String DMS_AUTHTYPE = "6";
    /**
     * The reconnect thread's wait, in seconds; the connect expire time takes the same value.
     */
    public static final int DMS_RECONNECTTIMEINSEC = 1500;
    public static final int DMS_PINGINTERVAL = 25;
    /**
     * Null until the domain handler or a DC switch message fills it; DMSClient's constructor
     * checks for null to decide whether to fetch the domains.
     */
    private static JSONArray dmsDomains;
    /**
     * Host used in the wss URL; setDmsDomain replaces it with the primary or secondary host taken
     * from the domain array.
     */
    private static String dmsServer = "dms.zoho.com";
    private static String agentOrgZuid = "";
    
    public static JSONArray getDmsDomains() 
    {
        return dmsDomains;
    }
    
    public static void setDmsDomains(String dmsDomains) 
    {
        try{
            DMSConstants.dmsDomains = new JSONArray(dmsDomains);
        }catch(JSONException e){
          // the previous domains are kept
        }
    }
    
    public static void setDmsDomains(JSONArray dmsDomains) 
    {
        DMSConstants.dmsDomains = dmsDomains;
    }
    
    public static String getDmsServer() 
    {
        return dmsServer;
    }
    
    public static void setDmsSERVER(String dmsSERVER) 
    {
        DMSConstants.dmsServer = dmsSERVER;
    }

    public static String getAgentOrgZuid()
    {
        return agentOrgZuid;
    }

    public static void setAgentOrgZuid(String agentOrgZuid)
    {
        DMSConstants.agentOrgZuid = agentOrgZuid;
    }
}
