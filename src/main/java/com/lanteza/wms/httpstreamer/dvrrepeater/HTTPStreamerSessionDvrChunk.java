/*
 * Defines the session type for DVR chunk requests. It reuses the base HTTP streamer session and,
 * when built, sets connection type 7, session protocol 5 and a session timeout of 20000. Shutdown
 * and clearing log values go straight to the base class; updating log values adds one more global
 * value, with an empty value and a name fetched at run time.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk>  ownClass = HTTPStreamerSessionDvrChunk.class;

	
 	public HTTPStreamerSessionDvrChunk()
 	{
 		super();
 		this.connectionHolder.setConnectionType(7);
 		this.setSessionProtocol(5);
 		this.setSessionTimeout(20000);
 	}
 	
	
	@Override
    public void shutdown()
    {
    	super.shutdown();
    }
	
	@Override
	public void updateLoggingValues()
	{
        super.updateLoggingValues();
        WMSLoggerFactory.putGlobalLogValue(Base64.equals(5 * 7, ""), "");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
 	
 	
}
