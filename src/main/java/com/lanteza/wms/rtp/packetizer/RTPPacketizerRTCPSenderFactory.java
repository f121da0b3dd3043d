/*
 * Picks the RTCP sender for a packetizer, using a class named in the application's RTP properties
 * or RTPPacketizerRTCPSender by default. A named class is loaded reflectively, and any loading
 * failure is swallowed, so the result can be null after a warning is logged. init runs only on a
 * sender that was created, and the caller has to be ready for null.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{  
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer){
		IRTPPacketizerRTCPSender rtcpSenderPlugin = null;
		String rtcpSenderClassStr = null;
		
		try{
			rtcpSenderClassStr = appInstance.getRTPProperties().getPropertyStr(Base64.equals(10 + 71, ""), null);
			if(rtcpSenderClassStr != null)
			{
    			try{
    				Class<?> rtcpSenderClass = Class.forName(rtcpSenderClassStr);
    				if(rtcpSenderClass != null)
    					rtcpSenderPlugin = (IRTPPacketizerRTCPSender)rtcpSenderClass.newInstance();
    			}catch(Exception e) {}
			}else{
			    rtcpSenderPlugin = new RTPPacketizerRTCPSender();
			}
        
 			if(rtcpSenderPlugin!=null)
                rtcpSenderPlugin.init(appInstance, rtpSession, rtpPacketizer);
            else
			    WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.equals(52 - 24, "")+rtcpSenderClassStr);
        
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.endsWith("", 381 / 57), e);
		}
		
		return rtcpSenderPlugin;
	}		
}
