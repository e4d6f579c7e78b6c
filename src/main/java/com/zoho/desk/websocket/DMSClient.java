/*
 * Keeps one process-wide websocket connection to the DMS server and routes each frame that arrives
 * on it. The constructor loads the domain list if none is stored yet, then starts the NIO
 * selector, processor, dispatcher and SSL threads. initializeConnectivity opens a fresh session,
 * or resumes one using the uid and sid taken from the server's acknowledgement. A DMSEventHandler
 * passes each frame to handleResponse, which acks sequenced messages and then updates the status
 * shared through DMSStatusHandler, restarts the session, exits the process or forwards the message
 * to ZTIAdapter. Reconnects run on their own thread: stop the current request, optionally wait 30
 * seconds, then connect again.
 */
package com.zoho.desk.websocket;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.garrinix.zoho.ztiadapter.ConfManager;
import com.garrinix.zoho.ztiadapter.ZTIAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DMSClient extends DMSStatusHandler
{
    private static final Logger LOGGER = Logger.getLogger(DMSClient.class.getName());
    /**
     * The current websocket request; each connect attempt replaces it, and StopConnectivity and
     * the ack writes in handleResponse act on whichever request is current.
     */
    private WebSocketRequest request = null;
    /**
     * Session identifiers copied from the last ACKNOWLEDGEMENT message, with sid below; while sid
     * is null, initializeConnectivity opens a fresh session instead of resuming.
     */
    private String uid = null;
    private String sid = null;
    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built client;
     * handleResponse sets it to null to force a new client on the next getInstance call.
     */
    private static volatile DMSClient dmsClient = null;

    /**
     * Double-checked locking: only the first caller, or the first one after the field is cleared,
     * runs the constructor under the class lock. If the constructor throws, the field stays null
     * and the next call tries again.
     */
    public static DMSClient getInstance() throws Exception
    {
        if (dmsClient == null)
        {
            synchronized(DMSClient.class)
            {
                if (dmsClient == null)
                {
                    dmsClient = new DMSClient();
                }
            }
        }
        return dmsClient;
    }

    private DMSClient() throws Exception
    {
        // An instance built after a session close starts with createNewSession cleared, so
        // onDisconnect goes back to its normal retry rules.
        setCreateNewSession(false);
        // Order matters: getDmsDomainsList below iterates the domain array, so when none is stored
        // yet the domain handler fetches it and selects the primary host first.
        if(DMSConstants.getDmsDomains() == null )
        {
            DMSDomainHandler.getInstance().connectToPrimaryDomain();
            resetStatusOnSuccess();
        }
        // The shared NIO selector pools for ports 443 and 80, the data processor and the event
        // dispatcher must be running before any WebSocketRequest is created.
        SelectorPoolFactory.init(443,2);
        SelectorPoolFactory.init(80,2,0,1);
        NIONetDataProcessor.initialize(2,2);
        EventDispatcher.initialize(2);
        SSLManager.setJREHome(System.getProperty("java.home"));
        // The SSL manager is given the hosts from getDmsDomainsList, so this list must be set
        // before initializeClientManager runs.
        SSLManager.setValidDomains(getDmsDomainsList());
        LOGGER.log(Level.INFO,"SETTING VALID DOMAINS {0}", getDmsDomainsList());
        SSLManager.initializeClientManager();
        LOGGER.log(Level.INFO,"CONNECTIVITY THREADS INITIALIZED IN CONSTRUCTOR");
    }

    /**
     * Runs under the instance lock, so concurrent reconnect threads cannot build two requests at
     * once. Any exception, including a non-numeric proxy port, is logged and passed to
     * handleDisconnect, which retries after 30 seconds on its own thread.
     */
    public void initializeConnectivity()
    {
        try
        {
            synchronized( this )
            {
                if (sid == null)
                {
                    LOGGER.log(Level.INFO, "INITIALIZE CONNECTIVITY");
                    // Each attempt gets a new listener, so the per-instance lock and state in
                    // DMSEventHandler start fresh for every request.
                    DMSEventHandler impl = new DMSEventHandler();

                    request = new WebSocketRequest(getDMS_WSS_URL(), 443, impl);
                    request.invokePingFrame(true);
                    request.setNotifyEmptyFrame(true);
                    request.setPingInterval(DMSConstants.DMS_PINGINTERVAL);
                    request.setRequestURI(DMSConstants.DMS_REQUESTURI);

                    if (ConfManager.isProxyEnabled())
                    {
                        request.setProxy(ConfManager.getProxyHost(), Integer.parseInt(ConfManager.getProxyPort()), ConfManager.getProxyUserName(), ConfManager.getProxyPasswd());
                    }

                    // A fresh session sends the org zuid, product, config, auth type and API key;
                    // the uid and sid that later allow a resume come from the ACKNOWLEDGEMENT
                    // message handled in handleResponse.
                    request.addParam("zuid", DMSConstants.getAgentOrgZuid());
                    request.addParam("prd", ConfManager.getPrd());
                    request.addParam("config", DMSConstants.DMS_CONFIG);
                    request.addParam("authtype", DMSConstants.DMS_AUTHTYPE);
                    request.addParam("key", ConfManager.getZAPIKey());
                    request.setConnectExpireTime(DMSConstants.DMS_RECONNECTTIMEINSEC);
                    request.connect();
                }
                else
                {
                    reinitializeConnectivity();
                }
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.WARNING,"initializeConnectivity - ERROR OCCURED {0}", ex);
            handleDisconnect();
        }
    }

    /**
     * Resumes the session by sending the stored uid and sid as the c and i parameters instead of
     * the authentication fields, and sets no connect expire time. When called from
     * initializeConnectivity it re-enters the lock that method already holds, which Java monitors
     * allow.
     */
    public void reinitializeConnectivity()
    {
        try
        {
            synchronized( this )
            {
                LOGGER.log(Level.INFO, " REINITIALIZE CONNECTIVITY");
                DMSEventHandler impl = new DMSEventHandler();
                request = new WebSocketRequest(getDMS_WSS_URL(), 443, impl);
                request.invokePingFrame(true);
                request.setNotifyEmptyFrame(true);
                request.setPingInterval(DMSConstants.DMS_PINGINTERVAL);
                if (ConfManager.isProxyEnabled())
                {
                    request.setProxy(ConfManager.getProxyHost(), Integer.parseInt(ConfManager.getProxyPort()), ConfManager.getProxyUserName(), ConfManager.getProxyPasswd());
                }
                request.setRequestURI(DMSConstants.DMS_REQUESTURI);
                request.addParam("c", uid);
                request.addParam("i", sid);
                request.addParam("key", ConfManager.getZAPIKey());
                request.connect();
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.WARNING,"reinitializeConnectivity - ERROR OCCURED {0}", ex);
            handleDisconnect();
        }
    }

    private void StopConnectivity()
    {
        // Closes the request only while it is open; it is called before each reconnect attempt, so
        // the old socket is shut before a new one opens.
        if(!request.isClosed())
        {
            request.close();
        }
    }
    private String getDMS_WSS_URL()
    {
        // The host comes from DMSConstants.getDmsServer(), which the domain handler switches
        // between the primary and secondary hosts; port 443 is passed separately.
        return new StringBuilder("wss://").append(DMSConstants.getDmsServer()).toString();
    }
    /**
     * HttpDataWraper decodes the payload into a list of Hashtable messages, which are handled in
     * order. Any exception, such as a missing or non-numeric mtype, is logged and ends the loop,
     * so later messages in the same frame are not processed.
     */
    public void handleResponse(String response)
    {
        try
        {
            if(!response.isEmpty())
            {
                ArrayList al = (ArrayList)HttpDataWraper.getObject(response);
                Iterator itr = al.iterator();
                while (itr.hasNext())
                {
                    Hashtable msg=(Hashtable)itr.next();
                    if(msg.get("seq")!= null)
                    {
                        // Each message that carries a seq is acknowledged before its type is
                        // examined; a seq of 42 is written back as {"s":"42"}.
                        String data ="{\"s\":\""+(String) msg.get("seq")+"\"}";
                        LOGGER.log(Level.INFO,"Ack: {0}", data);
                        request.write(data);
                    }

                    // The mtype is first turned into text, so it parses whether the map holds it
                    // as a String or as a number.
                    int mtype = Integer.parseInt(new StringBuilder().append(msg.get("mtype")).toString());

                    if (mtype == MType.ACKNOWLEDGEMENT.value)
                    {
                        // Store the session ids for later resumes, restart the connect-error
                        // backoff from zero, and mark the agent active on the primary DC.
                        Hashtable<String,String> details = (Hashtable)msg.get("msg");
                        uid = details.get("uid");
                        sid = details.get("sid");
                        setRetryTime(0);
                        resetStatusOnSuccess();
                    }
                    else if (mtype == MType.EMPTY_KEY.value || mtype == MType.AUTH_FAIL.value)
                    {
                            LOGGER.log(Level.WARNING,"MTYPE: {0} - Wms Authentication failure/Unauthorized user.",mtype);
                            // The state is recorded and then the process exits with status 1; no
                            // reconnect is attempted.
                            setAgentState(AgentStatus.AUTH_FAILED.ordinal());
                            System.exit(1);
                    }
                    else if(mtype == MType.DCSWITCH_RECONNECT.value || mtype == MType.SESSION_CLOSE.value)
                    {
                        if(mtype == MType.DCSWITCH_RECONNECT.value)
                        {
                            LOGGER.log(Level.WARNING,"MTYPE: {0} - Re-Connect DC Switch",mtype);
                        }
                        else
                        {
                            LOGGER.log(Level.WARNING,"MTYPE: {0} - Web socket session closed",mtype);
                        }
                        // The whole message list is turned into text and parsed as the new domain
                        // array. If that fails, DMSConstants keeps the previous domains, and the
                        // primary host is chosen from whichever array is then in place.
                        DMSConstants.setDmsDomains(String.valueOf(al));
                        DMSDomainHandler.getInstance().connectToPrimaryDomain();
                        // createNewSession makes onDisconnect call initializeConnectivity
                        // directly. Because the singleton is cleared, that call builds a new
                        // client whose uid and sid are null, so it opens a fresh session.
                        setCreateNewSession(true);
                        dmsClient = null;
                    }
                    else if(mtype == MType.DOS_BLOCK.value)
                    {
                        String blockType = (String)msg.get("b");
                        // After a temporary block, onDisconnect retries after 60 seconds; after a
                        // permanent one, it schedules no retry.
                        if (blockType.equals("temporary"))
                        {
                            LOGGER.log(Level.WARNING,"MTYPE: {0} - Wms DOS block temporary. Retrying after 1 min.",mtype);
                            setAgentState(AgentStatus.DOS_TEMP.ordinal());
                        }
                        else
                        {
                            LOGGER.log(Level.WARNING,"MTYPE: {0} - Wms DOS block Permanaent.",mtype);
                            setAgentState(AgentStatus.DOS_PERM.ordinal());
                        }
                    }
                    else if(mtype == MType.SERVICE_DOWN.value)
                    {
                        // onDisconnect reads this state and waits 300000 ms, five minutes, before
                        // it retries.
                        setAgentState(AgentStatus.SERVICE_DOWN.ordinal());
                        LOGGER.log(Level.WARNING,"MTYPE: {0} - Service Down. Retrying after 5 min",mtype);
                    }
                    else
                    {
                        // Any other message type marks the agent active and is forwarded to the
                        // adapter.
                        setAgentState(AgentStatus.ACTIVE.ordinal());
                        ZTIAdapter.handleDMSEvent(msg);
                    }
                }
            }
            else
            {
                // an empty frame is treated as a pong
                handlePongResponse();
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING,"handleResponse - ERROR OCCURED {0}", e);
        }
    }

    /**
     * Reconnects after a 30 second pause; the work runs on a new thread, so the caller returns at
     * once.
     */
    public static void handleDisconnect()
    {
        try
        {
           handleReconnect(true);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING,"handleDisconnect - ERROR OCCURED {0}", e);
        }
    }

    /**
     * Same as handleDisconnect, but reconnects without the pause.
     */
    public static void handleDisconnectWithOutDelay()
    {
        try
        {
            handleReconnect(false);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING,"handleDisconnectWithOutDelay - ERROR OCCURED {0}", e);
        }
    }

    /**
     * The thread calls getInstance rather than using this, so if handleResponse cleared the
     * singleton the reconnect runs on a newly built client. A failure while stopping is only
     * logged, so the re-registration step still runs.
     */
    private static void handleReconnect(boolean delay)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                LOGGER.log(Level.INFO,"RECONNECT - STOP THE WMSWORKER");
                try
                {
                    getInstance().StopConnectivity();
                    if(delay)
                    {
                        Thread.sleep(30*1000L);
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.WARNING,"handleReconnect - Exception in Stop Connectivity error {0}",e);
                }
                LOGGER.log(Level.INFO,"RECONNECT - WMSWORKER STOPPED");
                LOGGER.log(Level.INFO,"RE-REGISTER");
                try
                {
                    getInstance().initializeConnectivity();
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.WARNING,"RE-REGISTERATION FAILED");
                    LOGGER.log(Level.WARNING,"handleReconnect - Exception in Initialize connectivity error {0}",e);
                }
                LOGGER.log(Level.INFO,"RECONNECT - thread ended");
            }
        });
        thread.start();
    }

    /**
     * Each domain entry holds, under primarydc and secondarydc, the name of another of its keys
     * whose value is the host, hence the nested getString. For one entry {primarydc:a,
     * secondarydc:b, a:h1, b:h2} and proxy host p, this returns h1,p,h2,p; without a proxy it
     * returns h1,h2.
     */
    private String getDmsDomainsList() throws JSONException
    {
        JSONArray dmsDomain = DMSConstants.getDmsDomains();
        String proxyHost = ConfManager.isProxyEnabled() ? "," + ConfManager.getProxyHost() : "";
        
        ArrayList<String> domainList = new ArrayList<>();
        for (int i = 0; i < dmsDomain.length(); i++)
        {
            JSONObject domainObject = (JSONObject) dmsDomain.get(i);
            domainList.add(domainObject.getString(domainObject.getString(DMSConstants.PRIMARYDC)) + proxyHost);
            domainList.add(domainObject.getString(domainObject.getString(DMSConstants.SECONDARYDC)) + proxyHost);
        }
        return String.join(",", domainList);
    }

    public void shutDownAgentInFailure()
    {
        LOGGER.log(Level.WARNING,"shutDownAgentInFailure - Failure status has been updated. Shutdown access initiated.");
        System.exit(0);
    }

    private void resetStatusOnSuccess()
    {
        // Zeroing the count lets changeDC try the primary DC four times again after the next
        // connect error.
        setPrimaryDCRetryCount(0);
        setCreateNewSession(false);
        setAgentState(AgentStatus.ACTIVE.ordinal());
        setPrimaryDC(true);
    }

    /**
     * Called for pong frames and for empty frames. It marks the link alive, then sleeps 10 seconds
     * on the caller's thread before starting the DMSReconnect task if none is running. The event
     * handlers clear that task on errors, so a later pong starts a new one.
     */
    void handlePongResponse() throws Exception
    {
        setPingTime(0L);
        setDmsConnected(true);
        Thread.sleep(10 * 1000L);
        if(DMSReconnect.getDmsReconnect() == null)
        {
            LOGGER.log(Level.INFO,"STARTING - RECONNECT THREAD");
            DMSReconnect.getInstance().execute();
        }
    }
}
