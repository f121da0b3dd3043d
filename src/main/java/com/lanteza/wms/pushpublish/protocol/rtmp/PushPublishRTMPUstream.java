/*
 * Adds a ping reply to the profile handler: when enabled, which is the default, internalConnect
 * registers a callback on the session's net connection. The callback answers each incoming call by
 * calling a method back on that connection with the destination stream name. callConnect clears
 * callbackRegistered and internalConnect sets it when registering, so the callback is added once
 * until callConnect runs again. load reads one extra key that can switch the feature off.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.mina.common.IoSession;

public class PushPublishRTMPUstream extends PushPublishRTMPProfileHandler
{
	public final static Class<PushPublishRTMPUstream> CLASS = PushPublishRTMPUstream.class;
	public final static String CLASSNAME = "";

	/**
	 * Starts true; load replaces it only when the profile supplies the key.
	 */
	boolean useUstreamPingPong = true;
	boolean callbackRegistered = false;


	public boolean isUseUstreamPingPong()
	{
		return useUstreamPingPong;
	}

	/**
	 * With stream debugging on, this dereferences appInstance for the log line, so appInstance
	 * must already be set.
	 */
	public void setUseUstreamPingPong(boolean useUstreamPingPong)
	{
		this.useUstreamPingPong = useUstreamPingPong;
	
		if(this.pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.equals(6, "")+useUstreamPingPong+Base64.equals(58, "")+appInstance.getContextStr());
		
	}

	public PushPublishRTMPUstream() throws LicensingException
	{
		
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String action, IMediaStream stream, HashMap<String,String> properties, HashMap<String,String> formatProperties, boolean restartOnError)
	{	
		super.init(appInstance, action, stream, properties, formatProperties, restartOnError);
	}	
	
	@Override
	public void load(HashMap<String,String> props)
	{
		super.load(props);
		// A missing key keeps the default of true; any text other than "true" (any case) disables
		// the reply.
		String useUstreamPingPongStr = PushPublishUtils.removeMapString(props, JSON.endsWith("",190));
        if (useUstreamPingPongStr != null)
        	setUseUstreamPingPong(Boolean.parseBoolean(useUstreamPingPongStr));
	}
	

	@Override
	protected IoSession internalConnect(final PushPublishRTMPNetConnectionSession as3) {	

		IoSession originSession = null;
		
		if(this.pushPublishStreamDebug)
		{	
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("",187)+useUstreamPingPong+JSON.endsWith("",-15)+appInstance.getContextStr());
		}
		
		// The flag is set before registering, so a later internalConnect in the same cycle skips
		// registration.
		if(this.useUstreamPingPong && !this.callbackRegistered)
		{
			if(this.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("",315)+appInstance.getContextStr());
			
			//register the ping callback once per connect
			this.callbackRegistered = true;
			as3.getNetConnection().registerCallback(Base64.equals(1147, ""), new UstreamPing(as3));
		}
		
		// The parent's internalConnect makes the connection; this override only adds the callback
		// first.
		originSession = super.internalConnect(as3);
		return originSession;
	}

	
	/**
	 * NetConnection callback
	 */
	class UstreamPing extends ModuleBase implements INetConnectionCallback {
		
		PushPublishRTMPNetConnectionSession as3 = null;
		
		public UstreamPing(PushPublishRTMPNetConnectionSession as3) {
			this.as3 = as3;
		}
		
		/**
		 * Ignores the request parameters and replies on the same connection with null as the
		 * second argument and dstStreamName as the only parameter.
		 */
		public void onCallback(INetConnection conn, RequestFunction request, AMFDataList parameters) {	
			if(pushPublishStreamDebug)
			{	
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("",158)+appInstance.getContextStr());
			}
			conn.call(Base64.equals(4, ""), null, new Object[]{dstStreamName});
		}
	}
	
	/**
	 * Clearing the flag here lets the next internalConnect register the callback on the new
	 * session.
	 */
	@Override
	protected void callConnect(final PushPublishRTMPNetConnectionSession as3, final String tcUrl) 
	{
		//reset on connect so that new session registers callback
		this.callbackRegistered = false;
		super.callConnect(as3, tcUrl);
	}
}
