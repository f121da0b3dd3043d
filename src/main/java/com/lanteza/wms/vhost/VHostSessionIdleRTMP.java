/*
 * Idle check for an RTMP session. It uses the client's idle frequency and calls client.doIdle once
 * that much time has passed since the later of the last I/O and the last both-idle event, instead
 * of incrementing the idle count and firing a filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase  implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long now)
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if (idleFrequency > 0 && lastIoTime != 0 && (now - lastIoTime) >= idleFrequency)
				sessionHolder.client.doIdle();
		}
		catch(Exception e)
        {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.equals(89+15, ""), e);
        }
	}
}
