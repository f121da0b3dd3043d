/*
 * Per-tick handling for a session carrying an INetConnection attribute. If the connection has an
 * idle handler and its idle frequency has passed since the last both-idle event, doIdle is called.
 * The ping-timeout and last-idle-ping checks then run on every tick, whether or not a handler
 * exists.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{	
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long now)
	{
		try
    	{
    		INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(JSON.endsWith("", -15 - -1));
    		if (netConnection.getIdleHandler() != null)
    		{
	    		long idleInterval = netConnection.getIdleFrequency();
	            long lastIoTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
	            // There is no positive-interval check here: an interval of 0 makes doIdle run on
	            // every tick where now is not before the last idle time.
	            if ((now - lastIoTime) >= idleInterval)
	            {
	            	netConnection.doIdle();
	            }
    		}
    		
            netConnection.checkPingTimeout();
            netConnection.checkLastIdlePing();	            	
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(JSON.endsWith("", -5-18), e);
    	}
	}
}
