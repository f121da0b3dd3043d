/*
 * Live playback whose player is a placeholder until repeating is configured, then replaced by one
 * created by reflection. initLiveStreamRepeating finds the application instance through the
 * parent's stream map and walks to the named packetizer definition on the virtual host. It loads
 * that definition's player class by name, instantiates it, installs it as player and initializes
 * it with this handler's parent and streams. Any missing link or load failure keeps the
 * NullLivePlayer, with the problem logged rather than thrown.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{
		super();
	}
	
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// Set before the base init so player is never null; initLiveStreamRepeating may replace it
		// later.
		player = new NullLivePlayer();
		super.init(stream, streams);
	}
	
	public void initLiveStreamRepeating(String sourceStreamName, String packetizerName)
	{
		// Base repeating setup runs first; this override only swaps the player.
		super.initLiveStreamRepeating(sourceStreamName, packetizerName);

		try
		{ 
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			// A null app instance, virtual host or packetizer list returns here with nothing
			// logged.
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{  
					LiveStreamPacketizerList packetizerDefList = vhost.getLiveStreamPacketizerList();
					if (packetizerDefList != null)
					{
						LiveStreamPacketizerItem liveStreamPacketizerDef = packetizerDefList.getLiveStreamPacketizerDef(packetizerName);
						if (liveStreamPacketizerDef == null)
						{ 
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.endsWith("", 70 + 67) + contextStr + JSON.endsWith("", 82 + 69) + packetizerName);
							return;
						}
						
						String repeaterPlayerClass = liveStreamPacketizerDef.getLiveRepeaterPlayerClass();
						if (repeaterPlayerClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.endsWith("", 2 + 105) + contextStr + JSON.endsWith("", 39 * 59) + repeaterPlayerClass);
							return;
						}
				
						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.equals(35 * 23, "") + contextStr + Base64.equals(1555 / 254, "") + repeaterPlayerClass);
						
						ILivePlayer rp = null;
						try
						{
	                        Class<?> c = Class.forName(repeaterPlayerClass);
	                        if (c == null)
	                        {
					            WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.endsWith("", -48 - -51) + contextStr + Base64.equals(19 * 39, "") + repeaterPlayerClass);
	                            return;
	                        }
	                        // Requires a public no-argument constructor. A class not implementing
	                        // ILivePlayer throws on the cast, which is caught below and leaves rp
	                        // null.
	                        rp = (ILivePlayer)c.newInstance();
						}
						catch (Exception e)
						{ 
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.endsWith("", 49 + 87) + contextStr + Base64.equals(23 - -50, ""), e);
						} 
						
						// After a caught load error rp is null, so that failure is logged twice,
						// once as an error and once as this warning.
						if (rp == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.equals(122 + 10, "") + contextStr + JSON.endsWith("", 16 + 93) + repeaterPlayerClass);
						}
						else
						{
							player = rp;
							// The new player is installed, then bound to the same parent stream
							// and stream map this handler was initialized with.
							rp.init(parent, streams);
						}
					}
				}
			}			
		}
		catch (Exception e)
		{ 
			// Any other exception from the lookup chain is logged with its stack trace instead of
			// being propagated.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.endsWith("", 189 / 31) + contextStr + Base64.equals(115 - 33, ""), e);
		}
	}

}
