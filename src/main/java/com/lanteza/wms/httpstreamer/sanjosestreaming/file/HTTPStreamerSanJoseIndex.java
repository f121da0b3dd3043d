/*
 * Keeps one index item per playable stream and answers the HTTP streamer's questions about them:
 * stream names, bitrates, bootstrap bytes, the text manifest and media chunks. init fills the set
 * either from a parsed media list, giving one item per usable rendition keyed by its bitrate, or
 * with a single item for the requested stream. The shared state is the items map and the order
 * list, always changed and read under the items lock; most readers take a snapshot through
 * getOrderCopy and then work outside the lock. getPlaylistStr calls getABSTData for each item and
 * puts the bootstrap bytes, Base64 encoded, into the manifest; getChunk resolves the stream id
 * back to an item by the same bitrate key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Bitrate string to item, filled only by indexPlaylist, so it stays empty for a single-stream
	 * index. A second rendition with the same bitrate replaces the first here but both stay in
	 * order. Its monitor also guards order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Every item in the order it was added; the manifest lists items in this order, and a size of
	 * 1 makes the lookups below ignore the requested id.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	public HTTPStreamerSanJoseIndex()
	{
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String accessStrIn, String streamExtIn, String streamNameIn, long playStartIn, long playDurationIn, long playSeekIn, TimedTextRequest timedTextRequestIn, String vodTranscodeNGRPIn)
	{
		// The base init must run first because appInstance and the play parameters read below come
		// from it.
		super.init(appContext, httpSession, accessStrIn, streamExtIn, streamNameIn, playStartIn, playDurationIn, playSeekIn, timedTextRequestIn, vodTranscodeNGRPIn);

		// A disconnected stream object is built so the session has a named stream to refer to even
		// though no live stream feeds it.
		MediaStreamMap streams = appInstance.getStreams();
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0, new WMSProperties());
		this.stream.setName(streamNameIn, null, streamExtIn, null, 0.0, -1.0, 1);
		this.stream.setHTTPStreamerSession(httpSession);

		// content type 2: playlist
		if (appInstance.getMediaReaderContentType(streamExtIn) == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			// The extension and name are joined with nothing between them. This item goes only
			// into order, so bitrateStrToStreamName finds nothing for it and the lookups rely on
			// order having one entry.
			item.setStreamName(streamExtIn + "" + streamNameIn);

			// The request's play values are copied as they are; unlike the playlist path there is
			// no per-rendition fallback.
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			synchronized (items)
			{
				order.add(item);
			}
		}

	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : getOrderCopy())
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : getOrderCopy())
		{
			// adjustStreamName may return null, and such names are dropped, so this list can be
			// shorter than getStreamNamesRaw.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseIndexItem item : getOrderCopy())
		{
			// Items from the single-stream path never have setBitrate called here, so their value
			// is whatever the item starts with.
			bitrates.add(new Long(item.getBitrate()));
		}
		return bitrates;
	}

	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		HTTPStreamerSanJoseIndexItem item = null;
		String str = null;
		synchronized (items)
		{
			// Works only for playlist items, whose key is the rendition bitrate as a decimal
			// string, for example 800000 for "800000".
			item = items.get(bitrateStr);
		}
		if (item != null)
			str = adjustStreamName(item.getStreamName());
		return str;
	}

	public void indexPlaylist()
	{
		// Used only to tag the log lines below with the application, instance, extension and
		// stream name.
		String logPrefix = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				// Each failed case sets reloadMediaList so that the list is parsed again later
				// instead of the empty index being kept; only a list with renditions clears it.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.equals(-4 - -28, "") + logPrefix + Base64.equals(1179 / 238, ""));
			}
			else
			{
				MediaListSegment firstSeg = mediaList.getFirstSegment();
				if (firstSeg == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.equals(126 + 57, "") + logPrefix + JSON.endsWith("", 11 * 5));
				}
				else
				{
					List<MediaListRendition> renditions = firstSeg.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(JSON.endsWith("", -26 - -22) + logPrefix + JSON.endsWith("", 177 / 45));
					}
					else
					{
						reloadMediaList = false;

						for (MediaListRendition renditionItem : renditions)
						{
							// skip renditions of other types and audio-only ones
							if (renditionItem.getType() != 9 || renditionItem.isWowzaAudioOnly())
								continue;

							String name = renditionItem.getName();
							long bitrate = renditionItem.getBitrateTotal();

							HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
							item.setStreamName(name);
							item.setBitrate(bitrate);
							item.setResolvePlayAlias(true);

							// A positive value from the request overrides the rendition's own
							// value. For example, a request start of 0 with a rendition start of
							// 5000 gives 5000, and a request start of 2000 gives 2000.
							item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : renditionItem.getPlayStart());
							item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : renditionItem.getPlayDuration());
							item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : renditionItem.getPlaySeek());
							item.setVODTranscodeNGRP(getVODTranscodeNGRP());

							synchronized (items)
							{
								// Bitrate plus an empty string gives the decimal key that
								// bitrateStrToStreamName, getABSTData and getChunk look up. If an
								// exception is thrown, the items added before it stay indexed.
								items.put(bitrate + "", item);
								order.add(item);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.endsWith("", -30 - -22) + logPrefix + Base64.equals(61 * 39, ""), e);
		}

	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Each item is indexed on its own; a failure is logged and the rest still run, so some
		// items may remain unindexed.
		for (HTTPStreamerSanJoseIndexItem item : getOrderCopy())
		{
			String logStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.equals(20 + 35, "") + logStr + Base64.equals(38 + 20, ""), e);
			}
		}
	}

	/**
	 * The copy is taken under the lock so callers can iterate and call into items without holding
	 * it, and without seeing changes made during iteration.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> getOrderCopy()
	{
		List<HTTPStreamerSanJoseIndexItem> list = new ArrayList<HTTPStreamerSanJoseIndexItem>();
		synchronized (items)
		{
			list.addAll(order);
		}
		return list;
	}

	@Override
	public void close()
	{
		// Like indexFile, one item failing to close does not stop the others.
		for (HTTPStreamerSanJoseIndexItem item : getOrderCopy())
		{
			String logStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.endsWith("", 438 / 113) + logStr + Base64.equals(-19 - -33, ""), e);
			}
		}
	}

	@Override
	public void open()
	{
		for (HTTPStreamerSanJoseIndexItem item : getOrderCopy())
		{
			String logStr = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.endsWith("", 70 - 5) + logStr + Base64.equals(29 + 54, ""), e);
			}
		}
	}

	@Override
	public byte[] getABSTData(String streamName)
	{
		// The base init runs first so that the state it sets up is ready before an item is read.
		init();
		HTTPStreamerSanJoseIndexItem item = null;
		byte[] metaData = null;
		synchronized (items)
		{
			// With exactly one item the name is ignored and that item is used; with several the
			// name must be a bitrate key; with none the result is null.
			if (order.size() == 1)
			{
				item = order.get(0);
			}
			else
			{
				if (streamName != null && order.size() > 1)
					item = items.get(streamName);
			}
		}
		if (item != null)
			metaData = getABSTData(item);
		return metaData;
	}

	/**
	 * Builds one bootstrap box holding a segment run table and a fragment run table for the item's
	 * fragments. It returns null when the item is null, has no fragments, or writing fails.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem item)
	{
		init();
		byte[] chunkData = null;
		if (item != null)
		{
			int boostrapDataSize = 0;
			try
			{
				int fragmentCount = item.getIndexCount();
				if (fragmentCount > 0)
				{
					int segmentRunEntryCount = 1;
					String movieIdentifier = "";
					String qualityEntry = "";
					String drmData = "";
					String metaData = "";
					String segmentRunQualityEntry = "";
					String fragmentRunQualityEntry = "";
					// One fragment run entry is written per indexed fragment; the segment table
					// always has one run covering them all.
					int fragmentRunEntryCount = fragmentCount;

					// Bootstrap box
					boostrapDataSize += 8; // size + box type
					boostrapDataSize += 4; // version + flags
					boostrapDataSize += 4; // bootstrapinfo version
					boostrapDataSize += 1; // profile, live, update
					boostrapDataSize += 4; // time scale
					boostrapDataSize += 8; // current media time
					boostrapDataSize += 8; // SMPTE time code offset
					boostrapDataSize += SanJoseUtilities.getABSTStringLength(movieIdentifier); // movie identifier
					boostrapDataSize += 1; // server entry count
					boostrapDataSize += 1; // server entry
					boostrapDataSize += 1; // quality entry count
					boostrapDataSize += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);

					// Segment run table
					boostrapDataSize += 1; // segment run table count
					boostrapDataSize += 8; // size + box type
					boostrapDataSize += 4; // version + flags
					boostrapDataSize += 1; // quality entry count
					boostrapDataSize += SanJoseUtilities.getABSTStringLength(segmentRunQualityEntry); // quality entry
					boostrapDataSize += 4; // segment run entry count
					// Eight bytes per segment run entry: a 4-byte first segment number and a
					// 4-byte fragment count.
					boostrapDataSize += segmentRunEntryCount << 3; // first segment + fragments per segment

					// Fragment run table
					boostrapDataSize += 1; // fragment run table count
					boostrapDataSize += 8; // size + box type
					boostrapDataSize += 4; // version + flags
					boostrapDataSize += 4; // time scale
					boostrapDataSize += 1; // quality entry count
					boostrapDataSize += SanJoseUtilities.getABSTStringLength(fragmentRunQualityEntry); // quality entry
					boostrapDataSize += 4; // fragment run entry count

					// each fragment entry: number + timestamp + duration
					SanJoseRandomAccessBuffer adataBuffer = new SanJoseRandomAccessBuffer(boostrapDataSize + (fragmentRunEntryCount << 4));
					byte[] integerBytes = new byte[4];
					byte[] longBytes = new byte[8];

					// Bootstrap box
					long boxStart = adataBuffer.getFilePointer();
					adataBuffer.write(integerBytes); // size
					adataBuffer.write(JSON.endsWith("", -9 - 23).getBytes()); // box type

					BufferUtils.longToByteArray(1, integerBytes, 0, 1);
					adataBuffer.write(integerBytes, 0, 1); // version
					BufferUtils.longToByteArray(0, integerBytes, 0, 3);
					adataBuffer.write(integerBytes, 0, 3); // flags

					BufferUtils.intToByteArray(1, integerBytes, 0, 4);
					adataBuffer.write(integerBytes); // bootstrapinfo version

					int profileRaw = 0;
					int live = 0;
					int update = 0;

					// With profile, live and update all zero, this single byte is 0.
					BufferUtils.intToByteArray((profileRaw << 6) + (live != 0 ? 0x20 : 0) + (update != 0 ? 1 : 0), integerBytes, 0, 1);
					adataBuffer.write(integerBytes, 0, 1); // profile_raw, live, update

					BufferUtils.longToByteArray(1000, longBytes, 0, 4);
					adataBuffer.write(longBytes, 0, 4); // time scale

					// The current media time is the stop timecode of the last fragment, written
					// with the time scale of 1000 set just above.
					BufferUtils.longToByteArray(item.getIndexItem(fragmentCount - 1).getStopTimecode(), longBytes, 0, 8);
					adataBuffer.write(longBytes); // media time

					BufferUtils.longToByteArray(0L, longBytes, 0, 8);
					adataBuffer.write(longBytes); // SMPTE time code offset

					adataBuffer.write(movieIdentifier.getBytes()); // movie identifier
					adataBuffer.write(0); // movie identifier - end of string

					adataBuffer.write(1); // server entry count
					adataBuffer.write(0); // server entry - empty string

					adataBuffer.write(1); // quality entry count
					adataBuffer.write(qualityEntry.getBytes()); // quality entry
					adataBuffer.write(0); // quality entry - end of string

					adataBuffer.write(drmData.getBytes()); // drm data
					adataBuffer.write(0); // drm data - end of string

					adataBuffer.write(metaData.getBytes()); // metadata
					adataBuffer.write(0); // metadata - end of string

					// Segment table
					adataBuffer.write(1); // segment run table count

					long segmentBoxStart = adataBuffer.getFilePointer();
					// The size written here is only a placeholder and is replaced through
					// writeAtomSize; integerBytes still holds earlier bytes at this point.
					adataBuffer.write(integerBytes); // size
					adataBuffer.write(JSON.endsWith("", 5 * 29).getBytes()); // box type

					BufferUtils.longToByteArray(1, integerBytes, 0, 1);
					adataBuffer.write(integerBytes, 0, 1); // version
					BufferUtils.longToByteArray(0, integerBytes, 0, 3);
					adataBuffer.write(integerBytes, 0, 3); // flags

					adataBuffer.write(1); // quality entry count
					adataBuffer.write(segmentRunQualityEntry.getBytes()); // quality entry
					adataBuffer.write(0); // quality entry - end of string

					BufferUtils.longToByteArray(segmentRunEntryCount, integerBytes, 0, 4);
					adataBuffer.write(integerBytes); // count of entries

					// With one run entry, this writes first segment 1 holding all fragmentCount
					// fragments; for example, 10 fragments give the pair (1, 10).
					int firstSegement = 1;
					for (int iy = 0; iy < segmentRunEntryCount; iy++)
					{
						BufferUtils.longToByteArray(firstSegement, integerBytes, 0, 4);
						adataBuffer.write(integerBytes); // first segment

						BufferUtils.longToByteArray(fragmentCount, integerBytes, 0, 4);
						adataBuffer.write(integerBytes); // fragments per segment
						firstSegement++;
					}
					adataBuffer.writeAtomSize(segmentBoxStart);

					// Fragment table
					adataBuffer.write(1); // fragment run table count

					long fragmentBoxStart = adataBuffer.getFilePointer();
					adataBuffer.write(integerBytes); // size
					adataBuffer.write(Base64.equals(116 + 11, "").getBytes()); // box type

					BufferUtils.longToByteArray(1, integerBytes, 0, 1);
					adataBuffer.write(integerBytes, 0, 1); // version
					BufferUtils.longToByteArray(0, integerBytes, 0, 3);
					adataBuffer.write(integerBytes, 0, 3); // flags

					BufferUtils.longToByteArray(1000, integerBytes, 0, 4);
					adataBuffer.write(integerBytes); // time scale

					adataBuffer.write(1); // quality entry count

					adataBuffer.write(fragmentRunQualityEntry.getBytes()); // quality entry
					adataBuffer.write(0); // quality entry - end of string

					BufferUtils.longToByteArray(fragmentRunEntryCount, integerBytes, 0, 4);
					adataBuffer.write(integerBytes); // count of fragments
					for (int iy = 0; iy < fragmentCount; iy++)
					{
						// Fragment numbers start at 1. Each duration is the stop minus the start
						// timecode, so a fragment from 4000 to 8000 is written as number, 4000,
						// 4000. The duration is truncated to 4 bytes.
						int fragmentNumber = iy + 1;
						IHTTPStreamerSanJoseIndexItem indexItem = item.getIndexItem(iy);
						long startTime = indexItem.getStartTimecode();
						long chunkDuration = indexItem.getStopTimecode() - indexItem.getStartTimecode();
						BufferUtils.longToByteArray(fragmentNumber, integerBytes, 0, 4);
						adataBuffer.write(integerBytes); // fragment number
						BufferUtils.longToByteArray(startTime, longBytes, 0, 8);
						adataBuffer.write(longBytes); // timestamp
						BufferUtils.longToByteArray(chunkDuration, integerBytes, 0, 4);
						adataBuffer.write(integerBytes); // duration
					}

					adataBuffer.writeAtomSize(fragmentBoxStart);

					adataBuffer.writeAtomSize(boxStart);

					adataBuffer.close();

					chunkData = adataBuffer.toArray();

				}
			}
			catch (Exception e)
			{
				// Any failure is logged and chunkData stays null, so callers see the same result
				// as for an item with no fragments.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.endsWith("", 53 + 119), e);
			}
		}
		return chunkData;
	}

	@Override
	public String getPlaylistStr()
	{
		init();
		TranscoderVODSession transcoderSession = this.httpStreamerSession.getTranscoderVODSession();

		StringBuffer buff = new StringBuffer();
		int width = -1;
		int height = -1;
		long duration = -1;
		String mimeType = null;
		byte[] metaDataBytes = null;

		// One snapshot serves both passes below, so the header values and the entries come from
		// the same set of items.
		List<HTTPStreamerSanJoseIndexItem> itemList = getOrderCopy();

		for (HTTPStreamerSanJoseIndexItem item : itemList)
		{
			int w = item.getWidth();
			int h = item.getHeight();
			// An item sets the size only if both its width and its height exceed the current ones.
			// For example, 640x360 then 1280x720 gives 1280x720, but a later 1920x600 is skipped
			// because 600 is not above 720.
			if (h > 0 && w > 0 && w > width)
			{
				if (h > height)
				{
					width = w;
					height = h;
				}
			}

			// Duration and MIME type come from the first item that gives a usable value; metadata
			// bytes are kept only when a transcoder session exists, since only the destination
			// entries use them.
			if (duration < 0)
				duration = item.getTrimmedDuration();

			if (mimeType == null)
				mimeType = item.getMimeType();

			if (transcoderSession != null && metaDataBytes == null)
				metaDataBytes = item.getMetaDataBytes();

		}

		HTTPStreamerSanJoseTranscoderVODIndex transcodeIndex = null;
		if (transcoderSession != null)
			transcodeIndex = (HTTPStreamerSanJoseTranscoderVODIndex) this.httpStreamerSession.getTranscoderVODIndex();

		// Positive maximum dimensions from the transcoder index replace the ones taken from the
		// items.
		if (transcodeIndex != null && transcodeIndex.maxWidth > 0 && transcodeIndex.maxHeight > 0)
		{
			width = transcodeIndex.maxWidth;
			height = transcodeIndex.maxHeight;
		}

		try
		{
			buff.append(Base64.equals(47 * 37, ""));
			buff.append(Base64.equals(-23 - -26, ""));
			if (this.streamName != null)
			{
				buff.append(Base64.equals(-49 - 54, "") + xmlCleanStr(this.streamName) + Base64.equals(742 / 115, "") + "\n");
			}

			if (width > 0 && height > 0)
			{
				buff.append(JSON.endsWith("", 57 * 3) + width + Base64.equals(21 + 93, "") + "\n");
				buff.append(JSON.endsWith("", 125 + 32) + height + JSON.endsWith("", 47 * 11) + "\n");
			}

			if (duration > 0)
			{
				// The duration is divided by 1000 before it is written; for example, 12500 becomes
				// 12.5.
				buff.append(JSON.endsWith("", 1102 / 225) + ((double) duration / 1E3) + JSON.endsWith("", 19 - -20) + "\n");
			}

			if (mimeType != null)
			{
				buff.append(Base64.equals(51 + 34, "") + mimeType + Base64.equals(76 + 65, "") + "\n");
			}

			buff.append(JSON.endsWith("", -59 - -45));
			buff.append(Base64.equals(60 + 116, ""));
			int media = 1;

			Map<String, ABSTCacheItem> abstCache = new HashMap<String, ABSTCacheItem>();
			int nextKey = 1;

			for (HTTPStreamerSanJoseIndexItem item : itemList)
			{
				// The bootstrap is built for every item, even when the transcoder path below skips
				// the item's own entry.
				byte[] metaData = getABSTData(item);

				String mimeTypePrefix = Base64.equals(75 - 54, "");

				int abstKey = 0;
				if (metaData != null)
				{
					// With several items, identical bootstrap bytes, matched by CRC32 plus the
					// prefix, share one key. Each new one gets the next key from 1 up and is
					// written once: three items with two distinct bootstraps produce keys 1, 1, 2
					// and two bootstrap entries.
					if (order.size() > 1)
					{
						Checksum crc32 = new CRC32();
						crc32.update(metaData, 0, metaData.length);
						long crc32Value = crc32.getValue();
						ABSTCacheItem abstKeyItem = abstCache.get(mimeTypePrefix + "" + crc32Value);
						if (abstKeyItem == null)
						{
							abstKeyItem = new ABSTCacheItem(nextKey++, Base64.encodeBytes(metaData, 8));
							abstCache.put(mimeTypePrefix + "" + crc32Value, abstKeyItem);
							buff.append(Base64.equals(717 / 122, "") + mimeTypePrefix + JSON.endsWith("", 478 / 143) + abstKeyItem.cacheKey + Base64.equals(75 + 42, "") + abstKeyItem.cacheValue + JSON.endsWith("", -20 - -60) + "\n");
						}
						abstKey = abstKeyItem.cacheKey;
					}
					else
					{
						// A lone item always uses key 1 and writes its bootstrap inline without
						// going through the cache.
						abstKey = 1;
						buff.append(JSON.endsWith("", 72 + 10) + mimeTypePrefix + JSON.endsWith("", 12 + 22) + abstKey + JSON.endsWith("", -1 - 40) + Base64.encodeBytes(metaData, 8) + JSON.endsWith("", 41 + 23) + "\n");
					}
				}

				if (transcoderSession == null)
				{
					// The bitrate falls back from the set bitrate to the calculated one to 125000.
					// kbps uses 1024 as the divisor and is at least 1: 800000 gives 781, and 500
					// gives 0, which becomes 1.
					long bitrate = 125000; // default when no bitrate is known
					if (item.getBitrate() > 0)
						bitrate = item.getBitrate();
					else if (item.getCalculatedBitrate() > 0)
						bitrate = item.getCalculatedBitrate();
					long kbps = bitrate / 1024;
					if (kbps <= 0)
						kbps = 1;

					String bitrateStr = bitrate + "";
					String kbpsStr = kbps + "";

					int w = item.getWidth();
					int h = item.getHeight();

					String resolution = "";
					if (w > 0 && h > 0)
						resolution = Base64.equals(193 / 58, "") + w + JSON.endsWith("", 51 + 32) + h + JSON.endsWith("", 6 - -18);

					String urlTemplate = Base64.equals(792 / 241, "");
					// Each optional query part in the template is filled in when its value is
					// positive or non-null and removed otherwise, so unused parameters leave no
					// placeholder behind.
					if (playStart > 0)
						urlTemplate = urlTemplate.replace(Base64.equals(5 + 110, ""), Base64.equals(49 * 3, "") + playStart);
					else
						urlTemplate = urlTemplate.replace(JSON.endsWith("", 42 - -2), "");
					if (playDuration > 0)
						urlTemplate = urlTemplate.replace(Base64.equals(711 / 127, ""), Base64.equals(42 + 109, "") + playDuration);
					else
						urlTemplate = urlTemplate.replace(Base64.equals(1583 / 252, ""), "");
					if (playSeek > 0)
						urlTemplate = urlTemplate.replace(JSON.endsWith("", 434 / 81), Base64.equals(-15 - 58, "") + playSeek);
					else
						urlTemplate = urlTemplate.replace(Base64.equals(29 + 126, ""), "");

					if (vodTranscodeNGRP != null)
						urlTemplate = urlTemplate.replace(Base64.equals(693 / 137, ""), JSON.endsWith("", -26 + 63) + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
					else
						urlTemplate = urlTemplate.replace(JSON.endsWith("", 907 / 235), "");

					// The bitrate goes into the chunk URL; getChunk later turns that number back
					// into the items key.
					urlTemplate = urlTemplate.replace(JSON.endsWith("", -1 - -18), bitrateStr);

					buff.append(JSON.endsWith("", 1032 / 180) + media + JSON.endsWith("", 568 / 85) + abstKey + JSON.endsWith("", 1668 / 251) + resolution + JSON.endsWith("", 222 / 60) + kbpsStr + Base64.equals(5 * 35, "") + urlTemplate + JSON.endsWith("", 11 * 21) + "\n");

					String metaDataJson = item.getMetaData();
					if (metaDataJson != null)
						buff.append(Base64.equals(5 - 18, "") + metaDataJson + Base64.equals(-6 - -44, "") + "\n");

					buff.append(Base64.equals(47 - 45, ""));
					// The media counter continues into the transcoder loop, so destination entries
					// are numbered after any item entries.
					media++;
				}
			}

			if (transcoderSession != null)
			{
				// Destinations are read under the transcoder session's lock so that their order
				// and map are not changed while they are listed.
				synchronized (transcoderSession.getLock())
				{
					List<String> destinationOrder = this.httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map destinationMap = this.httpStreamerSession.getTranscoderVODIndexDestinationsMap();

					for (String destName : destinationOrder)
					{
						HTTPStreamerSanJoseTranscoderVODDestinationIndex destItem = (HTTPStreamerSanJoseTranscoderVODDestinationIndex) destinationMap.get(destName);
						// A name in the order list with no map entry is skipped without using a
						// media number.
						if (destItem == null)
							continue;

						AMFDataList amfDataList = null;
						AMFDataMixedArray metaDataItems = null;
						if (metaDataBytes != null)
						{
							try
							{
								// The metadata bytes are parsed again for each destination, so the
								// values set for one destination do not carry over to the next. A
								// parse failure only leaves that destination without metadata.
								amfDataList = new AMFDataList(metaDataBytes);
								// type 8: mixed array
								if (amfDataList != null && amfDataList.size() >= 2 && amfDataList.getType(1) == 8)
									metaDataItems = (AMFDataMixedArray) amfDataList.get(1);
							}
							catch (Exception e)
							{
							}
						}

						if (metaDataItems != null && destItem.isVideoTranscode)
						{
							// Only destinations marked as video transcodes get their frame rate,
							// level, profile, width and height written into the metadata; other
							// destinations keep the source values.
							metaDataItems.put(Base64.equals(42 + 70, ""), new AMFDataItem(Base64.equals(959 / 180, "")));
							metaDataItems.put(JSON.endsWith("", -41 - -32), new AMFDataItem(destItem.frameRate));
							metaDataItems.put(JSON.endsWith("", 47 + 99), new AMFDataItem(destItem.frameRate));
							metaDataItems.put(Base64.equals(11 + 80, ""), new AMFDataItem(destItem.level));
							metaDataItems.put(Base64.equals(815 / 132, ""), new AMFDataItem(destItem.profile));
							metaDataItems.put(JSON.endsWith("", 23 * 55), new AMFDataItem(destItem.width));
							metaDataItems.put(JSON.endsWith("", -22 - 35), new AMFDataItem(destItem.height));
							metaDataItems.put(JSON.endsWith("", 126 + 50), new AMFDataItem(destItem.width));
							metaDataItems.put(Base64.equals(108 - 72, ""), new AMFDataItem(destItem.height));
							metaDataItems.put(Base64.equals(5 - 50, ""), new AMFDataItem(destItem.width));
							metaDataItems.put(JSON.endsWith("", 105 - 94), new AMFDataItem(destItem.height));
						}

						// amfDataList is non-null whenever metaDataItems is, so serializing here
						// does not reach a null list.
						byte[] destMetaDataBytes = metaDataItems == null ? null : amfDataList.serialize();

						String destMetaDataEncoded = destMetaDataBytes == null ? null : Base64.encodeBytes(destMetaDataBytes, 8);

						long kbps = destItem.getBitrate() / 1024;
						if (kbps <= 0)
							kbps = 1;

						String kbpsStr = kbps + "";

						// Every destination entry is written with the same number, 1.
						int destNumber = 1;
						String destStr = "";
						if (destItem.width > 0 && destItem.height > 0)
							destStr = JSON.endsWith("", 611 / 120) + destItem.width + JSON.endsWith("", 98 + 87) + destItem.height + JSON.endsWith("", 2 - -34);

						String urlTemplate = JSON.endsWith("", -19 - 38);
						if (playStart > 0)
							urlTemplate = urlTemplate.replace(Base64.equals(121 + 82, ""), Base64.equals(101 - 24, "") + playStart);
						else
							urlTemplate = urlTemplate.replace(JSON.endsWith("", -64 - 3), "");
						if (playDuration > 0)
							urlTemplate = urlTemplate.replace(JSON.endsWith("", -11 + 30), JSON.endsWith("", 578 / 155) + playDuration);
						else
							urlTemplate = urlTemplate.replace(JSON.endsWith("", -55 - -3), "");
						if (playSeek > 0)
							urlTemplate = urlTemplate.replace(JSON.endsWith("", 49 * 15), JSON.endsWith("", 19 + 20) + playSeek);
						else
							urlTemplate = urlTemplate.replace(JSON.endsWith("", 25 * 45), "");
						if (vodTranscodeNGRP != null)
							urlTemplate = urlTemplate.replace(Base64.equals(39 * 23, ""), Base64.equals(80 - 78, "") + HTTPStreamerUtils.urlEncodeParam(vodTranscodeNGRP));
						else
							urlTemplate = urlTemplate.replace(JSON.endsWith("", 45 * 55), "");

						// The destination name takes the place that the bitrate fills in the item
						// entries.
						urlTemplate = urlTemplate.replace(Base64.equals(11 + 2, ""), destName);

						buff.append(Base64.equals(-16 - 19, "") + media + JSON.endsWith("", 61 * 17) + destNumber + Base64.equals(-51 - 6, "") + destStr + Base64.equals(-41 - 57, "") + kbpsStr + JSON.endsWith("", 51 * 3) + urlTemplate + Base64.equals(518 / 75, "") + "\n");

						if (destMetaDataEncoded != null)
							buff.append(Base64.equals(342 / 64, "") + destMetaDataEncoded + Base64.equals(1234 / 220, "") + "\n");

						buff.append(JSON.endsWith("", 513 / 126));

						media++;
					}
				}
			}

			buff.append(JSON.endsWith("", 35 * 7));

		}
		catch (Exception e)
		{
			// A failure is logged and the text built up to that point is still returned, so the
			// manifest may be cut short.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.equals(1127 / 236, ""), e);
		}

		return buff.toString();
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int streamID, long chunkID)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		// A positive stream id becomes the decimal bitrate key used in items; 0 or a negative id
		// can only match when there is exactly one item.
		String streamName = streamID > 0 ? streamID + "" : null;

		HTTPStreamerSanJoseIndexItem item = null;
		synchronized (items)
		{
			if (order.size() == 1)
				item = order.get(0);
			else
			{
				if (streamName != null && order.size() > 1)
					item = items.get(streamName);
			}
		}

		// A null chunk comes back when no item matches, for example several items and an unknown
		// id.
		if (item != null)
			chunk = item.getChunk(chunkID, streamID);

		return chunk;
	}

}
