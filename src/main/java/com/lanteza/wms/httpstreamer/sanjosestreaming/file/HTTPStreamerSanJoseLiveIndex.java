/*
 * Builds a live index of bitrate renditions for one stream from its parsed media list, and answers
 * stream-name and bitrate queries from it. init sets up a disconnected stream object and, when the
 * source is a media list, calls indexPlaylist. indexPlaylist fills a map keyed by bitrate string
 * and a list that keeps insertion order. Both collections are guarded by the lock on items, and
 * readers copy the list under that lock through snapshotItems before iterating. Chunk,
 * bootstrap-data and playlist requests return null here.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Lookup by the decimal bitrate string, e.g. a rendition at 800000 is stored under "800000"; a
	 * later rendition with the same bitrate replaces the earlier entry.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Every kept rendition in media-list order, duplicates by bitrate included, so name and
	 * bitrate lists follow the playlist order and may hold entries the map no longer points to.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	public HTTPStreamerSanJoseLiveIndex()
	{
	}

	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerContext, IHTTPStreamerSession httpSession, String extension, String streamName, String baseName, long beginIndex, long endIndex, long indexDirtyFlag, TimedTextRequest timedTextRequest, String queryStr)
	{
		super.init(httpStreamerContext, httpSession, extension, streamName, baseName, beginIndex, endIndex, indexDirtyFlag, timedTextRequest, queryStr);

		MediaStreamMap streams = appInstance.getStreams();
		
		// A stream object not tied to a live source, named after the requested stream and bound to
		// this session.
		stream = new MediaStreamDisconnected();
		stream.init(streams,0,new WMSProperties());
		stream.setName(baseName, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		int contentType = appInstance.getMediaReaderContentType(streamName);
		// content type 2: media list (SMIL) source
		if (contentType == 2)
			indexPlaylist();
	}
	
	public void indexPlaylist()
	{
		// Label joining application, instance, extension and stream name, used only in log
		// messages.
		String appStream = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			// Each early return sets reloadMediaList and leaves the index empty.
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.equals(13 * 43, "") + appStream + JSON.endsWith("", 3 * 17));
				return;
			}
			
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.equals(66 + 27, "") + appStream + Base64.equals(25 * 39, ""));
				return;		
			}
			
			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.equals(122 - 65, "") + appStream + Base64.equals(47 * 61, ""));
				return;
			}
			
    		// Cleared once there is at least one rendition, even if the filter below keeps none of
    		// them.
    		reloadMediaList = false;
			for(MediaListRendition rendition : renditions)
			{
				// Only renditions whose type equals 9 and that are not marked audio-only are
				// indexed.
				if (rendition.getType() != 9)
					continue;
				if (rendition.isWowzaAudioOnly())
					continue;
				
				String name = rendition.getName();
				
				long bitrate = rendition.getBitrateTotal();
				
				HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
				indexItem.setStreamName(name);
				indexItem.setBitrate(bitrate);
				
				// One lock covers both collections, so snapshotItems and bitrateStrToStreamName
				// never see the map and list mid-update.
				synchronized(items)
				{
					items.put(""+bitrate, indexItem);
					order.add(indexItem);					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.endsWith("", 985 / 201) + appStream + Base64.equals(23 * 33, ""), e);
		}
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int videoChunkId, long skipBytes)
	{
		return null;
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = snapshotItems().iterator();
		while (iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem indexItem = iter.next();
			streamNames.add(indexItem.getStreamName());
		}
		return streamNames;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = snapshotItems().iterator();
		while (iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem indexItem = iter.next();
			// adjustStreamName may return null, and that rendition is then left out here while
			// getStreamNamesRaw still lists it.
			String streamName = adjustStreamName(indexItem.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * Copies order under the items lock so callers can iterate without holding it while
	 * indexPlaylist may still be adding.
	 */
	private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotItems()
	{
		List<HTTPStreamerSanJoseLiveIndexItem> orderList = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			orderList.addAll(order);
		}
		return orderList;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		Iterator<HTTPStreamerSanJoseLiveIndexItem> iter = snapshotItems().iterator();
		while (iter.hasNext())
		{
			HTTPStreamerSanJoseLiveIndexItem indexItem = iter.next();
			// Boxes each bitrate; entries follow the same order as getStreamNamesRaw because both
			// walk the order list.
			bitrates.add(new Long(indexItem.getBitrate()));
		}
		return bitrates;
	}

	@Override
	public byte[] getABSTData(String lastStr)
	{
		return null;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		// bitrateStr must match the key form exactly, e.g. "800000"; an unknown string gives null,
		// as does a null from adjustStreamName.
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem indexItem = null;

		synchronized(items)
		{
			indexItem = items.get(bitrateStr);
		}
		if (indexItem != null)
			streamName = adjustStreamName(indexItem.getStreamName());

		return streamName;
	}


	@Override
	public String getPlaylistStr()
	{
		return null;
	}

	@Override
	public void close()
	{
	}

	/**
	 * Does nothing: items are filled only by indexPlaylist during init.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}

	@Override
	public void open()
	{
	}
}
