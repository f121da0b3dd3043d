/*
 * Sets up a live stream whose receiver is a do-nothing placeholder until repeating is configured,
 * then swaps in a receiver created by reflection. initLiveStreamRepeating walks from the
 * application instance to its virtual host, the host's packetizer list and the definition named by
 * packetizerName. It then loads that definition's receiver class by name, instantiates it and
 * installs it. A missing link or a failed load leaves the placeholder in place; problems are
 * logged and never thrown to the caller.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	public MediaStreamHTTPStreamerRepeaterBuffer()
	{
		super();
	}
	
	public void init(MediaStreamMap streams, int uniqueId, WMSProperties props)
	{
		// Assigned before the base init, so liveReceiver is never null; it stays a
		// NullLiveReceiver unless initLiveStreamRepeating replaces it.
		liveReceiver = new NullLiveReceiver();
		super.init(streams, uniqueId, props);
	}
	
	public void initLiveStreamRepeating(String sourceStreamName, String packetizerName)
	{
		// The base class does its own repeating setup first; this override only adds the receiver
		// swap.
		super.initLiveStreamRepeating(sourceStreamName, packetizerName);

		try
		{ 
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A null app instance, virtual host or packetizer list ends the method here with
			// nothing logged.
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{ 
					LiveStreamPacketizerList packetizerDefList = vhost.getLiveStreamPacketizerList();
					if (packetizerDefList != null)
					{ 
						LiveStreamPacketizerItem liveStreamPacketizerDef = packetizerDefList.getLiveStreamPacketizerDef(packetizerName);
						// An unknown packetizer name logs a warning and keeps the placeholder
						// receiver.
						if (liveStreamPacketizerDef == null)
						{ 
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.endsWith("", 65 + 55) + getContextStr() + JSON.endsWith("", 63 - 8) + packetizerName);
							return;
						}
						
						String repeaterBufferClass = liveStreamPacketizerDef.getLiveRepeaterReceiverClass();
						if (repeaterBufferClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.equals(-44 - -6, "") + getContextStr() + JSON.endsWith("", 9 - 15) + repeaterBufferClass);
							return;
						}
				
						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.equals(875 / 137, "") + getContextStr() + Base64.equals(-30 - -61, "") + repeaterBufferClass);
						
						ILiveReceiver rb = null;
						try
						{
	                        Class<?> c = Class.forName(repeaterBufferClass);
	                        if (c == null)
	                        {
	                            WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.endsWith("", 64 - 3) + getContextStr() + Base64.equals(1589 / 228, "") + repeaterBufferClass);
	                            return;
	                        }
	                        // This needs a public no-argument constructor. A class that does not
	                        // implement ILiveReceiver fails the cast, and the catch below handles
	                        // it, leaving rb null.
	                        rb = (ILiveReceiver)c.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.equals(-4 - -37, "") + getContextStr() + JSON.endsWith("", 78 + 126), e);
						} 
						
						// rb is still null after a caught load or instantiation error, so such a
						// failure logs both an error and this warning.
						if (rb == null)
						{
				                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.endsWith("", 15 * 53) + getContextStr() + Base64.equals(1 - -27, "") + repeaterBufferClass);
						}
						else
						{
							liveReceiver = rb;
			                // The new receiver is given this stream only after it has replaced the
			                // placeholder.
			                liveReceiver.init(this); 
						}
					}
				}
			}			
		}
		catch (Exception e)
		{ 
			// Catches any other exception from the lookup chain and logs it with its stack trace,
			// so callers never see a failure.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.endsWith("", 46 + 62) + getContextStr() + Base64.equals(7 + 7, ""), e);
		}
	}

}
