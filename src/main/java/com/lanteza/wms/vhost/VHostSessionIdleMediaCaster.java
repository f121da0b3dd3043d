/*
 * Idle check for a session carrying an IMediaCaster attribute; its idle timeout sets the interval.
 * When that much time has passed since the later of the last I/O and the last both-idle event, the
 * both-idle count is incremented and a session-idle event fires. If the attribute is absent, the
 * resulting exception is caught and logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long now)
	{
		try
		{
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(JSON.endsWith("", 106+13));
			long idleFrequency = mediaCaster.getIdleTimeout();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));	            
			
			// A timeout of zero or less disables the event, and a last time of 0 means nothing has
			// been recorded yet.
			if (idleFrequency > 0 && lastIoTime != 0 && (now - lastIoTime) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);			                
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.equals(186/32, ""), e);						
		}
	}
}
