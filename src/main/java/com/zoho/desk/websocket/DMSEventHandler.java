/*
 * Receives the lifecycle callbacks of one websocket request and turns them into reconnect
 * decisions. Responses go to DMSClient.handleResponse and pongs to handlePongResponse, while a
 * ping marks the link unconfirmed until its pong arrives. A connect error may switch the DC and
 * retries after a growing wait; read timeouts, submit errors and response errors reconnect after
 * 30 seconds. A disconnect retries at once, after a delay or not at all, depending on the agent
 * state set while reading responses.
 */
package com.zoho.desk.websocket;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMSEventHandler extends DMSStatusHandler implements HttpRequestEventListener
{
    private final static Logger LOGGER = Logger.getLogger(DMSEventHandler.class.getName());
    
    @Override
    public void onConnectError(HttpRequestWrapper req)
    {
        LOGGER.log(Level.INFO,"onConnectError {0}",req);
        try 
        {
            // The agent state is static, so onDisconnect later sees ON_CONNECT_ERROR and leaves
            // the retry to the one scheduled here.
            DMSClient.setAgentState(AgentStatus.ON_CONNECT_ERROR.ordinal());
            DMSReconnect.interruptReconnectThread();
            DMSReconnect.setDmsReconnect(null);
            // onPingSent clears this flag and a pong sets it, so the DC changes only when the last
            // ping got no pong.
            if(!isDmsConnected())
            {
                DMSDomainHandler.getInstance().changeDC();
            }
            LOGGER.log(Level.INFO,"onConnectError - RECONNECT THREAD INITIATED");
            // The wait grows by 15 seconds per connect error until it reaches 60 seconds: 15000,
            // 30000, 45000, then 60000, which stays fixed from then on.
            retryOnIncrementalTime(15000, 60000);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.WARNING,"onConnectError - ERROR DURING ON CONNECT ERROR HANDLING",ex);
        }
    }

    @Override
    public void onReadTimeout(HttpRequestWrapper req)
    {
        LOGGER.log(Level.INFO,"onReadTimeout - ON READ TIMEOUT {0}",req);
        DMSReconnect.interruptReconnectThread();
        DMSReconnect.setDmsReconnect(null);
        // Reconnects after the 30 second pause, unless invokeRetry finds a retry already under
        // way.
        invokeRetry(true);
    }

    @Override
    public void onConnect(HttpRequestWrapper req)
    {
        LOGGER.log(Level.INFO,"onConnect - ON CONNECT {0}",req);
    }

    @Override
    public void onSubmit(HttpRequestWrapper req)
    {
        // A submitted request counts as active, which overwrites error states such as
        // ON_CONNECT_ERROR left by earlier attempts.
        setAgentState(AgentStatus.ACTIVE.ordinal());
        LOGGER.log(Level.INFO,"onSubmit - ON SUBMIT {0}",req);
    }

    @Override
    public void onSubmitError(HttpRequestWrapper req)
    {
        LOGGER.log(Level.INFO,"onSubmitError - ON SUBMIT ERROR {0}",req);
        invokeRetry(true);
    }

    @Override
    public void onWriteRefill(HttpRequestWrapper httpRequestWrapper) {
    }

    @Override
    public void onResponse(HttpRequestWrapper req)
    {
        try
        {
            // The handler's lock serialises responses, including the 10 second sleep that an empty
            // frame triggers in pong handling.
            synchronized (this)
            {
                String response = req.getResponse().getResponseString();
                if(!response.isEmpty())
                {
                    // mask dbpw values before logging, the last field's as well
                    String repLog = response.replaceAll("(\\s*?[^~,]+dbpw[^~,]+\\s*?:\\s*?)[^~,}]+","$1\"******\"");
                    // Only the masked copy is logged, while handleResponse receives the unmasked
                    // text; for {"dbpw":"x"} the log shows {"dbpw":"******"}.
                    LOGGER.log(Level.INFO,"onResponse - Time: {0}, RESPONSE: {1}, RESPONSE HEADERS: {2}",new Object[] {new Date(),repLog,req.getResponse().getResponseHeaders()});
                }
                DMSClient.getInstance().handleResponse(response);
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.WARNING,"onResponse - Error",ex);
        }
    }

    @Override
    public void onResponseError(HttpRequestWrapper req)
    {
        LOGGER.log(Level.INFO,"onResponseError - ON RESPONSE ERROR {0}",req);
        invokeRetry(true);
    }

    @Override
    public void onDisconnect(HttpRequestWrapper req)
    {
        try
        {
            LOGGER.log(Level.INFO,"onDisconnect - ON DISCONNECT {0}",req);
            Thread.sleep(1000L);
            int agentStatus = DMSClient.getAgentState();
            DMSReconnect.interruptReconnectThread();
            DMSReconnect.setDmsReconnect(null);
            // handleResponse sets createNewSession on a DC switch or a session close, so the new
            // session opens at once without going through the retry flag.
            if(isCreateNewSession())
            {
                DMSClient.getInstance().initializeConnectivity();
            }
            else if(agentStatus == AgentStatus.DOS_TEMP.ordinal())
            {
                // Waits 60000 ms after a temporary block and 300000 ms after a service-down
                // message; the waiting happens on a new thread.
                invokeRetryOnNewThread(60000L);
            }
            else if(agentStatus == AgentStatus.SERVICE_DOWN.ordinal())
            {
                invokeRetryOnNewThread(300000L);
            }
            else if(agentStatus != AgentStatus.DOS_PERM.ordinal() && agentStatus != AgentStatus.ON_CONNECT_ERROR.ordinal() && agentStatus != AgentStatus.AUTH_FAILED.ordinal() && !isAgentDisconnect())
            {
                // Reached only when the state is not a permanent block, a connect error or an auth
                // failure, and agentDisconnect is clear. Connect errors are skipped because
                // onConnectError schedules its own retry.
                invokeRetry(false);
            }
            // A set agentDisconnect flag suppresses one retry and is cleared here, except in those
            // same three states.
            if (isAgentDisconnect() && agentStatus != AgentStatus.DOS_PERM.ordinal() && agentStatus != AgentStatus.ON_CONNECT_ERROR.ordinal() && agentStatus != AgentStatus.AUTH_FAILED.ordinal())
            {
                LOGGER.log(Level.INFO,"onDisconnect - CLOSING - OLDER SESSION");
                setAgentDisconnect(false);
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.WARNING,"onDisconnect - ERROR DURING ON DISCONNECT", ex);
        }
    }

    @Override
    public void onPingSent(HttpRequestWrapper httpRequestWrapper)
    {
        // handlePongResponse zeroes this timestamp; until it runs, isDmsConnected stays false.
        setPingTime(System.currentTimeMillis());
        setDmsConnected(false);
    }

    @Override
    public void onPongReceived(HttpRequestWrapper httpRequestWrapper, byte[] bytes)
    {
        try
        {
            DMSClient.getInstance().handlePongResponse();
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.WARNING,"onPongReceived - PONG RESPONSE HANDLER",ex);
        }
    }

    /**
     * The flag is tested and set inside this handler's lock, so repeated error callbacks on one
     * handler start a single reconnect thread.
     */
    private void invokeRetry(boolean delay)
    {
        try
        {
            synchronized(this)
            {
                if(!isRetryInvoked())
                {
                    LOGGER.log(Level.INFO,"INVOKING RETRY REQUEST");
                    if(delay)
                    {
                        DMSClient.handleDisconnect();
                    }
                    else
                    {
                        DMSClient.handleDisconnectWithOutDelay();
                    }
                    setRetryInvoked(true);
                    LOGGER.log(Level.INFO,"INVOKING RETRY REQUEST FLAG SET TO TRUE");
                }
                else
                {
                    LOGGER.log(Level.INFO,"INVOKING RETRY REQUEST - ALREADY INITIALED");
                }
            }
        }
        catch(Exception ex)
        {
            LOGGER.log(Level.WARNING,"INVOKING RETRY REQUEST ERROR",ex);
        }
    }
    
    /**
     * Sleeps on the calling thread, then retries without the extra 30 second pause, so the total
     * wait is just milliSec.
     */
    public void invokeRetryOnTimeInterval(long milliSec)
    {
        try
        {
            Thread.sleep(milliSec);
            invokeRetry(false);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.WARNING,"invokeRetryOnTimeInterval ERROR",ex);
        }
    }
    
    public void invokeRetryOnNewThread(long milliSec)
    {
        
        new Thread(()->{
            invokeRetryOnTimeInterval(milliSec);
        }).start();
        
    }
    
    /**
     * Reads the shared retry time, adds incMilliSec while the time is still below incTill, then
     * waits that long on a new thread. The cap can be passed by one step: with 20000 and 50000,
     * the waits run 20000, 40000, 60000 and then stay at 60000. An ACKNOWLEDGEMENT message resets
     * the time to zero.
     */
    public void retryOnIncrementalTime(int incMilliSec,int incTill)
    {
        int retryTime = getRetryTime();
        if(incTill > retryTime)
        {
            retryTime = retryTime + incMilliSec;
            setRetryTime(retryTime);
        }
        invokeRetryOnNewThread(retryTime);
    }
}
