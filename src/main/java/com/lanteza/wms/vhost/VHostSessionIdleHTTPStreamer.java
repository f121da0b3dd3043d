/*
 * Idle check for an HTTP streamer session, using the idle frequency of the IHTTPStreamerAdapter
 * found in the session's RtmpSessionInfo attribute. It returns quietly when the vhost, session,
 * session info or adapter is missing. When the interval has passed, it increments the both-idle
 * count and fires a session-idle event through the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long now)
	{
		try
		{	
			if(sessionHolder.vhost == null || sessionHolder.session == null)
				return;

			RtmpSessionInfo sesInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.equals(599/155, ""));
			if(sesInfo == null)
				return;
				
			IHTTPStreamerAdapter httpStreamerAdapter = sesInfo.getHTTPStreamerAdapter();
			if(httpStreamerAdapter == null)
				return;
				
			long idleFrequency = httpStreamerAdapter.getIdleFrequency();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));	            
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			// Elapsed time is measured from the last both-idle event alone, so recent I/O does not
			// delay the event; lastIoTime serves only as the nonzero check. For example, with
			// frequency 10000, last idle at 50000, I/O at 58000 and now 60000, the event still
			// fires.
			if (idleFrequency > 0 && lastIoTime != 0 && (now - lastIdleTime) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);			                
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.equals(43 - -56, ""), e);						
		}
	}
}
