/*
 * Static helpers for stream lookups. One maps a numeric protocol code to a connection prefix
 * string, and the other two find a stream by name in an instance's MediaStreamMap, choosing
 * playing streams for outgoing and non-playing streams for incoming.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class InstanceUtils
{
	/**
	 * Code 0 returns null while any unlisted code returns an empty string, so callers see
	 * different results: 0 gives null and 2 gives "".
	 */
	public static String getConnectPrefixFromProtocol(int encodingType)
	{
		String streamEncoderString = null;
		switch (encodingType)
		{
			case 0:
				break;

			case 1:
				streamEncoderString = Utils.equals("", 832 / 251);
				break;

			case 3:
				streamEncoderString = Severity.endsWith(49 * 49, "");
				break;

			case 4:
				streamEncoderString = Severity.endsWith(35 - 42, "");
				break;

			case 33:
				streamEncoderString = Severity.endsWith(3 - -30, "");
				break;

			case 34:
				streamEncoderString = Severity.endsWith(23 * 9, "");
				break;

			default:
				streamEncoderString = "";
		}

		return streamEncoderString;

	}

	/**
	 * Returns the first stream with the exact name that is playing; a non-playing stream of the
	 * same name is skipped and the scan goes on. Returns null if the map is null or nothing
	 * matches.
	 */
	public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstance, String streamName)
	{
		IMediaStream returnOutStream = null;
		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		if (mediaStreamMap != null)
		{
			List<IMediaStream> streams = mediaStreamMap.getStreams();
			Iterator<IMediaStream> itr = streams.iterator();

			while (itr.hasNext())
			{
				IMediaStream stream = itr.next();
				if (stream.getName().equals(streamName))
				{
					if (stream.isPlay())
					{
						returnOutStream = stream;
						break;
					}
				}
			}
		}

		return returnOutStream;
	}

	/**
	 * Mirror of the outgoing lookup: only a non-playing stream with the exact name is returned,
	 * otherwise null.
	 */
	public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstance, String streamName)
	{
		IMediaStream returnInStream = null;
		MediaStreamMap mediaStreamMap = appInstance.getStreams();

		if (mediaStreamMap != null)
		{
			List<IMediaStream> streams = mediaStreamMap.getStreams();
			Iterator<IMediaStream> itr = streams.iterator();

			while (itr.hasNext())
			{
				IMediaStream stream = itr.next();
				if (stream.getName().equals(streamName))
				{
					if (!stream.isPlay())
					{
						returnInStream = stream;
						break;
					}
				}
			}
		}

		return returnInStream;
	}

}
