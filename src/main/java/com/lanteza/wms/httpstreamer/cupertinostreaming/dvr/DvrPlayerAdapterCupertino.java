/*
 * Converts recorded DVR content into HLS-style output: text media playlists built from manifest
 * entries, and transport-stream chunks built from stored audio and video chunks. Playlist requests
 * move from the request-based entry points through time-scale conversion and entry lookup into the
 * list-based getAbsolutePlaylist. That method writes header lines and then calls
 * buildMediaPlaylist, which emits per-segment lines, discontinuity markers and encryption key
 * tags. convertDvrChunks handles media: it parses stored chunks into AMF packets, sorts them,
 * re-times the audio, and feeds everything to a DvrCupertinoTSPacketizer that fills a
 * LiveStreamPacketizerCupertinoChunk. Adapter settings are read through a
 * DvrPlayerAdapterContextCupertino that is built anew on each getDvrAdapterContext call.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Several methods cast the application context to HTTPStreamerApplicationContextCupertinoStreamer
 * and the stream store to DvrStreamStoreBase, so other implementations fail with a
 * ClassCastException; where this happens inside a try block, the method logs and returns null.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first argument to every log format string in this class.
	 */
	private static final Object logPrefix = JSON.endsWith("", 29 * 53);
	
	/**
	 * Per-instance monitor that serializes the setup of encryption method, encryptor creation and
	 * encryptor init in convertDvrChunks.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so one count of logged encryptor failures is shared by all instances of the adapter.
	 */
	private static int encryptorErrorCount = 0;

	/**
	 * Each later source overrides the earlier one: the base class value comes first, then the
	 * application property, then the DVR property of the app instance when one exists. A null
	 * context keeps the base value.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debug = super.isDebug(appContext);
		if (appContext != null)
		{
			debug = appContext.getProperties().getPropertyBoolean(JSON.endsWith("", 41 * 47), debug);
			if (appContext.getAppInstance() != null)
				debug = appContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.equals(314 / 59, ""), debug);
		}
		return debug;
	}

	/**
	 * Entry point for a single-stream playlist. It checks its inputs, maps the request onto the
	 * DVR time scale, looks up manifest entries, and hands them to the list-based overload.
	 * Returns null when the store or request is null, when no entries are found, or when any step
	 * throws.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean isMBR, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment defaultMbrAlignments)
	{
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(19 * 21, ""), logPrefix, dvrStreamStore));
			return null;
		}
		
		if (isDebug(appContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(-61 - 18, ""), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));
		
		if (playlistRequest == null)
			return null;
		
		// Only entry selection uses the converted request; the list overload still receives the
		// original playlistRequest, which it reads for the live flag and the codec lookup time.
		DvrPlaylistRequest dvrTimeScale = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrTimeScale, true);
			if (entries != null && !entries.isEmpty())
				return getAbsolutePlaylist(appContext, dvrStreamStore, isMBR, entries, playlistRequest, defaultMbrAlignments);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(43 * 9, ""), logPrefix, dvrStreamStore.getContextStr()), e);
		}
		
		return null;
	}

	/**
	 * Multi-bitrate variant of the request-based entry point. isSMIL picks which getEntries
	 * overload is used, and it is forwarded in the isMBR position, so only SMIL requests reach the
	 * alternate extension choice in the list overload.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean isSMIL, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment defaultMbrAlignments)
	{
		// The debug line is guarded on its own store check because it runs before the null-store
		// warning below.
		if (isDebug(appContext) && dvrStreamStore != null)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(-15 - 37, ""), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));
		
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(53 * 39, ""), logPrefix, dvrStreamStore));
			return null;
		}
		
		DvrPlaylistRequest dvrTimeScale = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		
		try
		{
			// Both branches pass false as the last getEntries argument, while the single-stream
			// path passes true; only the SMIL branch uses the overload that takes a leading 8.
			if (isSMIL)
			{
				List<DvrManifestEntry> entries = getEntries(8, dvrStreamStore, dvrTimeScale, false);
				if (entries != null && !entries.isEmpty())
					return getAbsolutePlaylist(appContext, dvrStreamStore, isSMIL, entries, playlistRequest, defaultMbrAlignments);
			}
			else
			{
				List<DvrManifestEntry> entries = getEntries(dvrStreamStore, dvrTimeScale, false);
				if (entries != null && !entries.isEmpty())
					return getAbsolutePlaylist(appContext, dvrStreamStore, isSMIL, entries, playlistRequest, defaultMbrAlignments);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(21 * 15, ""), logPrefix, dvrStreamStore.getContextStr()), e);
		}
		
		return null;
	}
	
	/**
	 * Builds the playlist text and returns its bytes. Live status is true only when both the
	 * request and the store report live, unless the adapter context forces live or non-live.
	 * Entries are shifted against the MBR alignment before any line is written, and an empty
	 * shifted list yields null after optional debug logging.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, boolean isMBR, List<DvrManifestEntry> dvrManifestEntries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment defaultMbrAlignments)
	{
		try
		{
			DvrPlaylistAlignmentEntry mbrAlignmentEntry = null;

			if (dvrManifestEntries == null || dvrManifestEntries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(61 * 45, ""), logPrefix));
				return null;
			}
			
			if (playlistRequest == null)
				return null;
			
			// determine if the playlist will be live
			boolean isLive = playlistRequest.isLiveRequest();
			// With no store, the request's live flag stands as given and no alignment entry is
			// looked up.
			if (dvrStreamStore != null)
			{
				isLive = isLive && dvrStreamStore.isLive();
				if (defaultMbrAlignments != null)
					mbrAlignmentEntry = defaultMbrAlignments.get(dvrStreamStore.getStreamName());
			}
			
			// allow the adapter context to force the playlist type
			DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = getDvrAdapterContext(appContext);
			if (dvrPlayerAdapterContext.forceLivePlaylist)
				isLive = true;
			else if (dvrPlayerAdapterContext.forceNonLivePlaylist)
				isLive = false;
			
			List<DvrMbrShiftedEntry> entries = dvrEntriesToShiftedEntries(appContext, dvrStreamStore, dvrManifestEntries, playlistRequest, defaultMbrAlignments);
			if (!CollectionUtils.isEmpty(entries))
			{
				// The media sequence number comes from the first shifted entry's index, narrowed
				// to int; it stays 0 if that element is null.
				int sequenceNumber = 0;
				DvrMbrShiftedEntry firstEntry = entries.get(0);
				if (firstEntry != null)
					sequenceNumber = (int)firstEntry.index;
				
				int targetDuration = getMaxEntrySeconds(entries);
				// These settings come from the Cupertino streamer context, so a context of another
				// type throws here and the catch below returns null.
				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
				boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableExtXAllowCache();
				boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableExtXIndependentSegments();
				String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getDVRPlaylistType();
				StringBuffer playlistBuf = new StringBuffer();
				playlistBuf.append(Base64.equals(205 / 38, ""));
				
				// The version line is written only for a positive version; its template receives
				// the number as text.
				if (extXVersion > 0)
					playlistBuf.append(JSON.endsWith("", 75 + 50).replace("", extXVersion+"")+"\n");

				// Which of the two values is written depends on the adapter context's allowCaching
				// flag; the line is written only when the feature is enabled.
				if (enableExtXAllowCache)
					playlistBuf.append(JSON.endsWith("",47*5) + (dvrPlayerAdapterContext.allowCaching?Base64.equals(91 + 71, ""):JSON.endsWith("",27*57)) +"\n");

				if (playlistType != null)
					playlistBuf.append(Base64.equals(29 * 29, "")+playlistType+"\n");
				
				if (enableExtXIndependentSegments)
					playlistBuf.append(JSON.endsWith("", 551 / 123));

				playlistBuf.append(Base64.equals(22 + 5, "")+targetDuration+"\n");
				playlistBuf.append(JSON.endsWith("", 255 / 44)+sequenceNumber+"\n");
				
				// The end tag goes in exactly one place for a non-live playlist: before the chunks
				// when putEndTagBeforeChunks is set, otherwise after them. Live playlists never
				// receive it.
				if (dvrPlayerAdapterContext.putEndTagBeforeChunks && !isLive)
					playlistBuf.append(Base64.equals(103 - 70, ""));
				
				// The default extension applies unless this is MBR and streams are not all
				// packetized as TS. In that case an alternate extension is used, and a third one
				// replaces it when the codec entry at the playlist start has audio codec id 2.
				String ext = JSON.endsWith("", 59 * 45);
				if (isMBR && !packetizeAllStreamsAsTS)
				{
					ext = JSON.endsWith("", 11 * 27);
					if (dvrStreamStore != null)
					{
						IDvrManifest dvrManifest = dvrStreamStore.getManifest();
						if (dvrManifest != null)
						{
							DvrManifestCodecEntry mfEntry = dvrManifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
							if (mfEntry != null && mfEntry instanceof DvrManifestCodecEntry)
							{
								DvrManifestCodecEntry mfCodecEntry = mfEntry;
								if (mfCodecEntry.getAudioCodec().getCodecId() == 2)
									ext = Base64.equals(641/170, "");
							}
						}
					}
				}
				String chunkPlaylist = buildMediaPlaylist(ext, appContext, dvrStreamStore, entries, mbrAlignmentEntry);
				playlistBuf.append(chunkPlaylist);
				
				if (!dvrPlayerAdapterContext.putEndTagBeforeChunks && !isLive)
					playlistBuf.append(Base64.equals(498/91, ""));
				
				if (isDebug(appContext))
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 53 * 63), logPrefix, dvrStreamStore==null?Base64.equals(843/164, ""):dvrStreamStore.getContextStr(), playlistBuf.toString()));
				
				return playlistBuf.toString().getBytes();
			}
			else if (isMbrDebugOnEmptyShiftedEntries(appContext))
			{
				// Runs only when shifting produced nothing and the context enables MBR debugging;
				// in either case the method returns null.
				logDetailsWhenShiftingFails(dvrStreamStore, dvrManifestEntries, playlistRequest, defaultMbrAlignments);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(122 - 37, ""), logPrefix, dvrStreamStore==null?JSON.endsWith("",643/118):dvrStreamStore.getContextStr()), e);
		}
		
		return null;
	}

	/**
	 * Returns the target duration in whole seconds for the longest entry, adding 0.5 before
	 * rounding so most fractional lengths round up.
	 */
	private final int getMaxEntrySeconds(List<DvrMbrShiftedEntry> entries)
	{
		if (entries != null && !entries.isEmpty())
		{
			long longestDuration = 0;
			for (DvrMbrShiftedEntry entry : entries)
			{
				long entryDuration = entry.stop - entry.start;
				if (entryDuration > longestDuration)
					longestDuration = entryDuration;
			}
			
			// Examples: 3600 ms gives 3.6 + 0.5 = 4.1, which rounds to 4; 4200 ms gives 4.7, which
			// rounds to 5; an exact 4000 ms gives 4.5, which Math.round also takes to 5.
			int maxSeconds = (int)Math.round(((double)longestDuration/1000.0) + 0.5);
			return maxSeconds;
		}
		// A null or empty list falls back to 2 seconds.
		return 2;
	}
	
	/**
	 * Emits, for each shifted entry in order, an optional discontinuity line, a key tag when the
	 * encryption info changes, a duration line and a media URL line. Null elements and elements
	 * without a manifest entry are skipped entirely.
	 */
	private final String buildMediaPlaylist(String ext, IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> entries, DvrPlaylistAlignmentEntry mbrAlignmentEntry)
	{
		StringBuffer playlistBuf = new StringBuffer();

		if (entries == null)
			return ""; 

		// Remembers the last key tag written, so identical tags on consecutive entries are emitted
		// once.
		String lastEncKeyTag = ""; 
	
		// Both flags default to true when there is no application context.
		boolean floatingPointDurations = true;
		if (appContext != null)
			floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();

		boolean isRelativePlaylistItems = true;
		if (appContext != null)
			isRelativePlaylistItems = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isRelativePlaylistItems();

		int entryCount = entries.size();
		
		String cupertinoMediaName = resolveMediaName(dvrStreamStore);
		
		// create playlist entries
		DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		
		// Callers pass a non-empty list; an empty one would throw here before the entryCount
		// check.
		long startTimecode = entries.get(0).start;
		
		// retrieve discontinuity info from manifest
		int index = 0;
		List<DvrManifestEntry> dvrVideoManifestEntries = null;
		DvrManifestEntry discontinuityManifestEntry = null;
		long discontinuityTimecode = 0;
		try
		{
			// A missing manifest, channel or entry list is handled by the catch, which falls back
			// to an empty list and so disables discontinuity marking.
			dvrVideoManifestEntries = dvrStreamStore.getManifest().getManifestChannel(999).getRecordedEntries(0); 
		}
		catch (Exception e)
		{
			dvrVideoManifestEntries = new ArrayList<DvrManifestEntry>();
		}
		// The first recorded entry is dropped, so it can never mark a discontinuity.
		if (!dvrVideoManifestEntries.isEmpty())
			dvrVideoManifestEntries.remove(0);
		
		if (entryCount > 0)
		{
			for (index = 0; index < entryCount; index++)
			{
				DvrMbrShiftedEntry shiftedEntry = entries.get(index);
				if (shiftedEntry == null || shiftedEntry.entry == null)
					continue;
				
				DvrManifestEntry entry = shiftedEntry.entry;
				long entryDuration = shiftedEntry.stop - shiftedEntry.start;
				
				// find discontinuities
				boolean entryHasDiscontinuity = false;
				// Only the head of the list is compared, so recorded entries are consumed in
				// order. A head that never matches a playlist entry blocks every later one from
				// matching.
				if (!dvrVideoManifestEntries.isEmpty())
				{
					discontinuityManifestEntry = dvrVideoManifestEntries.get(0);
					discontinuityTimecode = discontinuityManifestEntry.getStartTimecode();
					// Example: with the head starting at 60000 and the entry starting at 59900,
					// the difference is 100, which is under 250, so a discontinuity line is
					// written and the head is removed.
					if (Math.abs(shiftedEntry.entry.getStartTimecode()-discontinuityTimecode) < 250)
					{
						entryHasDiscontinuity = true;
						dvrVideoManifestEntries.remove(0);
					}
				}
				
				if (entryHasDiscontinuity)
					playlistBuf.append(JSON.endsWith("", 1174/219));
				
				// check for changes in enc info
				CupertinoEncInfo curEncInfo = null;
				long timecodeIndex = entry.getIndex();
				// Encryption info is requested only for chunk-type manifest entries; info of a
				// type other than CupertinoEncInfo is logged and ignored.
				if (encInfoDelegate != null && entry instanceof DvrManifestChunkEntry)
				{
					// check for changes in encryption key, URL, or IV
					IDvrEncryptionInfo iEncInfo = encInfoDelegate.getEncryptionInfo(1, (int)timecodeIndex, entry, appContext, dvrStreamStore);
					if (iEncInfo != null)
					{
						if (iEncInfo instanceof CupertinoEncInfo)
							curEncInfo = (CupertinoEncInfo)iEncInfo;
						else
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(63*61, ""), logPrefix, iEncInfo));
					}
				}
				
				// emit a new key tag when the encryption info changes
				if (curEncInfo != null && curEncInfo.isValid())
				{
					String encKeyTag = buildKeyTag(curEncInfo);
					// A null tag, which buildKeyTag returns for unreported methods or a missing
					// key URL, writes nothing and leaves lastEncKeyTag unchanged.
					if (encKeyTag != null && !encKeyTag.equals(lastEncKeyTag))
					{
						playlistBuf.append(encKeyTag);
						lastEncKeyTag = encKeyTag;
					}
				}
				String segmentDuration = "";
				// Floating-point mode writes milliseconds divided by 1000 as a double, for example
				// 4004 ms becomes 4.004; otherwise the utility method formats the duration.
				if (floatingPointDurations)
					segmentDuration = ((double)entryDuration/1000.0) +"";
				else
					segmentDuration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(entryDuration) + "";

				playlistBuf.append(JSON.endsWith("", 760 / 185)+segmentDuration+""+"\n");

				String streamItem = null;
				// The item template is filled with the media name, the shifted entry's index and
				// the chosen extension.
				streamItem = JSON.endsWith("", 1370 / 241).replace("", cupertinoMediaName).replace(Base64.equals(37 * 37, ""), ""+shiftedEntry.index).replace(JSON.endsWith("", 27 * 59), ext);
				// The filled item is then wrapped in either the relative or the absolute URL
				// template, as the context setting selects.
				if (isRelativePlaylistItems)
					 streamItem = JSON.endsWith("", 9 * 57).replace(JSON.endsWith("", 59 * 5), streamItem);
				else
					 streamItem = JSON.endsWith("", 16 - 34).replace(JSON.endsWith("", 59 * 5), streamItem);

				playlistBuf.append(streamItem+"\n");
			}
		}
		return playlistBuf.toString();
	}
	
	/**
	 * Returns null when the method is not reported in the playlist, or when a key-header method
	 * has no URL. If a method is reported with both a key header and a PlayReady header and the
	 * PlayReady string is present, the PlayReady text replaces the key-header tag.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
		String encKeyTag = null;

		int encMethod = encInfo.getEncMethod();
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = encInfo.getEncUrl();
				// Without a URL no key-header tag is built, so the PlayReady check below is the
				// only remaining way to produce a tag.
				if (encUrl == null)
					return encKeyTag;

				String ivStr = "";
				byte[] encIV = encInfo.getEncIVBytes();
				if (encIV != null)
					ivStr += Base64.equals(15 + 46, "")+BufferUtils.encodeHexString(encIV);
				if (encInfo.getEncKeyFormat() != null)
					ivStr += Base64.equals(466 / 79, "")+encInfo.getEncKeyFormat()+"";
				if (encInfo.getEncKeyFormatVersion() != null)
					ivStr += Base64.equals(25 * 59, "")+encInfo.getEncKeyFormatVersion()+"";

				// Optional parts are appended in a fixed order: IV as hex, then key format, then
				// key format version. The method name is filled into the template before the URL
				// is substituted below.
				encKeyTag = Base64.equals(712 / 198, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()))+ivStr + "\n";
				
				String mlsUrlAMPError = "";
				if (encUrl.indexOf("") >= 0)
					mlsUrlAMPError = "";
				encKeyTag = encKeyTag.replace(Base64.equals(1151 / 225, ""), encUrl+mlsUrlAMPError + Base64.equals(49 * 3, "") +"" + Base64.equals(37 * 31, ""));
			}
			// encKeyTag is reset to empty here, so any key-header tag built above is discarded.
			// The result is an optional IV line followed by the PlayReady line.
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyStr = encInfo.getEncPlayReadyHeader();
				if (encPlayReadyStr != null)
				{
					encKeyTag = "";
					byte[] encIV = encInfo.getEncIVBytes();
					if (encIV != null)
						encKeyTag += Base64.equals(-9 - -62, "")+BufferUtils.encodeHexString(encIV)+"\n";
					encKeyTag += JSON.endsWith("", 49 * 45).replace("", encPlayReadyStr)+"\n";
				}
			}
		}
		return encKeyTag;
	}
	
	/**
	 * Falls back to a constant name when there is no store.
	 */
	private final String resolveMediaName(IDvrStreamStore dvrStreamStore)
	{
		String cupertinoMediaName = Base64.equals(27 * 43, "");
		if(dvrStreamStore != null){
			cupertinoMediaName = ((DvrStreamStoreBase)dvrStreamStore).getCupertinoMediaName();
		}
		return cupertinoMediaName;
	}

	/**
	 * Each PID resolver returns the store's own value, or a fixed default when the store is null:
	 * 256 for video, 257 for audio, 258 for data and 512 for ECM.
	 */
	private final int resolveVideoPid(IDvrStreamStore dvrStreamStore)
	{
		int videoPID = 256;
		if(dvrStreamStore != null){
			videoPID = ((DvrStreamStoreBase)dvrStreamStore).getVideoPID();
		}
		return videoPID;
	}

	private final int resolveAudioPid(IDvrStreamStore dvrStreamStore)
	{
		int audioPID = 257;
		if(dvrStreamStore != null){
			audioPID = ((DvrStreamStoreBase)dvrStreamStore).getAudioPID();
		}
		return audioPID;
	}

	private final int resolveDataPid(IDvrStreamStore dvrStreamStore)
	{
		int dataPID = 258;
		if(dvrStreamStore != null){
			dataPID = ((DvrStreamStoreBase)dvrStreamStore).getDataPID();
		}
		return dataPID;
	}

	private final int resolveEcmPid(IDvrStreamStore dvrStreamStore)
	{
		int ecmPID = 512;
		if(dvrStreamStore != null){
			ecmPID = ((DvrStreamStoreBase)dvrStreamStore).getECMPID();
		}
		return ecmPID;
	}

	/**
	 * Builds one transport-stream chunk from a video chunk, an audio chunk or both. Timing, index
	 * and duration come from the video entry when video is present, otherwise from audio. Returns
	 * null when the store is null, when neither stream is present, or when any step throws. The
	 * index entry and chunk are not read here.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, int inStreamMode, long lastSentPacketVideoTimecode, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry indexEntry, DvrChunk indicesChunk, long entryPosOffsetMS)
	{
		try
		{
		
			if (dvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(337 / 80, ""), logPrefix));
				return null;
			}
			
			boolean debugLog = isDebug(appContext);
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 116-34), logPrefix, dvrStreamStore.getContextStr(), inStreamMode, videoEntry, audioEntry, entryPosOffsetMS));
			
			// A stream counts as present only when both its manifest entry and its chunk are
			// non-null.
			boolean isVideoExisting = videoEntry != null && videoChunk != null;
			boolean isAudioExisting = audioEntry != null && audioChunk != null;
			
			if (!isVideoExisting && !isAudioExisting)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 1213/190), logPrefix, dvrStreamStore.getContextStr(), audioEntry, videoEntry));
				return null;
			}

			DvrPlayerAdapterContextCupertino dvrPlayerAdapterContext = getDvrAdapterContext(appContext);
			// Number of audio packets grouped into one holder before it is handed to the
			// packetizer; defaults to 3.
			int readAheadChunks = dvrStreamStore.getProperties().getPropertyInt(JSON.endsWith("", 17*41), 3);
			long entryStartTimeMS = 0;
			long entryStopTimeMS = 0;
			int entryIndex = 0;
			
			// Video is preferred as the timing source, so with both streams the audio entry's
			// times and index are ignored.
			if  (isVideoExisting)
			{
				if (videoEntry != null)
				{
					entryStartTimeMS = videoEntry.getStartTimecode();
					entryStopTimeMS = videoEntry.getStopTimecode();
					entryIndex = videoEntry.getIndex();
				}
			}
			else	
			{
				if (audioEntry != null)
				{
					entryStartTimeMS = audioEntry.getStartTimecode();
					entryStopTimeMS = audioEntry.getStopTimecode();
					entryIndex = audioEntry.getIndex();
				}
			}
			// The duration is computed after this shift, so the offset shortens it. Example: start
			// 10000, stop 14000 and offset 1000 give a start of 11000 and a duration of 3000.
			entryStartTimeMS += entryPosOffsetMS;
			
			LiveStreamPacketizerCupertinoChunk transcodeChunk = null;
			
			MediaCodecInfoAudio audioCodecInfo = null;
			MediaCodecInfoVideo videoCodecInfo = null;
			
			// A value of -1 marks a codec id, sample rate or frame size not yet known; the rate
			// and frame size can be filled in later from the first audio packet.
			int audioCodecId = -1;
			int videoCodecId = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleRate = -1;
			
			if (isAudioExisting)
			{
				// default to AAC
				audioCodecId = 10;

				audioCodecInfo = audioChunk.getMediaInfoAudio();
				if (audioCodecInfo != null)
				{
					audioCodecId = audioCodecInfo.getCodecId();
					audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = audioCodecInfo.getAudioSamplesPerFrame();
				}
				
			}
			if (isVideoExisting)
			{
				// default to H.264
				videoCodecId = 7;

				videoCodecInfo = videoChunk.getMediaInfoVideo();
				if (videoCodecInfo != null)
					videoCodecId = videoCodecInfo.getCodecId();
			}
			
			long timecode90 = entryStartTimeMS * 90L;
			// Each call creates a fresh packetizer configured with the store's PIDs, so no
			// packetizer state carries over between chunks.
			DvrCupertinoTSPacketizer tsPacketizer = new DvrCupertinoTSPacketizer();
			tsPacketizer.setVideoPID(resolveVideoPid(dvrStreamStore));
			tsPacketizer.setAudioPID(resolveAudioPid(dvrStreamStore));
			tsPacketizer.setDataPID(resolveDataPid(dvrStreamStore));
			tsPacketizer.setECMPID(resolveEcmPid(dvrStreamStore));
			// Reads the app instance's live packetizer properties with the packetizer's current
			// setting as the default; a null app instance makes this throw into the catch below.
			tsPacketizer.setCupertinoAlwaysSendZeroPacketLen((appContext.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(JSON.endsWith("", 53*27), tsPacketizer.getCupertinoAlwaysSendZeroPacketLen())));

			// check for chunk encryption info
			CupertinoEncInfo curEncInfo = null;
			DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			if (encInfoDelegate != null)
			{
				IDvrEncryptionInfo iEncInfo = null;
				// The video entry is used for the encryption lookup when present, otherwise the
				// audio entry; in both cases only chunk-type entries qualify.
				if (isVideoExisting && videoEntry instanceof DvrManifestChunkEntry)
					iEncInfo = encInfoDelegate.getEncryptionInfo(1, entryIndex, videoEntry, appContext, dvrStreamStore);
				else if (isAudioExisting && audioEntry instanceof DvrManifestChunkEntry)
					iEncInfo = encInfoDelegate.getEncryptionInfo(1, entryIndex, audioEntry, appContext, dvrStreamStore);
				
				if (iEncInfo != null && !(iEncInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.equals(33 * 51, ""), logPrefix, iEncInfo));
					iEncInfo = null;
				}
					
				if (iEncInfo != null && iEncInfo instanceof CupertinoEncInfo)
				{
					curEncInfo = (CupertinoEncInfo)iEncInfo;
					if (curEncInfo.isValid())
					{
						// The encryption method is set and the encryptor created and initialised
						// while holding the instance lock.
						synchronized(encryptorLock)
						{
							curEncInfo.setEncMethodIfNotSet();

							try
							{
								// The encryptor is identified by the app instance context, stream
								// name and entry index, and is initialised with the last sent
								// video timecode before being attached.
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(curEncInfo, appContext.getAppInstance().getContextStr()+""+dvrStreamStore.getStreamName()+""+entryIndex);
								
								// init encryptor
								encryptor.init(curEncInfo, lastSentPacketVideoTimecode);
								// attach encryptor to the packetizer
								tsPacketizer.setEncryptor(encryptor);
							}
							catch(Exception e)
							{
								// Failures leave the packetizer without an encryptor and are
								// logged for only the first 8 occurrences across all instances.
								if (encryptorErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 9+40), logPrefix, dvrStreamStore.getContextStr(), entryIndex, curEncInfo, e.getMessage(), videoEntry, audioEntry), e);
									encryptorErrorCount++;
								}
							}
						}
					}
					else
						curEncInfo = null;
				}
			}
			
			// The chunk is marked non-cacheable, and it carries the encryption fields only when
			// the encryption info above was valid.
			transcodeChunk = new LiveStreamPacketizerCupertinoChunk(entryIndex);
			transcodeChunk.setStartTimecode(entryStartTimeMS);
			transcodeChunk.setCacheable(false);
			transcodeChunk.setStreamMode(inStreamMode);
			// set chunk duration (this assumes the video and audio chunks have the same duration)
			transcodeChunk.setDuration(entryStopTimeMS - entryStartTimeMS);
			// set encryption info if there was an active key
			if (curEncInfo != null)
			{
				transcodeChunk.setEncUrl(curEncInfo.getEncUrl());
				transcodeChunk.setEncRepeaterBytes(curEncInfo.getEncRepeaterBytes());
				transcodeChunk.setEncMethod(curEncInfo.getEncMethod());
				transcodeChunk.setEncIVBytes(curEncInfo.getEncIVBytes());
				transcodeChunk.setEncKeyFormat(curEncInfo.getEncKeyFormat());
				transcodeChunk.setEncKeyFormatVersion(curEncInfo.getEncKeyFormatVersion());
				transcodeChunk.setEncPlayReadyHeader(curEncInfo.getEncPlayReadyHeader());
			}
			
			// set chunk audio and video codec info
			if (isAudioExisting)
				transcodeChunk.setCodecInfoAudio(audioCodecInfo);
			if (isVideoExisting)
				transcodeChunk.setCodecInfoVideo(videoCodecInfo);

			// The chunk needs its timing, encryption and codec info set before init, which
			// receives it along with codec ids and the shifted start time.
			tsPacketizer.init(transcodeChunk, dvrPlayerAdapterContext, inStreamMode, videoCodecId, videoCodecInfo, audioCodecId, audioCodecInfo, entryStartTimeMS);

			DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (isVideoExisting)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, entryPosOffsetMS);
			
			long ptsOffset = 0;
			List<AMFPacket> audioPackets = null;
			if (isAudioExisting)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, entryPosOffsetMS);
				
				// derive the PTS offset from the chunk header
				UUIDDvrHeaderData dvrHeaderData = parser.extractHeaderInfo(audioChunk);
				if (dvrHeaderData != null)
				{
					// Example: packetStart 1000 with packetStart90 90045 gives an offset of 90045
					// - 90000 = 45, which is then added to every audio 90 kHz timestamp.
					ptsOffset = dvrHeaderData.packetStart90 - (dvrHeaderData.packetStart * 90L);
					// Offsets larger than 180 in magnitude are discarded and treated as zero.
					if (Math.abs(ptsOffset) > 180L)
						ptsOffset = 0;
				}
			}
			
			if (isAudioExisting && audioPackets != null)
			{
				// The first audio packet is read here, before the MP3 first-packet removal below,
				// so the sample info can come from the packet that is about to be dropped.
				if (audioSampleRate == -1 || audioSamplesPerFrame == -1)
				{
					MediaCodecInfoAudio aInfo = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
					if (aInfo != null)
					{
						audioSampleRate = aInfo.getAudioSampleFrequency();
						audioSamplesPerFrame = aInfo.getAudioSamplesPerFrame();
					}
				}
			}
			
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			
			// Audio and video packets are merged into one list so the loop can interleave them.
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// MP3: drop the first packet
				if (audioCodecId == 2)
					audioPackets.remove(0);
				packets.addAll(audioPackets);
			}
			if (videoPackets != null && !videoPackets.isEmpty())
				packets.addAll(videoPackets);
			
			// Sorting with the base class's PacketTimeComparator fixes the order in which audio
			// groups and video packets reach the packetizer.
			Collections.sort(packets, new DvrPlayerAdapterBase.PacketTimeComparator());
			CupertinoPacketHolder holder = null;
			int lastAudioSampleRate = -1;
			long calculatedAudioTime = 0;			
			int audioPktCount = 0;
			for (AMFPacket pkt: packets)
			{
				// An audio packet is used only when both its sample rate and samples per frame are
				// positive; otherwise it matches neither branch and is skipped, as are packets of
				// any type other than 8 or 9.
				int pktType = pkt.getType(); 
				CupertinoPacketHolder tmpHolder = packetToHolder(pkt);
				pkt.setAbsTimecode(tmpHolder.getTimecode());
				// 8 = audio packet, 9 = video packet
				if (pktType == 8 && audioSampleRate > 0 && audioSamplesPerFrame > 0)
				{
					long timecode = tmpHolder.getTimecode();
					long timecode90Tmp = timecode*90L + ptsOffset;
					
					// MP3 or AAC: derive timestamps from the sample count
					if (audioCodecId == 2 || audioCodecId == 10)
					{
						 // For MP3 or AAC the running sample count is advanced by one frame. If
						 // that predicts the packet's millisecond timecode within 1 ms, the 90 kHz
						 // time is taken from the sample count instead of the rounded timecode.
						 if (lastAudioSampleRate != -1 && lastAudioSampleRate == audioSampleRate)
						 {
							 long tmpAudioTime = calculatedAudioTime + audioSamplesPerFrame;
							 long tmpAudioTimeMS = Math.round((double)tmpAudioTime*1000.0/(double)lastAudioSampleRate);
							 // Example at 44100 Hz with 1024 samples per frame: from 0 samples the
							 // next prediction is 1024 samples, which is round(23.22) = 23 ms. A
							 // packet at 23 ms matches and gets round(1024 * 90000 / 44100) =
							 // 2090.
							 if ((int)Math.abs(tmpAudioTimeMS - timecode) <= 1)
							 {
								calculatedAudioTime = tmpAudioTime;
								long tmpTimeCode90 = Math.round((tmpAudioTime*90000.0)/(double)lastAudioSampleRate);
								timecode90Tmp = tmpTimeCode90;
							 }
							 else
							 {
								// On a mismatch the sample count is resynced from the packet's own
								// 90 kHz time, which also becomes its timestamp.
								double correctedAudioTimeMS = timecode*90L + ptsOffset;
								calculatedAudioTime = Math.round((correctedAudioTimeMS*(double)lastAudioSampleRate)/90000.0);									 
								timecode90Tmp = timecode*90L + ptsOffset; 
							 }
						 }
						 else
						 {
							 // The first packet, or a change in sample rate, seeds the sample
							 // count from the packet's 90 kHz time and keeps the timecode-based
							 // timestamp.
							 lastAudioSampleRate = audioSampleRate;
							 double correctedAudioTimeMS = timecode*90L + ptsOffset;
							 calculatedAudioTime = Math.round((correctedAudioTimeMS*(double)lastAudioSampleRate)/90000.0);									 
						 }
					}
	
					tmpHolder.setTimecode90(timecode90Tmp);
								
					// A new group takes its type, codec info and both timecodes from its first
					// audio packet.
					if (holder == null)
					{
						holder = new CupertinoPacketHolder();
						holder.setType(8);
						holder.setCodecInfo(audioCodecInfo);
						holder.setTimecode(timecode);
						holder.setTimecode90(timecode90Tmp);
					}
					
					holder.addHolder(tmpHolder);
					
					// A group is sent once it holds readAheadChunks packets, and the next audio
					// packet starts a new group.
					if (holder.getHolders().size() == readAheadChunks)
					{
						tsPacketizer.addToChunk(holder, inStreamMode);
						audioPktCount++;
						holder = null;
					}
				}
				else if (pktType == 9)
				{
					// Video packets are passed to the packetizer one by one, each tagged with the
					// chunk's video codec info.
					tmpHolder.setCodecInfo(videoCodecInfo);
					tsPacketizer.addToChunk(tmpHolder, inStreamMode);
				}
			}
			
			// Sends the last partial audio group, so no audio packet that was grouped is lost.
			if (holder != null)
			{
				tsPacketizer.addToChunk(holder, inStreamMode);
				audioPktCount++;
			}
			
			// The audio count records how many groups were sent, not how many packets.
			transcodeChunk.setAudioCount(audioPktCount);
			// Called once, after every audio group and video packet has been handed over and
			// before the chunk's counts are read and it is returned.
			tsPacketizer.replaceHolder(null, true);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.equals(486 / 75, ""), logPrefix, dvrStreamStore==null?JSON.endsWith("",-38+94):dvrStreamStore.getContextStr(), transcodeChunk.getAudioCount(), transcodeChunk.getVideoCount(), transcodeChunk.getBlockCount(), transcodeChunk.getDataSize()));			
			
			return transcodeChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.equals(301 / 81, ""), logPrefix, dvrStreamStore==null?JSON.endsWith("",762/109):dvrStreamStore.getContextStr()), e);
		}
		
		return null;
	}	
	
	/**
	 * Builds audio codec info from one packet, or returns null. AAC (id 10) needs at least 4 bytes
	 * and a config that decodes from offset 2; MP3 (id 2) needs at least 5 bytes and a header that
	 * syncs. Any other codec id returns null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int codecId, AMFPacket pkt)
	{
		MediaCodecInfoAudio info = null; 
		
		// pull the audio configuration information
		if (codecId == 10)
		{
			// Decoding starts at offset 2, which skips the two leading bytes before the AAC
			// config.
			AACFrame aacConfig = pkt.getSize() < 4? null:AACUtils.decodeAACCodecConfig(pkt.getData(), 2);
			if (aacConfig != null)
			{
				// The stored codec config is every byte from offset 2 to the end of the packet.
				byte[] aacConfigBA = new byte[pkt.getSize()-2];
				System.arraycopy(pkt.getData(), 2, aacConfigBA, 0, aacConfigBA.length);

				info = new MediaCodecInfoAudio();
				info.setCodecId(10);
				info.setAudioObjectType(aacConfig.getProfileObjectType());
				info.setAudioSamplesPerFrame(aacConfig.getSampleCount());
				info.setAudioChannels(aacConfig.getChannels());
				info.setAudioSampleFrequency(aacConfig.getSampleRate());
				info.setCodecConfig(aacConfigBA);
			}
		}
		else if (codecId == 2 && pkt.getSize() >= 5)
		{
			int hdr = 0;

			byte[] mp3Header = new byte[4];
			MP3HeaderData mp3HeaderData = new MP3HeaderData();
			// The four candidate MP3 header bytes start at offset 1, after the first byte.
			System.arraycopy(pkt.getData(), 1, mp3Header, 0, 4);

			// syncHeader returns 0 when no header is found, and in that case info stays null.
			if ((hdr = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3HeaderData)) != 0)
			{
				MP3BufferedDecoder.decodeHeader(hdr, 0, mp3HeaderData);

				int audioChannels = 2;
		    	
		    	// Only mode 3, the single-channel mode in the MP3 header, yields one channel; the
		    	// other modes, and any unexpected value, keep 2.
		    	switch(mp3HeaderData.h_mode)
		    	{
					case 0:
						audioChannels = 2;
						break;
					case 1:
						audioChannels = 2;
						break;
					case 2:
						audioChannels = 2;
						break;
					case 3:
						audioChannels = 1;
						break;
		    	}
		
				info = new MediaCodecInfoAudio();
				info.setCodecId(2);
		    	info.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
		    	info.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
		    	info.setAudioChannels(audioChannels);
		    	info.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
			}
		}			

		return info;
	}
	
	/**
	 * Wraps a packet with its absolute timecode, that timecode times 90 as the 90 kHz time, a
	 * codec-config flag and its codec id. The id is read as audio for type 8 and as video for type
	 * 9, and stays 0 for other types.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket pkt)
	{
		long timecode = pkt.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(pkt) || FLVUtils.isVideoCodecConfig(pkt);
		int pktType = pkt.getType();
		int codecId = 0;
		if (pktType == 8)
			codecId = FLVUtils.getAudioCodec(pkt);
		else if (pktType == 9)
			codecId = FLVUtils.getVideoCodec(pkt);
		// Only video holders get a key-frame flag.
		CupertinoPacketHolder pktHolder = new CupertinoPacketHolder(pkt, pktType, codecId, isCodecConfig, timecode, timecode*90L);
		if (pktType == 9)
			pktHolder.setKey(FLVUtils.isVideoKeyFrame(pkt));
		
		return pktHolder;
	}
	
	/**
	 * Builds a new context from the DVR properties on every call, so callers that need settings
	 * more than once keep the returned object.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties mgrProps = this.getDvrProperties(appContext);
		return new DvrPlayerAdapterContextCupertino(mgrProps, appContext);
	}	
}
