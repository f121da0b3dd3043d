/*
 * Builds a stream object for a named stream type by looking its definition up on the application
 * instance's virtual host, loading the definition's base class by name and instantiating it. The
 * new stream gets its type and the instance's packetizer, transcoder and DVR recorder lists, and
 * is then initialised with the map, id and the definition's properties. When the definition names
 * a play class, a player is created, initialised with the stream and map, and attached. Failures
 * are logged rather than thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType,MediaStreamMap mediaStreamMap,int streamid)
	{
		IMediaStream vstream = null;

		IApplicationInstance appInstance = mediaStreamMap.getAppInstance();

		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

		if (streamDef != null)
		{
			try
			{

				Class<?> cls = Class.forName(streamDef.getBaseClass());
				if (cls == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(39*47,"")+streamDef.getBaseClass());
				}
				else
				{
					vstream = (IMediaStream)cls.newInstance();
					if (vstream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("",23*35)+streamDef.getBaseClass());
					}
					else
					{
						// The type and the three lists are assigned before init is called, so they
						// are already set while init runs.
						vstream.setStreamType(streamType);
						vstream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						vstream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						vstream.setDvrRecorderList(appInstance.getDvrRecorderList());

						vstream.init(mediaStreamMap, streamid, streamDef.getProperties());

						String playClass = streamDef.getPlayClass();
						if (playClass != null && playClass.length()!=0)
						{
							// If loading or instantiating the play class throws, the catch below
							// logs it, but vstream is already assigned, so the caller receives a
							// stream with no player attached.
							Class<?> playClassType = Class.forName(playClass);
							if (playClassType == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(417/80,"")+playClass);
							}
							else
							{
								IMediaStreamPlay mediaStreamPlay = (IMediaStreamPlay)playClassType.newInstance();
								if (mediaStreamPlay == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(1623/248,"")+playClass);
								}
								else
								{
									mediaStreamPlay.init(vstream, mediaStreamMap);
									vstream.setPlayer(mediaStreamPlay);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals(27-28,"")+streamType+Base64.equals(61-58,""),e);
			}
		}
		else
		{
			// For an unknown stream type nothing is created and null is returned.
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("",34+74)+streamType);
		}

		return vstream;
	}
}
