/*
 * Holds the description of one live MPEG-DASH stream (its video and audio properties, play range,
 * encryption info and a list of index items) and passes every request for init or media chunks to
 * the live packetizer attached to it. Callers fill in the properties through the setters and
 * attach a packetizer with setLivePacketizer. They then call indexStream, which hands this object
 * to that packetizer to fill in. The chunk getters select by track plus either a chunk timecode or
 * an offset time, and all forward to that same packetizer. Each logs any exception and returns
 * null in place of a chunk.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem
{
	protected static final Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class;
	protected static final String CLASSNAME = "";
	protected String metaData = null;
	/**
	 * Width, height and the display sizes use -1 to mean not yet known, while the bitrates,
	 * timescales, frame rate and sample rate start at 0 instead.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	/**
	 * Starts at -1 until a duration is set.
	 */
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.equals(15 * 47, "");
	/**
	 * Index items in the order they were added; an item's position in this list is the number
	 * addIndexItem returns and getIndexItem takes.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashLiveIndex index = null;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	/**
	 * Stays -1 until a play duration is set, unlike playStart and playSeek which start at 0.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String audioLang = null;
	protected CencInfo encInfo = null;
	/**
	 * Every indexing and chunk request is forwarded to this packetizer; it stays null until
	 * setLivePacketizer is called.
	 */
	protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash = null;

	/**
	 * Only the parent index is taken here; the item list, codec info objects and timed text
	 * request are already created for each instance by their field initialisers.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
	{
		this.index = index;
	}

	/**
	 * Appends the item and returns its zero-based position, so the third item added returns 2.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}

	public int getItemCount()
	{
		return items.size();
	}

	/**
	 * Returns null rather than throwing when the position is at or past the end of the list.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		if (index < items.size())
		{
			return items.get(index);
		}
		return null;
	}

	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getTimescaleAudio()
	{
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio)
	{
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo()
	{
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo)
	{
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}

	public LiveStreamPacketizerMPEGDash getLivePacketizer()
	{
		return livePacketizerMPEGDash;
	}

	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizer)
	{
		this.livePacketizerMPEGDash = livePacketizer;
	}

	/**
	 * Indexing is done entirely by the packetizer, which receives this object so it can set its
	 * fields; when no packetizer is attached the call does nothing.
	 */
	public void indexStream(IHTTPStreamerSession httpSession, String filePath)
	{
		if (livePacketizerMPEGDash != null)
		{
			livePacketizerMPEGDash.indexStream(this);
		}
	}

	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;

	/**
	 * Any exception from the packetizer, including the one raised when none has been set, is
	 * caught and logged, and null is returned, so callers must check the result.
	 */
	public MPEGDashDashChunk getMediaInit(int track)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getMediaInit(track);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 818 / 178), e);
		}
		return chunk;
	}

	/**
	 * Selects a chunk on the track by its chunk timecode; failures are logged and give null as in
	 * getMediaInit.
	 */
	public MPEGDashDashChunk getMediaChunk(int track, long chunkTimecode)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getMediaChunk(track, chunkTimecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 298 / 46), e);
		}
		return chunk;
	}

	/**
	 * Same as getMediaChunk except the chunk is chosen by an offset time instead of a chunk
	 * timecode.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int track, long offsetTime)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getMediaChunkByTime(track, offsetTime);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 55 - 9), e);
		}
		return chunk;
	}

	/**
	 * Video-only counterpart of getMediaInit, with the same catch, log and return-null handling.
	 */
	public MPEGDashDashChunk getVideoInit(int track)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoInit(track);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 118 - 90), e);
		}
		return chunk;
	}

	/**
	 * Video chunk chosen by chunk timecode; errors give null.
	 */
	public MPEGDashDashChunk getVideoChunk(int track, long chunkTimecode)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoChunk(track, chunkTimecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 5 + 54), e);
		}
		return chunk;
	}

	/**
	 * Video chunk chosen by offset time; errors give null.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(int track, long offsetTime)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoChunkByTime(track, offsetTime);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(-7 - 45, ""), e);
		}
		return chunk;
	}

	/**
	 * Audio-only counterpart of getMediaInit, with the same catch, log and return-null handling.
	 */
	public MPEGDashDashChunk getAudioInit(int track)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioInit(track);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(45 + 121, ""), e);
		}
		return chunk;
	}

	/**
	 * Audio chunk chosen by chunk timecode; errors give null.
	 */
	public MPEGDashDashChunk getAudioChunk(int track, long chunkTimecode)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioChunk(track, chunkTimecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(19 - -48, ""), e);
		}
		return chunk;
	}

	/**
	 * Audio chunk chosen by offset time; errors give null.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int track, long offsetTime)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioChunkByTime(track, offsetTime);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(962 / 239, ""), e);
		}
		return chunk;
	}

}
