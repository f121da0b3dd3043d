package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaListReaderFactory;

/**
 * Reads media lists (adaptive-bitrate renditions, e.g. SMIL) with the media list reader configured for their
 * extension, from the application instance's content folder.
 */
public class MediaListUtils
{
	/**
	 * @return true if a media list of that name and reader type can be read
	 */
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		// This parses the whole list just to answer yes or no. It costs as much as a full read,
		// and read errors are logged the same way.
		return parseMediaList(appInstance, streamName, streamExt, httpSession) != null;
	}

	/**
	 * @return the media list, or null if there is no reader for the extension or the list cannot be read
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpStreamerSession)
	{
		// A missing instance, name or extension gives null, the same result as an unreadable list,
		// rather than an exception.
		if (appInstance == null || streamName == null || streamExt == null)
			return null;
		try
		{
			IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (reader == null)
				return null;
			// Only readers derived from MediaListReaderBase are handed the instance, storage path,
			// name and session; any other reader must build its list without them.
			if (reader instanceof MediaListReaderBase)
				((MediaListReaderBase)reader).init(appInstance, null, streamExt, appInstance.getStreamStoragePath(), streamName, httpStreamerSession);
			return reader.getMediaList();
		}
		catch (Exception e)
		{
			// Failures are logged with name and extension and reported as null, so callers never
			// see the exception.
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList: " + streamName + " (" + streamExt + ")", e);
		}
		return null;
	}
}
