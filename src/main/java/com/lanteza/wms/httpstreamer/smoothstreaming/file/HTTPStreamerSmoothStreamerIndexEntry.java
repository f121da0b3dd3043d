/*
 * Describes one stream of a smooth-streaming index: its name, extension, bitrate label,
 * audio/video flags, sorted fragment maps, media and codec info, and an optional media reader.
 * open() builds a disconnected media stream and asks the reader factory for a reader keyed on the
 * extension. It configures a smooth-streamer reader and publishes it under mediaReaderLock.
 * isOpen() and the audio and video fragment getters read the reader under the same lock. They see
 * nothing until open() succeeds or after close() clears it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry {
	
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Null until a setter supplies them; the SortedMap keeps fragments ordered by their Long key.
	 */
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags  = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags  = null;
	
	protected IMediaStream stream = null;
	
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader together; open, close, isOpen and both fragment getters
	 * synchronize on it.
	 */
	protected Object mediaReaderLock = new Object(); 
	
	protected int index = 0;

	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
    
    protected String vodTranscodeNGRP = null;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate) {
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Compares only name and extension and ignores bitrate, so two bitrates of one file match. If
	 * this entry's name or extension is null, the result is false; the argument itself must be
	 * non-null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry) {
		if (streamName == null)
			return false;

		if (streamExt == null)
			return false;

		return streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt);
	}

	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getBitrate() {
		return bitrate;
	}

	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public boolean isAudio() {
		return isAudio;
	}

	public void setAudio(boolean isAudio) {
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags() {
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags) {
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags() {
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags) {
		this.audioFrags = audioFrags;
	}

	/**
	 * The base reader's close errors are swallowed so that both references are always nulled,
	 * after which isOpen() reports false. The outer catch only logs.
	 */
	public void close() {
		try {
			synchronized (mediaReaderLock) {
				if (baseReader != null) {
					try {
						baseReader.close();
					} catch (Exception e) {
					}
				}
				baseReader = null;
				mediaReader = null;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(
					JSON.endsWith("", 66 + 8), e);
		}
	}
	
	public boolean isOpen() {
		boolean flag = false;
		synchronized (mediaReaderLock) {
			flag = mediaReader != null;
		}
		return flag;
	}

	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothMajorVersion, int smoothMinorVersion) {
		try {

			String streamName = getStreamName();
			String streamExt = getStreamExt();
			
			MediaStreamMap mediaStreamMap = appInstance.getStreams();
			// A disconnected stream, named after this entry, gives the reader the application,
			// vhost and HTTP session context without a live source.
			stream = new MediaStreamDisconnected();
			stream.init(mediaStreamMap, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);	
			
			// The factory key is the extension with a fixed suffix appended.
			String streamTypeStr = this.streamExt + JSON.endsWith("", 4 - 44);
			
			// These locals shadow the fields, so a half-configured reader is never seen by other
			// threads before it is published below.
			IMediaReader baseReader = null;
			IMediaReaderSmoothStreamer mediaReader = null;
			
	        baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamTypeStr);
	        if (baseReader != null)
	        {
	            // Only a smooth-streamer reader is configured and kept; any other result leaves
	            // the fields null and the entry is treated as having no source.
	            if (baseReader instanceof IMediaReaderSmoothStreamer) {
	            	String storageDir = appInstance.getStreamStoragePath();
	            	mediaReader = (IMediaReaderSmoothStreamer) baseReader;
					mediaReader.setSmoothVideo(isVideo);
					mediaReader.setSmoothAudio(isAudio);
					
					mediaReader.setSmoothStreamingMediaMajorVersion(smoothMajorVersion);
					mediaReader.setSmoothStreamingMediaMinorVersion(smoothMinorVersion);
					
					mediaReader.setHttpStreamerSession(httpSession);
					// Calls run in order: init, then open on the storage directory, then
					// indexEntry with this entry, before the bitrate checks below read this
					// entry's fields.
					mediaReader.init(appInstance, stream, streamTypeStr, storageDir, streamName);
					mediaReader.open(storageDir, streamName);
					mediaReader.indexEntry(this);
					
					// Set bandwidth info. This is used by http transcoding
		        	TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
		        	if(transcoderSession != null)
		        	{
						// A bitrate of zero or below is not passed to the transcoder session.
						if(entryBitrateAudio > 0) 
						{
	        				transcoderSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
						}
						
						if(entryBitrateVideo > 0)
						{
							transcoderSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
						}
		        	}

					// Both references are set in one locked block, so readers see either both or
					// neither.
					synchronized (mediaReaderLock) {
						this.baseReader = baseReader;
						this.mediaReader = mediaReader;
					}
	            }
	        }
			
			boolean noSourceFound = false;
			synchronized (mediaReaderLock) {
				noSourceFound = this.mediaReader == null;
			}
	
			// Without a reader the entry advertises neither audio nor video. If an exception is
			// thrown first, the catch below logs it and the flags stay as they were.
			if (noSourceFound) {
				setVideo(false);
				setAudio(false);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(
					JSON.endsWith("", 15 * 11), e);
		}
	}
	
	/**
	 * Keeps only the first fragment and shortens it by 8 bytes from its end, starting at the same
	 * offset. For example, a 100-byte fragment becomes 92 bytes. Later fragments are dropped. An
	 * empty list, or a first fragment of 8 bytes or fewer, yields an empty list.
	 */
	private final PacketFragmentList stripFragmentHeader(PacketFragmentList fragmentList) 
	{
		PacketFragmentList outputList = new PacketFragmentList();
		
		List<IPacketFragment> fragments = fragmentList.getFragments();
		if (fragments.size() > 0 ) {
			IPacketFragment fragment = fragments.get(0);
			if(fragment.getLen() > 8) {
				IPacketFragment newfragment = new PacketFragment(fragment.getBuffer(), 
					fragment.getOffset(), fragment.getLen()-8);
				outputList.addPacketFragment(newfragment);
			}
		}
		return outputList;
	}
	
	/**
	 * The reader is queried under the lock and returns null when the entry is closed or the reader
	 * has nothing. Stripping runs after the lock is released and replaces the result's
	 * fragmentList in place.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long inStart,int type,boolean stripHeaders) {
		SmoothStreamerFileFragmentList listAudio = null;
		synchronized (mediaReaderLock) {
			if (mediaReader != null) {
				listAudio = mediaReader.getAudioFragment(this, inStart, type);
			}
		}
		
		if(listAudio != null && stripHeaders)
		{
			listAudio.fragmentList = stripFragmentHeader(listAudio.fragmentList);
		}
		
		return listAudio;
	}
	
	/**
	 * Same flow as getAudioFragment, using the reader's video lookup.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long inStart,int type,boolean stripHeaders) {
		
		SmoothStreamerFileFragmentList listVideo = null;
		synchronized (mediaReaderLock) {
			if (mediaReader != null) {
				listVideo = mediaReader.getVideoFragment(this, inStart, type);
			}
		}
		
		if(listVideo != null && stripHeaders)
		{
			listVideo.fragmentList = stripFragmentHeader(listVideo.fragmentList);
		}
		
		return listVideo;
	}
	
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public String getPlaylistBitrate() {
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers only need to test for null.
	 */
	public void setPlaylistBitrate(String bitrate) {
		if(bitrate != null && bitrate.length() == 0)
			bitrate = null;
		this.playlistBitrate = bitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo() {
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo) {
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex() {
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex) {
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio() {
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio) {
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo() {
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo) {
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal() {
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal) {
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int type) {
		this.entryType = type;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public long getPlaySeek() {
		return playSeek;
	}

	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}

	public boolean isPlayReadyDecrypt() {
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt) {
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vODTranscodeNGRP) {
		vodTranscodeNGRP = vODTranscodeNGRP;
	}
	
}
