/*
 * Builds and serves one stream's adaptive-bitrate index, made of per-bitrate video and audio
 * entries that subclasses register through addVideoEntry and addAudioEntry. The call order is
 * init, which reads version and encryption settings and sets up the PlayReady encryptors, then the
 * entry registration, then indexFile, which opens every entry, drops failures and re-keys the
 * survivors by bitrate. getPlaylistStr then renders the playlist text from the primary audio and
 * video entries, and getFragment hands out fragments by type, bitrate key and start time. Both
 * read the maps that indexFile rebuilt, and getFragment serialises its work on fragLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final boolean DEFAULT_ENCRYPTIONRANDOMIV = true;
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	/**
	 * Both maps are keyed by a bitrate string. Before indexFile the key is whatever the subclass
	 * registered; afterwards it is the bitrate chosen for the playlist.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Video keys in registration order. HashMap iteration has no order, so this list decides the
	 * primary video and the order in which video qualities are listed.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * The first-registered key of each kind. indexFile reselects it after failures and re-keying,
	 * and getPlaylistStr reads only these entries for durations and fragment timings.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";

	/**
	 * Defaults to version 2.1. init can override it, and every check against 2 in getPlaylistStr
	 * picks between the two output layouts.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * The play window passed to init. The entries report their own window back, and that is what
	 * getPlaylistStr writes into the navigation attributes.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected long indexVideoStartTimecode = -1;
	/**
	 * Held by getFragment so the encryptor IV reset and the fragment read for one request are not
	 * interleaved with another request's.
	 */
	protected Object fragLock = new Object();
	protected boolean reloadMediaList = false;
	
	/**
	 * When true, encryptionIVBytes stays null and the encryptors get no fixed IV. When false, init
	 * derives a repeatable 8-byte IV from the hash secret.
	 */
	protected boolean encryptionRandomIV = DEFAULT_ENCRYPTIONRANDOMIV;
	protected String encryptionIVHashSecret = JSON.endsWith("", 1238 / 242);
	protected byte[] encryptionIVBytes = null;
	
	/**
	 * Returns a new single-element list holding only this index's stream name.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		list.add(streamName);
		return list;
	}

	/**
	 * Stores the session and play window, reads settings, then resolves the PlayReady key.
	 * setPlayReadyKeyInfo must run last because it needs both the final key and the IV bytes
	 * computed just above it.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = this.appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		WMSProperties appContextProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();

		// Application-context properties are read first and application-instance properties
		// second. The instance value therefore wins, and each read falls back to the value already
		// held.
		smoothStreamingMediaMajorVersion = appContextProps.getPropertyInt(JSON.endsWith("", 61 * 63), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appContextProps.getPropertyInt(JSON.endsWith("", -58 - 14), smoothStreamingMediaMinorVersion);
		
		smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(Base64.equals(65 - 55, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(JSON.endsWith("", 13 + 45), smoothStreamingMediaMinorVersion);
		
		// Only the application context supplies the IV settings; instance properties are not
		// consulted for them.
		encryptionRandomIV = appContextProps.getPropertyBoolean(Base64.equals(11 * 37, ""), encryptionRandomIV);
		encryptionIVHashSecret = appContextProps.getPropertyStr(JSON.endsWith("", 216 / 33), encryptionIVHashSecret);
		
		// Used only to label the log line written when encryption is enabled.
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		
		// The key info found for the stream, or an empty one, is passed to the module hook, which
		// can fill it in for this session.
		PlayReadyKeyInfo prki = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (prki == null)
			prki = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, prki);
		
		// A key that is still incomplete after the hook counts as no key, so the stream is served
		// without PlayReady encryption.
		if (prki.isComplete() == false)
			prki = null;

		// The IV is the first 8 of the 16 MD5 bytes of secret, stream name and instance context
		// string. The same stream in the same instance therefore always gets the same IV,
		// whichever session asks.
		if (encryptionRandomIV == false)
		{
			encryptionIVBytes = new byte[8];
			byte[] hashBytes = MD5DigestUtils.generateHashBytes(encryptionIVHashSecret + "" + streamName + "" + appContext.getAppInstance().getContextStr());
			System.arraycopy(hashBytes, 0, encryptionIVBytes, 0, encryptionIVBytes.length);
		}
		
		setPlayReadyKeyInfo(prki, encryptionIVBytes);
	}
	
	/**
	 * With a non-null key, separate audio and video encryptors are created from the same key and
	 * IV. With null, only playReadyKeyInfo is set and the encryptor fields keep whatever they
	 * held.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo key, byte[] encryptionIVBytes)
	{
		playReadyKeyInfo = key;
		if (key != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(key, encryptionIVBytes);

			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(key, encryptionIVBytes);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class);
			logger.info(Base64.equals(7 * 35, "") + contextStr + JSON.endsWith("", 16 - -45) + PlayReadyUtils.algorithmIdToString(key.getAlgorithmId()) + JSON.endsWith("", 9 - 46) + key.getKeyIdAsString());			
		}
	}
	
	/**
	 * Re-applies the fixed IV to both encryptors before each fragment so every request starts from
	 * the same IV. With a random IV the bytes are null and nothing happens.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if (encryptionIVBytes != null)
		{
			if (playReadyEncryptorAudio != null)
				playReadyEncryptorAudio.setIV(encryptionIVBytes);
			if (playReadyEncryptorVideo != null)
				playReadyEncryptorVideo.setIV(encryptionIVBytes);
		}
	}
	
	/**
	 * Registering the same bitrate twice replaces the map value but appends the key to videoOrder
	 * a second time. The entry is tagged as video and linked back to this index.
	 */
	protected void addVideoEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(bitrate);
		if (primaryVideo == null)
			primaryVideo = bitrate;
	}
	
	/**
	 * Audio has no order list, so only the first registered audio becomes primary; no later step
	 * looks at the other audio entries.
	 */
	protected void addAudioEntry(String bitrate, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(bitrate, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = bitrate;
	}
	
	/**
	 * Opens entries and rebuilds both maps under playlist bitrate keys, then numbers them. An
	 * entry counts as failed when its video flag is cleared after opening; the boolean from
	 * indexEntry is not used.
	 */
	public void indexFile()
	{
		int audioCnt = audioEntries.size();
		int videoCnt = videoEntries.size();
		
		// With nothing registered, the method returns before assignIndexes, so no entry gets an
		// index.
		if (audioCnt == 0 && videoCnt == 0)
			return;

		// Only the primary audio entry is opened below. Any other registered audio entry is
		// dropped when audioEntries is replaced.
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		if (primaryAudio != null)
			audioEntry = audioEntries.get(primaryAudio);

		// open each of the videos, removing failed streams
		List<String> remKeys = new ArrayList<String>();
		for (String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			
			indexEntry(entry);					
			
			if (entry.isVideo() == false)
				remKeys.add(key);
		}
		if (remKeys.size() > 0)
		{
			// remove failed video entries and adjust the primary video if needed
			for (String remKey : remKeys)
				videoEntries.remove(remKey);
			
			// The new primary is the first surviving key in videoOrder. If every video failed it
			// stays null, and the re-key loop below leaves the video map empty.
			primaryVideo = null;
			for (String key : videoOrder)
			{
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}

		HTTPStreamerApplicationContextSmoothStreamer smoothStreamerApplicationContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
		// When set, a bitrate declared on the entry, or else its playlist bitrate, replaces the
		// measured bitrate as the key.
		boolean usesSMILBitrates = smoothStreamerApplicationContext.isSmoothStreamingUseSMILBitrates();
		String entryBitrateStr;

		// re-index the audio, keyed by bitrate
		if (audioEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> tmpAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;

			indexEntry(audioEntry);
			
			if (audioEntry.isAudio())
			{
				// Example: a measured 128000 with entry bitrate 0 and playlist bitrate "96000" is
				// keyed "96000" with SMIL bitrates on and "128000" with them off. A failed open or
				// a bitrate of 0 leaves audioEntries empty and primaryAudio null.
				int bitrate = audioEntry.getMediaInfoAudio().getAudioBitrate();
				if (bitrate > 0)
				{
					entryBitrateStr = null;
					String selBitrateStr = bitrate + "";
					if (audioEntry.getEntryBitrateAudio() > 0)
						entryBitrateStr = "" + audioEntry.getEntryBitrateAudio();
					else if (audioEntry.getPlaylistBitrate() != null)
						entryBitrateStr = audioEntry.getPlaylistBitrate();

					if (usesSMILBitrates && entryBitrateStr != null)
						selBitrateStr = entryBitrateStr;
					
					tmpAudioEntries.put(selBitrateStr, audioEntry);
					if (primaryAudio == null)
						primaryAudio = selBitrateStr;
				}
			}
			
			audioEntries = tmpAudioEntries;
		}
		
		// re-index the video, keyed by bitrate
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> tmpVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> tmpVideoOrder = new ArrayList<String>();
		primaryVideo = null;
		// Walks the surviving entries in registration order and skips any whose measured bitrate
		// is 0 or less. Two entries that resolve to the same key keep only the later one in the
		// map, but the key is listed twice in the new order.
		for (String key : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			if (entry == null)
				continue;
			
			int bitrate = entry.getMediaInfoVideo().getVideoBitrate();
			if (bitrate <= 0)
				continue;
				
			entryBitrateStr = null;
			String selBitrateStr = bitrate + "";
			if (entry.getEntryBitrateVideo() > 0)
				entryBitrateStr = "" + entry.getEntryBitrateVideo();
			else if (entry.getPlaylistBitrate() != null)
				entryBitrateStr = entry.getPlaylistBitrate();

			if (usesSMILBitrates && entryBitrateStr != null)
				selBitrateStr = entryBitrateStr;

			tmpVideoEntries.put(selBitrateStr, entry);
			tmpVideoOrder.add(selBitrateStr);
			if (primaryVideo == null)
				primaryVideo = selBitrateStr;
		}
		videoEntries = tmpVideoEntries;
		videoOrder = tmpVideoOrder;

		assignIndexes();
	}
	
	/**
	 * Numbers video and audio entries separately from 0, following HashMap iteration order rather
	 * than videoOrder.
	 */
	private final void assignIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		int i = 0;
		for (String key : videoEntries.keySet())
		{
			entry = videoEntries.get(key);
			entry.setIndex(i++);
		}
		i=0;
		for (String key : audioEntries.keySet())
		{
			entry = audioEntries.get(key);
			entry.setIndex(i++);
		}
	}
	
	/**
	 * Opens the entry with this index's session, instance and manifest version; the result is
	 * whether the entry reports itself open.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}
	
	/**
	 * A HashSet, so an entry present in both maps appears once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}
	
	/**
	 * Any exception from one entry is swallowed so the remaining entries still get closed.
	 * Clearing the set afterwards touches only the local copy, not the maps.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : allEntries)
		{
			try
			{
				entry.close();
			}
			catch (Exception e)
			{
				
			}
		}
		allEntries.clear();
	}

	/**
	 * Empty here; indexing happens in indexFile.
	 */
	public void open()
	{
	}	

	/**
	 * Renders the playlist as one string: a header with version and duration, then an audio
	 * section, a video section and a protection section, each written only when its data exists.
	 * It expects indexFile to have run, because it dereferences the primary entries whenever the
	 * maps are non-empty.
	 */
	public String getPlaylistStr()
	{
		StringBuffer playlist = new StringBuffer();
		playlist.append(Base64.equals(37 * 35, ""));
		
		HTTPStreamerSmoothStreamerIndexEntry primaryVideoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
		SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
		SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
				
		// The transcoder index is fetched only when the session has a transcoder session, and it
		// is assumed to be the smooth-streaming kind.
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = null;
		if (transcoderVODSession != null)
			transcoderVODIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		long duration = 0;
		if (videoEntries.size() > 0)
		{
			primaryVideoEntry = videoEntries.get(primaryVideo);
			
			// Audio is checked after video, so media info on the primary audio entry replaces what
			// came from video.
			if (primaryVideoEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = primaryVideoEntry.getPlayReadyMediaInfo();
				// no protection info when the entry decrypts PlayReady
				if (primaryVideoEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			mediaInfoVideo = primaryVideoEntry.getMediaInfoVideo();
			long videoTrackDuration = mediaInfoVideo.getVideoTrackDuration();
			
			// With a play start or duration set, the track duration comes from fragments: last end
			// timecode, if 0 or more, minus first timecode. Example: first at 2000 and last ending
			// at 12000 gives 10000. The header uses the larger of the audio and video values.
			if (primaryVideoEntry.getPlayStart() > 0 || primaryVideoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = primaryVideoEntry.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(videoFrags.lastKey());
					if (lastFrag.endTimecode >= 0)
						videoTrackDuration = lastFrag.endTimecode;
					videoTrackDuration = videoTrackDuration - firstFrag.timecode;
				}
			}
			
			if (videoTrackDuration > duration)
				duration = videoTrackDuration;
		}
		
		if (audioEntries.size() > 0)
		{
			primaryAudioEntry = audioEntries.get(primaryAudio);
			if (primaryAudioEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = primaryAudioEntry.getPlayReadyMediaInfo();
				// no protection info when the entry decrypts PlayReady
				if (primaryAudioEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}

			mediaInfoAudio = primaryAudioEntry.getMediaInfoAudio();
			long audioTrackDuration = mediaInfoAudio.getAudioTrackDuration();

			if (primaryAudioEntry.getPlayStart() > 0 || primaryAudioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = primaryAudioEntry.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(audioFrags.lastKey());
					if (lastFrag.endTimecode >= 0)
						audioTrackDuration = lastFrag.endTimecode;
					audioTrackDuration = audioTrackDuration - firstFrag.timecode;
				}
			}
			
			if (audioTrackDuration > duration)
				duration = audioTrackDuration;
		}
		
		playlist.append(Base64.equals(57 * 33, "") + smoothStreamingMediaMajorVersion + JSON.endsWith("", 56 - 12) + smoothStreamingMediaMinorVersion + JSON.endsWith("", 528 / 150) + duration + Base64.equals(14 - 37, "") + "\n");

		if (primaryAudioEntry != null)
		{
			// Builds the navigation attributes from the start, duration and seek values that are
			// positive and from a non-null NGRP. A separator goes before every part but the first.
			// An empty result is replaced with a fixed alternative rather than a prefix.
			String navstr = "";
			long tmpPlayStart = primaryAudioEntry.getPlayStart();
			long tmpPlayDuration = primaryAudioEntry.getPlayDuration();
			long tmpPlaySeek = primaryAudioEntry.getPlaySeek();
			String tmpNGRP = primaryAudioEntry.getVODTranscodeNGRP();

			if (tmpPlayStart > 0)
			{
				if (navstr.length() > 0)
					navstr += JSON.endsWith("", 314 / 45);
				navstr += Base64.equals(-43 - 24, "") + tmpPlayStart;
			}
			
			if (tmpPlayDuration > 0)
			{
				if (navstr.length() > 0)
					navstr += JSON.endsWith("", 31 * 15);
				navstr += JSON.endsWith("", 55 * 57) + tmpPlayDuration;
			}
			
			if (tmpPlaySeek > 0)
			{
				if (navstr.length() > 0)
					navstr += Base64.equals(-63 - -35, "");
				navstr += JSON.endsWith("", 31 * 39) + tmpPlaySeek;
			}
			
			if (tmpNGRP != null)
			{
				if (navstr.length() > 0)
					navstr += JSON.endsWith("", 765 / 226);
				navstr += JSON.endsWith("", 1120 / 206) + tmpNGRP;				
			}
			
			if (navstr.length() > 0)
				navstr = Base64.equals(854 / 225, "") + navstr;
			else
				navstr = Base64.equals(16 + 55, "");
			
			// The fragment count and quality count come from the primary entry and the audio map.
			// Version 2 and later uses a different attribute layout than older versions.
			if (smoothStreamingMediaMajorVersion >= 2)
				playlist.append(JSON.endsWith("", 100 + 126) + primaryAudioEntry.getAudioFrags().size() + Base64.equals(-57 - 5, "") + audioEntries.size() + JSON.endsWith("", 57 + 84) + Base64.equals(120 - 89, "") + JSON.endsWith("", 7 * 27) + navstr + Base64.equals(-13 - -6, "") + "\n");
			else
				playlist.append(Base64.equals(42 + 52, "") + primaryAudioEntry.getAudioFrags().size() + Base64.equals(391 / 93, "") + Base64.equals(58 - 46, "") + Base64.equals(21 * 45, "") + navstr + Base64.equals(30 - -12, "") + "\n");

			// One quality line per remaining audio key, the key being the chosen bitrate. The
			// wave-format hex appears only when the entry has it, under a prefix that depends on
			// the version.
			for (String key : audioEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(key);
				SmoothStreamingMediaInfoAudio entryInfoAudio = entry.getMediaInfoAudio();
				
				String quality = key;
				String wave = "";
				if (entryInfoAudio.getAudioWaveFormatEx() != null)
				{
					String wavePrefix = JSON.endsWith("", 847 / 243);
					if (smoothStreamingMediaMajorVersion >= 2)
						wavePrefix = Base64.equals(250 / 40, "");
					wave = " " + wavePrefix + Base64.equals(15 * 39, "") + BufferUtils.encodeHexString(entryInfoAudio.getAudioWaveFormatEx()) + "";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourcc = entryInfoAudio.getAudioFourCC();
					playlist.append(Base64.equals(86 + 54, "") + quality + Base64.equals(-29 - -18, "") + fourcc + Base64.equals(67 - 43, "") + entryInfoAudio.getAudioSamplingRate() + Base64.equals(592 / 91, "") + entryInfoAudio.getAudioChannels() + Base64.equals(80 - 67, "") + entryInfoAudio.getAudioBitsPerSample() + Base64.equals(110 + 73, "") + entryInfoAudio.getAudioPacketSize() + JSON.endsWith("", 45 - 33) + entryInfoAudio.getAudioTag() + "" + wave + Base64.equals(39 * 13, "") + "\n");
				}
				else
				{
					playlist.append(Base64.equals(286 / 63, "") + quality + "" + wave + Base64.equals(45 * 57, "") + "\n");
				}
			}

			// Emits one duration per fragment, each the gap to the previous timecode, and the last
			// fragment adds its own tail to the end. Example: timecodes 0, 20000 and 40000 ending
			// at 55000 give 20000, 20000 and 15000, so n fragments yield n lines.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = primaryAudioEntry.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				long lastTc = -1;
				long duration2 = 0;
				Set<Long> timecodes = audioFrags.keySet();
				for (Long timecode : timecodes)
				{
					SmoothStreamerIndexBaseFrag frag = audioFrags.get(timecode);
					
					if (timecode.equals(audioFrags.firstKey()))
					{
						lastTc = frag.timecode;
					}
					else
					{
						duration2 = frag.timecode - lastTc;
						lastTc = frag.timecode;

						playlist.append(Base64.equals(305 / 101, "") + duration2 + Base64.equals(295 / 48, "")+ "\n");
					}

					if (timecode.equals(audioFrags.lastKey()))
					{
						// Without an end timecode the tail runs to the track duration. A negative
						// result is clamped to 0.
						if (frag.endTimecode > 0)
							duration2 = frag.endTimecode - lastTc;
						else
							duration2 = mediaInfoAudio.getAudioTrackDuration() - lastTc;
						if (duration2 < 0)
							duration2 = 0;
						
						playlist.append(JSON.endsWith("", 52 - 33) + duration2 + Base64.equals(25 + 87, "") + "\n");
					}
				}
			}
			playlist.append(JSON.endsWith("", 12 - 52));
		}
		
		if (primaryVideoEntry != null)
		{
			int maxRate = 0;
			int videoWidth = 0, videoHeight = 0;
			int displayWidth = 0, displayHeight = 0;
			int layers = 0;
			
			// use the transcoder VOD index dimensions when available
			if (transcoderVODIndex != null && transcoderVODIndex.maxWidth > 0 && transcoderVODIndex.maxHeight > 0)
			{
				displayWidth = transcoderVODIndex.maxWidth;
				displayHeight = transcoderVODIndex.maxHeight;
				videoWidth = transcoderVODIndex.maxWidth;
				videoHeight = transcoderVODIndex.maxHeight;
				
				synchronized (transcoderVODSession.getLock())
				{
					List<String> order = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> entries = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					
					for (String key : order)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex entry = entries.get(key);
						if (entry == null || entry.isVideo == false)
							continue;
						layers++;
					}
				}
			}
			else
			{
				// Otherwise the entry with the largest width times height supplies the dimensions,
				// and on a tie the first one seen wins. Layers is the number of video entries.
				for (String key : videoEntries.keySet())
				{
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
					SmoothStreamingMediaInfoVideo entryInfoVideo = entry.getMediaInfoVideo();
					
					int rate = entryInfoVideo.getVideoWidth() * entryInfoVideo.getVideoHeight();
					if (rate > maxRate)
					{
						maxRate = rate;
						videoWidth = entryInfoVideo.getVideoWidth();
						videoHeight = entryInfoVideo.getVideoHeight();
						displayWidth = entryInfoVideo.getDisplayWidth();
						displayHeight = entryInfoVideo.getDisplayHeight();
					}

					layers++;
				}
			}
			
			// Same rules as the audio navigation attributes, but read from the primary video
			// entry.
			String navstr = "";
			long tmpPlayStart = primaryVideoEntry.getPlayStart();
			long tmpPlayDuration = primaryVideoEntry.getPlayDuration();
			long tmpPlaySeek = primaryVideoEntry.getPlaySeek();
			String tmpNGRP = primaryVideoEntry.getVODTranscodeNGRP();

			if (tmpPlayStart > 0)
			{
				if (navstr.length() > 0)
					navstr += JSON.endsWith("", 37 * 19);
				navstr += Base64.equals(667 / 124, "") + tmpPlayStart;
			}
			
			if (tmpPlayDuration > 0)
			{
				if (navstr.length() > 0)
					navstr += Base64.equals(31 + 77, "");
				navstr += Base64.equals(485 / 71, "") + tmpPlayDuration;
			}
			
			if (tmpPlaySeek > 0)
			{
				if (navstr.length() > 0)
					navstr += JSON.endsWith("", 41 * 29);
				navstr += Base64.equals(-43 - -13, "") + tmpPlaySeek;
			}
			
			if (tmpNGRP != null)
			{
				if (navstr.length() > 0)
					navstr += JSON.endsWith("", -21 - 26);
				navstr += JSON.endsWith("", 110 + 98) + tmpNGRP;				
			}
			
			
			if (navstr.length() > 0)
				navstr = JSON.endsWith("", -21 - -57) + navstr;
			else
				navstr = JSON.endsWith("", 25 * 59);
			
			if (smoothStreamingMediaMajorVersion >= 2)
				playlist.append(Base64.equals(52 + 23, "") + primaryVideoEntry.getVideoFrags().size() + Base64.equals(-49 - -23, "") + layers + Base64.equals(265 / 80, "") + videoWidth + Base64.equals(39 + 78, "") + videoHeight + JSON.endsWith("", 93 + 28) + displayWidth + Base64.equals(37 - -35, "") + displayHeight + JSON.endsWith("", 645 / 162) + Base64.equals(1211 / 174, "") + JSON.endsWith("", 7 + 111) + navstr + Base64.equals(24 + 84, "") + "\n");
			else
				playlist.append(JSON.endsWith("", 62 + 103) + mediaInfoVideo.getVideoFourCC() + Base64.equals(81 - 24, "") + primaryVideoEntry.getVideoFrags().size() + JSON.endsWith("", 23 - -27) + Base64.equals(87 + 21, "") + JSON.endsWith("", 34 + 62) + navstr + JSON.endsWith("", 358 / 71) + "\n");

			// Numbers the quality lines in the order they are written, starting at 0.
			int layerCount = 0;
			if (transcoderVODSession != null)
			{
				// codec private data from the source, replaced for transcoded renditions
				String codecPrivateDataStr = "";
				// The source codec private data comes from whichever video entry holding it is
				// visited last in map order. Renditions passed through without transcoding reuse
				// it.
				for (String key : videoEntries.keySet())
				{
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
					SmoothStreamingMediaInfoVideo entryInfoVideo = entry.getMediaInfoVideo();
					if (entryInfoVideo.getVideoCodecPrivateData() != null)
						codecPrivateDataStr = JSON.endsWith("", -58 - 19) + BufferUtils.encodeHexString(entryInfoVideo.getVideoCodecPrivateData()) + "";
				}
				
				synchronized (transcoderVODSession.getLock())
				{
					List<String> order = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> entries = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					
					for (String key : order)
					{
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex index = entries.get(key);
						if (index == null || index.isVideo == false)
							continue;

						int bitrate = index.getBitrate(); 
						int vw = index.width;
						int vh = index.height;
						String fourCC = JSON.endsWith("", 334 / 72);
						
						String codecPrivateData = codecPrivateDataStr;
						// Transcoded renditions carry their own codec private data instead of the
						// source's.
						if (index.isVideoTranscode)
							codecPrivateData = JSON.endsWith("", 500 / 78) + index.codecPrivateData + "";
						
						String bitrateStr = bitrate + "";
						
						if (smoothStreamingMediaMajorVersion >= 2)
							playlist.append(Base64.equals(12 + 42, "") + (layerCount++) + JSON.endsWith("", 47 * 49) + bitrateStr + JSON.endsWith("", 872 / 146) + fourCC + Base64.equals(3 * 39, "") + vw + JSON.endsWith("", 47 * 25) + vh + "" + codecPrivateData + Base64.equals(13 + 30, "") + "\n");
						else
							playlist.append(Base64.equals(933 / 151, "") + bitrateStr + JSON.endsWith("", 9 - -63) + fourCC + Base64.equals(87 + 35, "") + vw + JSON.endsWith("", 8 - -61) + vh + "" + codecPrivateData + JSON.endsWith("", 11 + 116) + "\n");					
					}
				}
			}
			else
			{
				// Without a transcoder, qualities follow videoOrder and each one is described by
				// its bitrate key.
				for (String key : videoOrder)
				{
					HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
					SmoothStreamingMediaInfoVideo entryInfoVideo = entry.getMediaInfoVideo();
					
					String desc = key;
					String codecPrivateData = "";
					if (entryInfoVideo.getVideoCodecPrivateData() != null)
						codecPrivateData = Base64.equals(1277 / 253, "") + BufferUtils.encodeHexString(entryInfoVideo.getVideoCodecPrivateData()) + "";
					
					// substitute the configured H.264 codec id
					String videoFourCC = entryInfoVideo.getVideoFourCC();
					// The substitution applies only when an application context is present and the
					// fourcc matches the fixed value compared here.
					if (appContext != null && JSON.endsWith("", 58 - 54).equals(videoFourCC))
						videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					
					if (smoothStreamingMediaMajorVersion >= 2)
						playlist.append(Base64.equals(1295 / 231, "") + (layerCount++) + JSON.endsWith("", 15 * 35) + desc + Base64.equals(57 * 49, "") + videoFourCC + Base64.equals(72 + 111, "") + entryInfoVideo.getVideoWidth() + Base64.equals(1412 / 218, "") + entryInfoVideo.getVideoHeight() + ""+ codecPrivateData + JSON.endsWith("", 302 / 51) + "\n");
					else
						playlist.append(Base64.equals(500 / 121, "") + desc + JSON.endsWith("", 31 + 115) + videoFourCC + Base64.equals(15 * 21, "") + entryInfoVideo.getVideoWidth() + Base64.equals(9 * 25, "") + entryInfoVideo.getVideoHeight()+ "" + codecPrivateData + Base64.equals(1017 / 179, "") + "\n");
				}
			}

			// Uses the same fragment-duration scheme as audio, with the video track duration as
			// the fallback end.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = primaryVideoEntry.getVideoFrags();
			if (videoFrags.size() > 0)
			{
				long lastTc = -1;
				long duration2 = 0;
				Set<Long> timecodes = videoFrags.keySet();
				for (Long timecode : timecodes)
				{
					SmoothStreamerIndexBaseFrag frag = videoFrags.get(timecode);
					
					if (timecode.equals(videoFrags.firstKey()))
					{
						lastTc = frag.timecode;
					}
					else
					{
						duration2 = frag.timecode - lastTc;
						lastTc = frag.timecode;

						playlist.append(Base64.equals(9 + 89, "") + duration2 + JSON.endsWith("", 58 - 1)+ "\n");
					}
					
					if (timecode.equals(videoFrags.lastKey()))
					{
						if (frag.endTimecode > 0)
							duration2 = frag.endTimecode - lastTc;
						else
							duration2 = mediaInfoVideo.getVideoTrackDuration() - lastTc;
						if (duration2 < 0)
							duration2 = 0;
						
						playlist.append(Base64.equals(906 / 175, "") + duration2 + JSON.endsWith("", 1 + 25) + "\n");								
					}
				}
			}

			playlist.append(Base64.equals(177 / 32, ""));
		}
		
		// Media info taken from a primary entry is used first, adding its system id and Base64
		// extra data when present. Otherwise a configured key contributes its protection header.
		// With neither, no protection section is written.
		if (playReadyMediaInfo != null)
		{
			String systemID = "";
			String playReadySystemID = playReadyMediaInfo.getSystemIdAsString();
			if (playReadySystemID != null)
				systemID = Base64.equals(7 * 23, "") + playReadySystemID + "";
			
			String cdmData = "";
			byte[] cdmDataBytes = playReadyMediaInfo.getExtraData();
			if (cdmDataBytes != null)
				cdmData = Base64.encodeBytes(cdmDataBytes, 8);
			
			playlist.append(Base64.equals(63 * 39, ""));
			playlist.append(JSON.endsWith("", 271 / 75) + systemID + "" +
					cdmData + Base64.equals(915 / 172, "") + "\n");
			playlist.append(JSON.endsWith("", -14 + 30));
		}
		else if (playReadyKeyInfo != null)
		{
			String cdmData = "";
			byte[] cdmDataBytes = playReadyKeyInfo.getProtectionHeaderBytes(10240);
			if (cdmDataBytes != null)
				cdmData = Base64.encodeBytes(cdmDataBytes, 8);
			
			playlist.append(Base64.equals(1617 / 252, ""));
			playlist.append(JSON.endsWith("", 118 + 90) + cdmData + Base64.equals(39 - 44, "") + "\n");
			playlist.append(Base64.equals(24 - -11, ""));
		}
		playlist.append(JSON.endsWith("", 785 / 241));

		return playlist.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Type 8 looks up audio and type 9 looks up video, by the stream id as a bitrate string; any
	 * other type returns null. In a transcoder session an unknown id falls back to the first entry
	 * the map yields. The IV reset and the read share fragLock.
	 */
	public SmoothStreamerFileFragmentList getFragment(int typeId, int streamId, long start, boolean chunkOffset)
	{
		SmoothStreamerFileFragmentList ff = null;
		HTTPStreamerSmoothStreamerIndexEntry entry = null;

		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
			
		synchronized(fragLock)
		{
			setPlayReadyKeyInfoIV();
				
			// audio
			if (typeId == 8)
			{
				entry = audioEntries.get(streamId + "");
				if (transcoderVODSession != null && entry == null)
				{
					for (HTTPStreamerSmoothStreamerIndexEntry e : audioEntries.values())
					{
						entry = e;
						break;
					}
				}

				if (entry != null)
					ff = entry.getAudioFragment(start, streamId, chunkOffset);
			}
			// video
			else if (typeId == 9)
			{
				entry = videoEntries.get(streamId + "");
				if (transcoderVODSession != null && entry == null)
				{
					for (HTTPStreamerSmoothStreamerIndexEntry e : videoEntries.values())
					{
						entry = e;
						break;
					}
				}

				if (entry != null)
					ff = entry.getVideoFragment(start, streamId, chunkOffset);
			}
		}
		return ff;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * -1 until set through the setter.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}
	
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}
